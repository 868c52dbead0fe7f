package com.miterio.crypto.xml;
import com.lanmenex.util.codec.Base64Utils;
import com.miterio.crypto.xml.apache.xml.security.c14n.Canonicalizer;
import com.miterio.crypto.xml.apache.xml.security.exceptions.CGXMLC14NException;
import com.miterio.crypto.xml.apache.xml.security.exceptions.CGXMLException;
import com.miterio.crypto.xml.apache.xml.security.exceptions.CGXMLResolverException;
import com.miterio.crypto.xml.apache.xml.security.exceptions.CGXMLTransformException;
import com.miterio.crypto.xml.apache.xml.security.exceptions.CGXMLURINotExistException;
import com.miterio.crypto.xml.apache.xml.security.signature.XMLSignatureInput;
import com.miterio.crypto.xml.apache.xml.security.transforms.Transform;
import com.miterio.crypto.xml.apache.xml.security.transforms.Transforms;
import com.miterio.crypto.xml.apache.xml.security.transforms.implementations.FuncHere;
import com.miterio.crypto.xml.apache.xml.security.transforms.implementations.TransformBase64Decode;
import com.miterio.crypto.xml.apache.xml.security.transforms.implementations.TransformC14N;
import com.miterio.crypto.xml.apache.xml.security.transforms.implementations.TransformC14NExclusive;
import com.miterio.crypto.xml.apache.xml.security.transforms.implementations.TransformC14NExclusiveWithComments;
import com.miterio.crypto.xml.apache.xml.security.transforms.implementations.TransformC14NWithComments;
import com.miterio.crypto.xml.apache.xml.security.transforms.implementations.TransformEnvelopedSignature;
import com.miterio.crypto.xml.apache.xml.security.transforms.implementations.TransformXPath;
import com.miterio.crypto.xml.apache.xml.security.transforms.implementations.TransformXSLT;
import com.miterio.crypto.xml.apache.xml.security.utils.IdResolver;
import com.miterio.crypto.xml.apache.xml.security.utils.XMLUtils;
import com.miterio.crypto.xml.apache.xml.security.utils.resolver.implementations.ResolverAnonymous;
import com.miterio.crypto.xml.apache.xml.security.utils.resolver.implementations.ResolverFragment;
import com.miterio.crypto.xml.apache.xml.security.utils.resolver.implementations.ResolverLocalFilesystem;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.StringTokenizer;
import java.util.Vector;
import javax.crypto.Cipher;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.log4j.Logger;
import org.apache.xpath.compiler.FuncLoader;
import org.apache.xpath.compiler.FunctionTable;
import org.apache.xpath.functions.Function;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Error state lives in instance fields. Each failing call overwrites the code, message and
 * reference left by an earlier one, so read them right after the call that failed.
 * <p>
 * Parses XML-DSig Signature, Reference and KeyInfo structures from DOM trees and builds Reference
 * elements. Public methods report failure by returning null or -1 and record iErrorCode and
 * strErrorMessage on the instance, so each call on the same object overwrites the error state of
 * the previous one.
 * <p>
 * A class helps customer parse and create xml according to standard like xmldsig etc.
 *
 * <p>
 * Every failure is reported by a null return plus iErrorCode and strErrorMessage, which hold the
 * state of the last failing call on this instance.
 * <p>
 * Decrypts XML Encryption elements, walks EncryptedKey chains and builds detached signatures.
 * Public methods report failure by returning null and recording iErrorCode and strErrorMessage
 * instead of throwing, so callers must read those fields after a null result.
 */
public class CGXXMLJ {
	/**
	 * Shared log4j category for every instance and for the static initializer; it is declared
	 * above the static block, and Java runs static initializers in textual order, so it is already
	 * set when the registration code logs.
	 */
	protected static Logger cat = Logger.getLogger(CGXXMLJ.class);

	/**
	 * XPath function loader that creates a new FuncHere on each request; the static initializer
	 * puts an instance into every slot of the library's function table whose loader reports
	 * FuncHere's class name, so here() calls resolve through this class.
	 */
	public static class FuncHereLoader extends FuncLoader {

		/**
		 * Hands FuncHere's class name and function index 0 to FuncLoader; the declared
		 * ClassNotFoundException is caught in the static initializer and rethrown unchecked
		 * through rethrow.
		 */
		public FuncHereLoader() throws ClassNotFoundException {
			super(FuncHere.class.getName(), 0);
		}

		/**
		 * Returns a fresh FuncHere on every call, so no function object is shared between lookups
		 * made through this loader.
		 */
		public Function getFunction() {
			return new FuncHere();
		}

		/**
		 * The name the static initializer compares with each table entry's getName() to decide
		 * which slot to overwrite.
		 */
		public String getName() {
			return FuncHere.class.getName();
		}
	}

	/**
	 * Flag bit for the signing methods and CGXML_VerifySignature. When signing, a reference whose
	 * URI does not start with '#' keeps the DigestValue text already present in the template and
	 * is digested only when that text is empty; when verifying, the bit skips every reference
	 * check so only the SignedInfo signature is checked.
	 */
	public static final int CG_XML_FLAG_IGNORE_DIGESTVALUE = 0x08000000;
	/**
	 * Flag bit that makes the signing methods fill DigestValues and canonicalize SignedInfo but
	 * skip pureSign, leaving SignatureValue without text; CGXML_UpdateSignatureValueAndKeyInfo can
	 * later append a value computed elsewhere.
	 */
	public static final int CGXML_FLAG_DUMMY_SIGN = 0x00000001;
	public static final int CG_FLAG_ECK_RFC2253 = 0x00000400;

	// error code 
	public static final int CGXML_RTN_SUCCESS = 0x0000;
	/**
	 * Codes kept in iErrorCode or returned by the validation methods; CGXML_ValidateReference and
	 * CGXML_VerifySignature treat 0 as success, and callback failures copy the callback's own code
	 * instead of one of these.
	 */
	public static final int CGXML_RTN_ERROR = 0x1E15;
	public static final int CGXML_RTN_INVALID_ALGORITHM = 0x1E18;
	public static final int CGXML_RTN_CRYPT_FAIL = 0x1E19;
	public static final int CGXML_RTN_INCORRECT_SIGNATURE = 0x1E1A;
	public static final int CGXML_RTN_INCORRECT_REFERENCE = 0x1E1B;
	public static final int CGXML_RTN_C14N_FAIL = 0x1E1C;
	public static final int CGXML_RTN_TRANSFORM_FAIL = 0x1E1D;
	public static final int CGXML_RTN_RESOLVER_FAIL = 0x1E1E;
	public static final int CGXML_RTN_NO_SIGNATURE = 0x1E1F;
	public static final int CGXML_RTN_PARSER_ERROR = 0x1E20;
	public static final int CGXML_RTN_URI_NOT_EXIST = 0x1E21;
	public static final int CGXML_RTN_X509DATA_MISMATCH = 0x1E22;
	public static final int CGXML_RTN_ERROR_XML_DOC = 0x1E23;
	public static final int CGXML_RTN_INVALID_PARAM = 0x1E24;
	public static final int CGXML_RTN_INVALID_C14N_ALG = 0x1E25;
	public static final int CGXML_RTN_INVALID_SIGNATURE_ALG = 0x1E26;
	public static final int CGXML_RTN_INVALID_DIGEST_ALG = 0x1E27;
	public static final int CGXML_RTN_INVALID_ENCRYPTION_ALG = 0x1E28;
	public static final int CGXML_RTN_INVALID_ENCRYPTION_PARM = 0x1E29;
	public static final int CGXML_RTN_INVALID_RETRIEVAL_TYPE = 0x1E2A;
	public static final int CGXML_RTN_NO_ENCRYPTEDKEY = 0x1E2B;
	public static final int CGXML_RTN_NO_ENCRYPTEDDATA = 0x1E2C;
	public static final int CGXML_RTN_NO_CIPHERVALUE = 0x1E2D;
	public static final int CGXML_RTN_LOSE_TRANSPORTKEY = 0x1E2E;

	public static final int CGXML_RTN_NO_X509CERT = 0x1E61;

	/**
	 * Last error of this instance. Every failing call overwrites it, and a successful call does
	 * not clear it.
	 * The error code and message are set on failure paths and are not cleared on success.
	 */
	int iErrorCode;
	/**
	 * Message paired with iErrorCode. Several IllegalArgumentException handlers replace only this
	 * text and keep iErrorCode as the throwing parser set it, so the two fields can come from
	 * different steps of one call.
	 */
	String strErrorMessage;
	/**
	 * Index in SignedInfo's reference array of the first reference that failed in
	 * CGXML_VerifySignature; no other method sets it.
	 */
	int iErrorRefPart;
	/**
	 * Reference handle whose recomputed digest did not match, set by CGXML_ValidateReference only
	 * for a mismatch, not when digesting throws or returns null.
	 */
	CGReferenceHandle hErrorRef;

	// initial CanonicalizationMethod algorithm.
	static {
		// Runs once when the class is loaded, before any instance exists, so every instance shares
		// the canonicalizer, transform and XPath function registrations made here.
		String str = null;
		// Cleared when any registration fails; each failure is logged at fatal level and loading
		// carries on with the remaining registrations.
		boolean fgRet = true;
		try {
			// The returned Cipher is discarded and a missing algorithm or padding is swallowed, so
			// this probe does not stop the class from loading.
			Cipher.getInstance(CGXXMLJ.strCipher_CBC_PKCS5Padding);
		} catch (GeneralSecurityException ex) {
			// only probes for the TripleDES cipher
		}
		// Prepares the canonicalizer registry before the four register calls; each call maps an
		// algorithm URI to an implementation class name, and these URIs equal the strings
		// CGXML_NewSignature writes into CanonicalizationMethod.
		Canonicalizer.init();
		// now canonicalization
		str = "http://www.w3.org/TR/2001/REC-xml-c14n-20010315#WithComments";
		String canonClass =
				"com.miterio.crypto.xml.apache.xml.security.c14n.implementations.Canonicalizer20010315WithComments";
		// Class.forName confirms the class is on the classpath before registering, so a missing
		// class is reported as ClassNotFoundException, separately from a refusal by the registry.
		try {
			Class.forName(canonClass);
			Canonicalizer.register(str, canonClass);
		} catch (ClassNotFoundException ex) {
			cat.fatal("Cannot register URI to class because this class does not exist in CLASSPATH",
					ex);
			fgRet = false;
		} catch (CGXMLC14NException ex) {
			cat.fatal("Cannot register URI to class", ex);
			fgRet = false;
		}

		str = "http://www.w3.org/TR/2001/REC-xml-c14n-20010315";
		canonClass =
				"com.miterio.crypto.xml.apache.xml.security.c14n.implementations.Canonicalizer20010315OmitComments";
		try {
			Class.forName(canonClass);
			Canonicalizer.register(str, canonClass);
		} catch (ClassNotFoundException ex) {
			cat.fatal("Cannot register URI to class because this class does not exist in CLASSPATH",
					ex);
			fgRet = false;
		} catch (CGXMLC14NException ex) {
			cat.fatal("Cannot register URI to class", ex);
			fgRet = false;
		}

		str = "http://www.w3.org/2001/10/xml-exc-c14n#";
		canonClass =
				"com.miterio.crypto.xml.apache.xml.security.c14n.implementations.Canonicalizer20010315ExclOmitComments";
		try {
			Class.forName(canonClass);
			Canonicalizer.register(str, canonClass);
		} catch (ClassNotFoundException ex) {
			cat.fatal("Cannot register URI to class because this class does not exist in CLASSPATH",
					ex);
			fgRet = false;
		} catch (CGXMLC14NException ex) {
			cat.fatal("Cannot register URI to class", ex);
			fgRet = false;
		}

		str = "http://www.w3.org/2001/10/xml-exc-c14n#WithComments";
		canonClass =
				"com.miterio.crypto.xml.apache.xml.security.c14n.implementations.Canonicalizer20010315ExclWithComments";
		try {
			Class.forName(canonClass);
			Canonicalizer.register(str, canonClass);
		} catch (ClassNotFoundException ex) {
			cat.fatal("Cannot register URI to class because this class does not exist in CLASSPATH",
					ex);
			fgRet = false;
		} catch (CGXMLC14NException ex) {
			cat.fatal("Cannot register URI to class", ex);
			fgRet = false;
		}

		// Prepares the transform registry. The URIs registered below are the same strings as the
		// strCG_XMLSIG_TRANSFORM_* constants that buildReference writes into each Transform's
		// Algorithm attribute, which is how Transforms rebuilt from cached elements are expected
		// to find an implementation.
		Transform.init();
		// all transforms are registered together; the first failure stops the rest
		try {
			str = "http://www.w3.org/2000/09/xmldsig#base64";
			String transformClass =
					"com.miterio.crypto.xml.apache.xml.security.transforms.implementations.TransformBase64Decode";
			Class.forName(transformClass);
			Transform.register(str, transformClass);

			str = "http://www.w3.org/TR/2001/REC-xml-c14n-20010315";
			transformClass =
					"com.miterio.crypto.xml.apache.xml.security.transforms.implementations.TransformC14N";
			Class.forName(transformClass);
			Transform.register(str, transformClass);

			str = "http://www.w3.org/TR/2001/REC-xml-c14n-20010315#WithComments";
			transformClass =
					"com.miterio.crypto.xml.apache.xml.security.transforms.implementations.TransformC14NWithComments";
			Class.forName(transformClass);
			Transform.register(str, transformClass);

			str = "http://www.w3.org/2001/10/xml-exc-c14n#";
			transformClass =
					"com.miterio.crypto.xml.apache.xml.security.transforms.implementations.TransformC14NExclusive";
			Class.forName(transformClass);
			Transform.register(str, transformClass);

			str = "http://www.w3.org/2001/10/xml-exc-c14n#WithComments";
			transformClass =
					"com.miterio.crypto.xml.apache.xml.security.transforms.implementations.TransformC14NExclusiveWithComments";
			Class.forName(transformClass);
			Transform.register(str, transformClass);

			str = "http://www.w3.org/TR/1999/REC-xpath-19991116";
			transformClass =
					"com.miterio.crypto.xml.apache.xml.security.transforms.implementations.TransformXPath";
			Class.forName(transformClass);
			Transform.register(str, transformClass);

			str = "http://www.w3.org/2000/09/xmldsig#enveloped-signature";
			transformClass =
					"com.miterio.crypto.xml.apache.xml.security.transforms.implementations.TransformEnvelopedSignature";
			Class.forName(transformClass);
			Transform.register(str, transformClass);

			str = "http://www.w3.org/TR/1999/REC-xslt-19991116";
			transformClass =
					"com.miterio.crypto.xml.apache.xml.security.transforms.implementations.TransformXSLT";
			Class.forName(transformClass);
			Transform.register(str, transformClass);
		} catch (ClassNotFoundException ex) {
			cat.fatal("Cannot register URI to class", ex);
			fgRet = false;
		} catch (CGXMLTransformException ex) {
			cat.fatal("Cannot register URI to class", ex);
			fgRet = false;
		}

		// True once the static install succeeds; only that attempt sets it, and the reflective
		// attempt below runs only while it is false.
		boolean installed = false;
		try {
			// first try the static installFunction method
			FunctionTable.installFunction("here", new FuncHere());
			installed = true;
			cat.info("using the static FunctionTable");
		} catch (Throwable t) {
			// Throwable is caught so that linkage errors, such as a library whose FunctionTable
			// has no static installFunction, fall through to the reflective attempt instead of
			// failing class loading.
			cat.debug("Error installing function using the static installFunction method", t);
		}

		if (!installed) {
			try {
				// otherwise use the instance installFunction method through reflection
				FunctionTable ft = new FunctionTable();
				// Reflection looks up installFunction(String, Class) at run time, so this compiles
				// against a library where that method may be absent; the function is registered by
				// class, and any failure is logged at debug and ignored, which can leave here()
				// unregistered.
				Class[] args = new Class[] {String.class, Class.class};
				Method m = FunctionTable.class.getMethod("installFunction", args);
				Object[] params = new Object[] {"here", FuncHere.class};
				m.invoke(ft, params);
				cat.info("using the object FunctionTable");
			} catch (Throwable t) {
				cat.debug("Error installing function using the object installFunction method", t);
			}
		}

		// Written whenever debug is enabled, whether or not either install attempt succeeded.
		if (cat.isDebugEnabled()) {
			cat.debug("Registered class " + FuncHere.class.getName()
					+ " for XPath function 'here()' function in internal table");
		}


		//Replace the loader of the xpath function here() in the table of registered
		//xpath functions with our own loader
		try {
			// The loader whose getName() is matched against the table below; its constructor can
			// throw ClassNotFoundException, handled by the outer catch.
			FuncLoader fl = new FuncHereLoader();
			String name = fl.getName();
			//The table is reached through reflection on the public field of FunctionTable
			try {
				Field undef =
						FunctionTable.class.getField("m_functions");
				//static field, so no instance is needed
				Object objTable = null;
				// A missing m_functions field, a failed cast or any other reflective error is
				// swallowed by the inner catches, leaving the table's existing here() loader in
				// place.
				FuncLoader[] funcs = (FuncLoader[]) undef.get(objTable);
				// Null slots are skipped and every slot whose loader name equals FuncHere's class
				// name is overwritten, so several matching slots all receive the same loader
				// instance.
				for (int i = 0; i < funcs.length; i++) {
					FuncLoader f = funcs[i];
					if (f != null) {
						if (cat.isDebugEnabled()) {
							cat.debug("Func " + i + " " + f.getName());
						}
						if (f.getName().equals(name)) {
							//Assign our function here to override with our Implementation of here()
							funcs[i] = fl;
						}
					}
				}
			} catch (NoSuchFieldException nex) {
				//ignore
			} catch (Exception ex) {
				//ignore
			}
		} catch(ClassNotFoundException ex){
			// The checked ClassNotFoundException from the FuncHereLoader constructor reaches the
			// caller only through what rethrow returns.
			throw rethrow(ex);
		}
	}

/**
 * Selector values for CGXML_NewResolver: the memory resolver reads a string's bytes, the file
 * resolver reads local files under a folder.
 */
public static final int CGXML_RESOLVER_MEMORY = 1;
public static final int CGXML_RESOLVER_FILE = 2;

/**
 * Namespace given to every ds: element created by the build methods; the parsers search with "*"
 * instead and match any namespace.
 */
public static final String CG_NAMESPACE_XMLSIG = "http://www.w3.org/2000/09/xmldsig#";
/**
 * Namespace of xmlns attributes, needed by setAttributeNS when declaring the ds prefix and the
 * default xenc namespace.
 */
public static final String CG_NAMESPACE_XMLNS = "http://www.w3.org/2000/xmlns/";

//ReferenceType constans
public static final int CGXML_TYPE_REFERENCE_NULL = 0;
/**
 * Reference type codes accepted by CGXML_NewReference and produced by parseReference; each maps to
 * one Type URI below, and 0 writes no Type attribute.
 */
public static final int CGXML_TYPE_REFERENCE_MANIFEST = 1;
public static final int CGXML_TYPE_REFERENCE_OBJECT = 2;
public static final int CGXML_TYPE_REFERENCE_SIGNATURE_PROPERTIES = 3;

public static final String CG_XMLSIG_REFERENCE_NULL = "";
public static final String CG_XMLSIG_REFTYPE_MANIFEST ="http://www.w3.org/2000/09/xmldsig#Manifest";
public static final String CG_XMLSIG_REFTYPE_OBJECT ="http://www.w3.org/2000/09/xmldsig#Object";
public static final String CG_XMLSIG_REFTYPE_SIGNATURE_PROPERTIES ="http://www.w3.org/2000/09/xmldsig#SignatureProperties";

//Transform Algorithm Constants
public static final int CGXML_ALGORITHM_TRANSFORM_BASE64 = 0x10;
/**
 * Transform codes for CGXML_NewTransform; the four canonicalization codes double as
 * CanonicalizationMethod codes in CGXML_NewSignature and internalParseSignature, and
 * CGXML_XMLGetSerialization accepts only the two inclusive ones.
 */
public static final int CGXML_ALGORITHM_TRANSFORM_C14N_OMITCOMMENT = 0x33;
public static final int CGXML_ALGORITHM_TRANSFORM_C14N_WITHCOMMENT = 0x34;
public static final int CGXML_ALGORITHM_TRANSFORM_EXCLC14N_OMITCOMMENT = 0x35;
public static final int CGXML_ALGORITHM_TRANSFORM_EXCLC14N_WITHCOMMENT = 0x36;
public static final int CGXML_ALGORITHM_TRANSFORM_ENVELOPED = 0x3D;
public static final int CGXML_ALGORITHM_TRANSFORM_XPATH = 0x3E;
public static final int CGXML_ALGORITHM_TRANSFORM_XSLT = 0x3F;

/**
 * URIs compared with exact, case-sensitive equals in parseReference and internalParseSignature, so
 * any difference in spelling counts as an unknown algorithm and throws.
 */
public static final String strCG_XMLSIG_TRANSFORM_BASE64 = "http://www.w3.org/2000/09/xmldsig#base64";
public static final String strCG_XMLSIG_TRANSFORM_C14N = "http://www.w3.org/TR/2001/REC-xml-c14n-20010315";
public static final String strCG_XMLSIG_TRANSFORM_C14N_COMMENT = "http://www.w3.org/TR/2001/REC-xml-c14n-20010315#WithComments";
public static final String strCG_XMLSIG_TRANSFORM_EXCLC14N_OMIT_COMMENT = "http://www.w3.org/2001/10/xml-exc-c14n#";
public static final String strCG_XMLSIG_TRANSFORM_EXCLC14N_WITH_COMMENT = "http://www.w3.org/2001/10/xml-exc-c14n#WithComments";
public static final String strCG_XMLSIG_TRANSFORM_XPATH = "http://www.w3.org/TR/1999/REC-xpath-19991116";
public static final String strCG_XMLSIG_TRANSFORM_ENVELOPED = "http://www.w3.org/2000/09/xmldsig#enveloped-signature";
public static final String strCG_XMLSIG_TRANSFORM_XSLT = "http://www.w3.org/TR/1999/REC-xslt-19991116";
public static final String strCG_XMLSIG_TRANSFORM_XPTR = "http://www.w3.org/TR/2001/WD-xptr-20010108";

//Signature Algorithm Constants
public static final int CGXML_METHOD_SIGNATURE_RSASHA224 = 0x29;
/**
 * The RSA methods each have two URI spellings; internalParseSignature accepts either, while
 * CGXML_NewSignature writes the hyphenated one and has no case for RSA-SHA224, so that method can
 * be parsed and verified but not chosen when building a new signature.
 */
public static final String strCG_XMLSIG_ALGORITHM_RSA_SHA224 = "http://www.w3.org/2001/04/xmldsig-more#rsa-sha224";
public static final String strCG_XMLSIG_ALGORITHM_RSASHA224 = "http://www.w3.org/2001/04/xmldsig-more#rsasha224";

public static final int CGXML_METHOD_SIGNATURE_RSASHA1 = 0x2A;
public static final String strCG_XMLSIG_ALGORITHM_RSA_SHA1 = "http://www.w3.org/2000/09/xmldsig#rsa-sha1";
public static final String strCG_XMLSIG_ALGORITHM_RSASHA1 = "http://www.w3.org/2000/09/xmldsig#rsasha1";
public static final int CGXML_METHOD_SIGNATURE_DSASHA1 = 0x2B;
public static final String strCG_XMLSIG_ALGORITHM_DSA_SHA1 = "http://www.w3.org/2000/09/xmldsig#dsa-sha1";
public static final int CGXML_METHOD_SIGNATURE_HMACSHA1 = 0x2C;
public static final String strCG_XMLSIG_ALGORITHM_HMAC_SHA1 = "http://www.w3.org/2000/09/xmldsig#hmac-sha1";

public static final int CGXML_METHOD_SIGNATURE_RSASHA256 = 0x2D;
public static final String strCG_XMLSIG_ALGORITHM_RSA_SHA256 = "http://www.w3.org/2001/04/xmldsig-more#rsa-sha256";
public static final String strCG_XMLSIG_ALGORITHM_RSASHA256 = "http://www.w3.org/2001/04/xmldsig-more#rsasha256";

public static final int CGXML_METHOD_SIGNATURE_RSASHA384 = 0x2E;
public static final String strCG_XMLSIG_ALGORITHM_RSA_SHA384 = "http://www.w3.org/2001/04/xmldsig-more#rsa-sha384";
public static final String strCG_XMLSIG_ALGORITHM_RSASHA384 = "http://www.w3.org/2001/04/xmldsig-more#rsasha384";

public static final int CGXML_METHOD_SIGNATURE_RSASHA512 = 0x2F;
public static final String strCG_XMLSIG_ALGORITHM_RSA_SHA512 = "http://www.w3.org/2001/04/xmldsig-more#rsa-sha512";
public static final String strCG_XMLSIG_ALGORITHM_RSASHA512 = "http://www.w3.org/2001/04/xmldsig-more#rsasha512";

//Digest Algorithm Constants
public static final int CGXML_METHOD_DIGEST_SHA = 0x0B;
/**
 * Digest codes reach hCrypt.digest through calculateDigest. CGXML_NewReference maps SHA-1,
 * SHA-256, SHA-384 and SHA-512 to these URIs; CGXML_METHOD_DIGEST_MD5 has no URI and is rejected
 * there, and parseReference maps the same four URIs back to codes.
 */
public static final String strCG_XMLSIG_DIGEST_SHA1 = "http://www.w3.org/2000/09/xmldsig#sha1";
public static final int CGXML_METHOD_DIGEST_MD5 = 0x0C;
public static final int CGXML_METHOD_DIGEST_SHA256 = 0x0D;
public static final String strCG_XMLSIG_DIGEST_SHA256 = "http://www.w3.org/2001/04/xmlenc#sha256";
public static final int CGXML_METHOD_DIGEST_SHA384 = 0x0E;
public static final String strCG_XMLSIG_DIGEST_SHA384 = "http://www.w3.org/2001/04/xmldsig-more#sha384";
public static final int CGXML_METHOD_DIGEST_SHA512 = 0x0F;
public static final String strCG_XMLSIG_DIGEST_SHA512 = "http://www.w3.org/2001/04/xmlenc#sha512";

//Constants from XMLENC
public static final String CG_NAMESPACE_XMLENCNS = "http://www.w3.org/2001/04/xmlenc#";

/**
 * Values of iEncryptionMethod set by internalParseEncryptedType from the two Algorithm URIs below;
 * doProcessEncryptKeyValue, the decrypt methods and the key-chain decryption switch on them.
 */
public static final int CGXML_METHOD_ENC_RSAES_PKCS1_V1_5 = 0x4A;
public static final int CGXML_METHOD_ENC_TRIPLEDES_CBC = 0x4B;

public static final String strCG_XMLENC_ALGORITHM_RSA_PKCS1_1_5 = "http://www.w3.org/2001/04/xmlenc#rsa-1_5";
public static final String strCG_XMLENC_TRIPLEDES_CBC = "http://www.w3.org/2001/04/xmlenc#tripledes-cbc";

/**
 * Placement rules shared by encryption and decryption: an Element Type replaces the target
 * element, a Content Type replaces its children, and a text/xml MimeType stands for the whole
 * document. Type is tested before MimeType, so a template with both uses its Type.
 */
public static final String strCG_XMLENC_EncryptedData_ENTIREXML = "text/xml";
public static final String strCG_XMLENC_EncryptedData_ELEMENT = "http://www.w3.org/2001/04/xmlenc#Element";
public static final String strCG_XMLENC_EncryptedData_CONTENT = "http://www.w3.org/2001/04/xmlenc#Content";


/**
 * Transformation string probed in the static initializer; the TripleDES encryption and decryption
 * themselves are requested from the CGXML_SecureCB callback with CGXML_METHOD_ENC_TRIPLEDES_CBC.
 */
final static public String strCipher_CBC_PKCS5Padding = "DESede/CBC/PKCS5Padding";
/**
 * RetrievalMethod Type that internalParseEncryptedType requires, throwing for any other value; the
 * code is stored in the retrieval handle's iType.
 */
public static final String strCG_Type_EncryptedKey = "http://www.w3.org/2001/04/xmlenc#EncryptedKey";
public static final int iCG_Type_EncryptedKey = 0x4C;
	
	/**
	 * Maps a transform code to a new transform object and its Algorithm URI. Only XPath, XSLT and
	 * base64 keep strTransformContext, and buildReference later parses that text into the
	 * Transform element for XPath and XSLT only. Unknown codes throw IllegalArgumentException
	 * without touching iErrorCode, so a caller catching it must set the code itself.
	 */
	public CGTransformHandle CGXML_NewTransform(
			int iAlgorithm, 
			String strTransformContext)
	{
		CGTransformHandle hTran = new CGTransformHandle();
		// enveloped signature
		if (iAlgorithm == CGXML_ALGORITHM_TRANSFORM_ENVELOPED)
		{
			hTran.transform = new TransformEnvelopedSignature();
			hTran.strTransform = strCG_XMLSIG_TRANSFORM_ENVELOPED;
		}
		// exclusive c14n, omit comments
		else if (iAlgorithm == CGXML_ALGORITHM_TRANSFORM_EXCLC14N_OMITCOMMENT)
		{
			hTran.transform = new TransformC14NExclusive();
			hTran.strTransform = strCG_XMLSIG_TRANSFORM_EXCLC14N_OMIT_COMMENT;
		}
		// exclusive c14n, with comments
		else if (iAlgorithm == CGXML_ALGORITHM_TRANSFORM_EXCLC14N_WITHCOMMENT)
		{
			hTran.transform = new TransformC14NExclusiveWithComments();
			hTran.strTransform = strCG_XMLSIG_TRANSFORM_EXCLC14N_WITH_COMMENT;
		}
		// c14n, omit comments
		else if (iAlgorithm == CGXML_ALGORITHM_TRANSFORM_C14N_OMITCOMMENT)
		{
			hTran.transform = new TransformC14N();
			hTran.strTransform = strCG_XMLSIG_TRANSFORM_C14N;
		}
		// c14n, with comments
		else if (iAlgorithm == CGXML_ALGORITHM_TRANSFORM_C14N_WITHCOMMENT)
		{
			hTran.transform = new TransformC14NWithComments();
			hTran.strTransform = strCG_XMLSIG_TRANSFORM_C14N_COMMENT;
		}
		// XPath
		else if (iAlgorithm == CGXML_ALGORITHM_TRANSFORM_XPATH)
		{
			hTran.transform = new TransformXPath();
			hTran.strTransform = strCG_XMLSIG_TRANSFORM_XPATH;
			hTran.strTransformContext = strTransformContext;
		}
		// XSLT
		else if (iAlgorithm == CGXML_ALGORITHM_TRANSFORM_XSLT)
		{
			hTran.transform = new TransformXSLT();
			hTran.strTransform = strCG_XMLSIG_TRANSFORM_XSLT;
			hTran.strTransformContext = strTransformContext;
		}
		// base64 decode
		else if (iAlgorithm == CGXML_ALGORITHM_TRANSFORM_BASE64)
		{
			hTran.transform = new TransformBase64Decode();
			hTran.strTransform = strCG_XMLSIG_TRANSFORM_BASE64;
			hTran.strTransformContext = strTransformContext;
		}
		else
		{
			throw new IllegalArgumentException("Unknown Transform Type");
		}
		return hTran;
	}

	/**
	 * The handle constructor takes the subject name third and the SKI fourth, the reverse of this
	 * method's parameters, so the arguments are swapped here; the template signing methods also
	 * pass the SKI fourth.
	 */
	public CGX509DataHandle CGXML_NewX509Data(
			String strIssuerName, 
			String strSerialNumber,
			String strSKI,
			String strSubjectName,
			String strCertificate,
			String strCRL)
	{
		return new CGX509DataHandle(
			strIssuerName, strSerialNumber,
			strSubjectName, strSKI,
			strCertificate, strCRL);
	}

	/**
	 * Both values are stored as given and written verbatim by buildKeyInfo into Modulus and
	 * Exponent, so any encoding the output needs must already be applied.
	 */
	public CGRSAKeyValueHandle CGXML_NewRSAKeyValue(
			String strModulus, 
			String strExponent)
	{
		return new CGRSAKeyValueHandle(strModulus, strExponent);
	}
	
	/**
	 * buildKeyInfo writes only the RSA entries of a key value; the DSA array is kept on the handle
	 * but produces no element.
	 */
	public CGKeyValueHandle CGXML_NewKeyValue(
			CGRSAKeyValueHandle[] hRSAs,
			CGDSAKeyValueHandle[] hDSAs)
	{
		return new CGKeyValueHandle(hRSAs, hDSAs);
	}

	/**
	 * buildKeyInfo writes key names first, then key values, then one X509Data per entry; strId is
	 * stored on the handle, but buildKeyInfo sets no Id attribute from it.
	 */
	public CGKeyInfoHandle CGXML_NewKeyInfo(
			String strId,
			String[] strKeyNames,
			CGKeyValueHandle[] hKeyValues,
			CGX509DataHandle[] hX509s)
	{
		return new CGKeyInfoHandle(strId, strKeyNames, hKeyValues, hX509s);
	}

	/**
	 * Resolvers are tried in array order by calculateDigest, and a same-document fragment resolver
	 * is tried only when none of them produced content, so '#' references need no entry here.
	 */
	public CGResolverHandle CGXML_NewResolver(
			int iType, Object param)
	{
		CGResolverHandle hResolver = new CGResolverHandle();
		// anonymous resolver over the given string content
		if (iType == CGXML_RESOLVER_MEMORY)
		{
			// The param must be a String, and its bytes come from the platform default charset.
			hResolver.resolver = new ResolverAnonymous(
				new ByteArrayInputStream(((String)param).getBytes()));
			return hResolver;
		}
		// local files, relative URIs taken under the folder given as a String
		else if (iType == CGXML_RESOLVER_FILE)
		{
			hResolver.resolver = new ResolverLocalFilesystem((String)param);
			return hResolver;
		}
		else
		{
			throw new IllegalArgumentException("Unknown Resolver Type");
		}
	}

	/**
	 * A zero-length array reaches the stream overload with available() equal to 0 and so yields an
	 * empty Document instead of a parse error.
	 */
	private Document createDocument(byte[] baXML)
		throws SAXException, ParserConfigurationException, IOException
	{
		ByteArrayInputStream isByte = new ByteArrayInputStream(baXML);
		return createDocument(isByte);
	}

	/**
	 * Namespace-aware empty document without the entity settings of the stream overload, since
	 * nothing is parsed; used when an entire document is replaced by its EncryptedData.
	 */
	private Document createDocument()
			throws SAXException, ParserConfigurationException, IOException
	{
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		dbf.setNamespaceAware(true);
		DocumentBuilder db = dbf.newDocumentBuilder();
		return db.newDocument();
	}

	/**
	 * Shared parser for all stream input. A null stream, or one whose available() reports 0, gives
	 * a new empty Document, so a ByteArrayInputStream with no bytes behaves like no context at all
	 * in CGXML_NewSignature.
	 */
	private Document createDocument(
			InputStream is)
		throws SAXException, ParserConfigurationException, IOException
	{
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		dbf.setNamespaceAware(true);
		// do not resolve external entities or DTDs
		dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
		dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		DocumentBuilder db = dbf.newDocumentBuilder();
		if ((is != null) && (is.available() != 0))
		{
			return db.parse(is);
		}
		else
		{
			return db.newDocument();
		}
	}
	
	/**
	 * The serialized bytes are decoded with the platform default charset rather than a fixed one.
	 */
	public String CGXML_DocumentToString(CGDocumentHandle hDoc)
	{
		ByteArrayOutputStream osByte = new ByteArrayOutputStream();
		XMLUtils.outputDOM(hDoc.doc, osByte);
		return new String(osByte.toByteArray());
	}

	/**
	 * Target is the only required value. bPlainTextOnly decides how buildSignature writes
	 * strContext: as a text node when true, or parsed as a complete XML document whose top-level
	 * nodes are imported when false.
	 */
	public CGSignaturePropHandle CGXML_NewSignatureProperty(
			String strId,
			String strTarget,
			String strContext,
			boolean bPlainTextOnly)
	{
		if (strTarget == null)
		{
			throw new IllegalArgumentException(
				"Incorrect Argument: Target is null");
		}
		CGSignaturePropHandle hSigProp = new CGSignaturePropHandle();
		hSigProp.strTarget = strTarget;
		hSigProp.strContext = strContext;
		hSigProp.bPlainTextOnly = bPlainTextOnly;
		hSigProp.strId = strId;
		return hSigProp;
	}
	
	/**
	 * Records the reference data only; no DOM element exists until buildReference runs, and
	 * elemCachedRef stays unset until then, although calculateDigest and the signing loops
	 * dereference it. Type and digest codes are validated here and unknown ones throw
	 * IllegalArgumentException.
	 */
	public CGReferenceHandle CGXML_NewReference(
			String strId,
			int iType,
			String strURI,
			int iDigestMethod,
			CGTransformHandle[] Transforms)
	{
		CGReferenceHandle handle = new CGReferenceHandle();
		handle.strId = strId;
		handle.strRefUri = strURI;
		handle.transforms = Transforms;
		handle.iDigestMethod = iDigestMethod;
		
		// reference type: 0 normal, 1 manifest, 2 object, 3 signature properties
		String refType;
		if (iType == CGXML_TYPE_REFERENCE_NULL)
		{
			refType = null;
		}
		else if (iType == CGXML_TYPE_REFERENCE_MANIFEST)
		{
			refType = CG_XMLSIG_REFTYPE_MANIFEST;
		}
		else if (iType == CGXML_TYPE_REFERENCE_OBJECT)
		{
			refType = CG_XMLSIG_REFTYPE_OBJECT;
		}
		else if (iType == CGXML_TYPE_REFERENCE_SIGNATURE_PROPERTIES)
		{
			refType = CG_XMLSIG_REFTYPE_SIGNATURE_PROPERTIES;
		}
		else
		{
			throw new IllegalArgumentException("Incorrect iType");
		}
		handle.strRefType = refType;
		
		if (iDigestMethod == CGXML_METHOD_DIGEST_SHA)
		{
			handle.strDigestAlg = strCG_XMLSIG_DIGEST_SHA1;
		}
		else if (iDigestMethod == CGXML_METHOD_DIGEST_SHA256)
		{
			handle.strDigestAlg = strCG_XMLSIG_DIGEST_SHA256;
		}
		else if (iDigestMethod == CGXML_METHOD_DIGEST_SHA384)
		{
			handle.strDigestAlg = strCG_XMLSIG_DIGEST_SHA384;
		}
		else if (iDigestMethod == CGXML_METHOD_DIGEST_SHA512)
		{
			handle.strDigestAlg = strCG_XMLSIG_DIGEST_SHA512;
		}
		else
		{
			throw new IllegalArgumentException("Incorrect iDigestMethod");
		}
		return handle;
	}
	
	/**
	 * bPlainTextOnly is not set here, so the handle keeps its initial value; buildSignature parses
	 * strObjectContext as XML unless that flag is true.
	 */
	public CGObjectHandle CGXML_NewObject(
			String strId,
			String strMimeType,
			String strEncoding,
			String strObjectContext,
			CGSignaturePropsHandle[] hSigPropss,
			String strManifestId,
			CGReferenceHandle[] hManifestRefs)
	{
		CGObjectHandle hObj = new CGObjectHandle();
		hObj.strId = strId;
		hObj.strMimeType = strMimeType;
		hObj.strEncoding = strEncoding;
		hObj.hSigPropss = hSigPropss;
		hObj.strManifestId = strManifestId;
		hObj.hManifestRefs = hManifestRefs;
		hObj.strObjectContext = strObjectContext;
		return hObj;
	}

	/**
	 * Canonicalizes the first SignedInfo element under the Signature, in any namespace, with the
	 * algorithm named by strC14NMethod. A canonicalization exception is printed and not rethrown,
	 * leaving output null. With bRemoveBlank the canonical bytes lose their whitespace-only runs
	 * between tags, which CGXML_VerifySignature uses for its single retry.
	 */
	public byte[] CGXML_SignedInfoGetC14N(
		CGSignatureHandle hSig,
		boolean bRemoveBlank)
			throws SAXException, IOException, ParserConfigurationException
	{
		Document doc = hSig.elemSig.getOwnerDocument();
		CGSignedInfoHandle hSignedInfo = hSig.hSignedInfo;
		CGReferenceHandle[] refs = hSignedInfo.hRefs;
		
		byte[] output = null;
		try {
			{
				// A new canonicalizer per call, looked up by the URI string that the static
				// initializer registered for the four supported methods.
				Canonicalizer c14nizer = Canonicalizer.getInstance(
					hSignedInfo.strC14NMethod);
				output = c14nizer.canonicalizeSubtree(hSig.elemSig.
					getElementsByTagNameNS("*", "SignedInfo").item(0));
			}
		} catch (CGXMLC14NException e) {
			e.printStackTrace();
		}
		if (bRemoveBlank)
		{
			output = RemoveBlank(output);
		}
		cat.debug("----BEGIN C14N OF SIGNEDINFO----");
		// Decoded as UTF-8 for the log only; the returned bytes are untouched.
		cat.debug(new String(output, "utf-8"));
		cat.debug("----END C14N OF SIGNEDINFO----");
		return output;
	}

	public int CGXML_GetErrorCode()
	{
		return iErrorCode;
	}

	public String CGXML_GetErrorMessage()
	{
		return strErrorMessage;
	}

	/**
	 * Set only on a digest mismatch, so after a failure for another reason this still names an
	 * earlier mismatch, or is null.
	 */
	public CGReferenceHandle CGXML_GetErrorReference()
	{
		return hErrorRef;
	}

	public int CGXML_GetErrorReferencePart()
	{
		return iErrorRefPart;
	}

	/**
	 * Same as the flagged overload with flags 0: every digest is computed and SignedInfo is really
	 * signed.
	 */
	public CGSignatureHandle CGXML_NewSignature(
		String strId,
		InputStream isEnvelopingContext,
		int iC14NMethod,
		int iSignatureMethod,
		CGReferenceHandle[] hRefs,
		CGKeyInfoHandle hKeyInfo,
		CGObjectHandle[] hObjs,
		CGResolverHandle[] hResolvers,
		CGXML_SecureCB hCrypt)
	{
		return CGXML_NewSignature(
			strId, isEnvelopingContext, iC14NMethod, iSignatureMethod, 0,
			hRefs, hKeyInfo, hObjs, hResolvers, hCrypt);
	}
	
	/**
	 * Builds a complete signature: the ds:Signature tree from the handles, then DigestValues for
	 * every Manifest reference inside Objects, then for every SignedInfo reference, then the
	 * canonical SignedInfo and its signature from hCrypt. Manifest digests are filled first so a
	 * SignedInfo reference that covers an Object digests the final Manifest values. Returns the
	 * handle with elemSig set, or null with iErrorCode and strErrorMessage set.
	 */
	public CGSignatureHandle CGXML_NewSignature(
		String strId,
		InputStream isEnvelopingContext,
		int iC14NMethod,
		int iSignatureMethod,
		int iFlags,
		CGReferenceHandle[] hRefs,
		CGKeyInfoHandle hKeyInfo,
		CGObjectHandle[] hObjs,
		CGResolverHandle[] hResolvers,
		CGXML_SecureCB hCrypt)
	{
		CGSignedInfoHandle hSignedInfo = new CGSignedInfoHandle();
		hSignedInfo.iC14NMethod = iC14NMethod;
		hSignedInfo.iSignatureMethod = iSignatureMethod;
		hSignedInfo.hRefs = hRefs;
		// Invalid codes are reported before anything is built, so a null return here leaves no DOM
		// behind.
		switch (hSignedInfo.iC14NMethod)
		{
		case CGXML_ALGORITHM_TRANSFORM_C14N_OMITCOMMENT:
			hSignedInfo.strC14NMethod =
				strCG_XMLSIG_TRANSFORM_C14N;
			break;
		case CGXML_ALGORITHM_TRANSFORM_C14N_WITHCOMMENT:
			hSignedInfo.strC14NMethod =
				strCG_XMLSIG_TRANSFORM_C14N_COMMENT;
			break;
		case CGXML_ALGORITHM_TRANSFORM_EXCLC14N_OMITCOMMENT:
			hSignedInfo.strC14NMethod =
				strCG_XMLSIG_TRANSFORM_EXCLC14N_OMIT_COMMENT;
			break;
		case CGXML_ALGORITHM_TRANSFORM_EXCLC14N_WITHCOMMENT:
			hSignedInfo.strC14NMethod =
				strCG_XMLSIG_TRANSFORM_EXCLC14N_WITH_COMMENT;
			break;
		default:
			iErrorCode = CGXML_RTN_INVALID_C14N_ALG;
			strErrorMessage = "Incorrect CanonicalizationMethod";
			return null;
		}
		// RSA-SHA224 has a parse mapping but no case here, so it falls to the default and is
		// rejected.
		switch (hSignedInfo.iSignatureMethod)
		{
		case CGXML_METHOD_SIGNATURE_RSASHA1:
			hSignedInfo.strSignatureMethod = strCG_XMLSIG_ALGORITHM_RSA_SHA1;
			break;
		case CGXML_METHOD_SIGNATURE_DSASHA1:
			hSignedInfo.strSignatureMethod = strCG_XMLSIG_ALGORITHM_DSA_SHA1;
			break;
		case CGXML_METHOD_SIGNATURE_HMACSHA1:
			hSignedInfo.strSignatureMethod = strCG_XMLSIG_ALGORITHM_HMAC_SHA1;
			break;
		case CGXML_METHOD_SIGNATURE_RSASHA256:
			hSignedInfo.strSignatureMethod = strCG_XMLSIG_ALGORITHM_RSA_SHA256;
			break;
		case CGXML_METHOD_SIGNATURE_RSASHA384:
			hSignedInfo.strSignatureMethod = strCG_XMLSIG_ALGORITHM_RSA_SHA384;
			break;
		case CGXML_METHOD_SIGNATURE_RSASHA512:
			hSignedInfo.strSignatureMethod = strCG_XMLSIG_ALGORITHM_RSA_SHA512;
			break;
		default:
			iErrorCode = CGXML_RTN_INVALID_SIGNATURE_ALG;
			strErrorMessage = "Incorrect SignatureMethod";
			return null;
		}
		
		// strSigValue is still null, so buildSignature leaves SignatureValue empty for the signing
		// step to fill.
		CGSignatureHandle hSig = new CGSignatureHandle();
		hSig.hKeyInfo = hKeyInfo;
		hSig.strId = strId;
		hSig.hSignedInfo = hSignedInfo;
		hSig.hObjs = hObjs;
		
		try
		{
			Document doc;
			Element elemSig;
			// build <Signature> early for calculating Reference Digest(maybe transform)
			if ((isEnvelopingContext == null) || (isEnvelopingContext.available() == 0))
			{
				// An empty or missing context yields an empty document, so the Signature has to
				// become its root element.
				doc = createDocument(isEnvelopingContext);
				elemSig = buildSignature(
					doc, hSig);
				doc.appendChild(elemSig);
			}
			else
			{
				// With content, the Signature is appended as the last child of the parsed root,
				// giving an enveloped signature inside that document.
				doc = createDocument(isEnvelopingContext);
				elemSig = buildSignature(
					doc, hSig);
				Element elemRoot = doc.getDocumentElement();
				elemRoot.appendChild(elemSig);
			}
			// Stored before digesting because CGXML_SignedInfoGetC14N reads hSig.elemSig, and
			// same-document references are resolved from the URI attributes of elements in this
			// document.
			hSig.elemSig = elemSig;
			
			int i;
			for (i = 0; (hObjs != null) && (i < hObjs.length); i++)
			{
				if (hObjs[i] == null)	continue;
				for (int j = 0; (hObjs[i].hManifestRefs != null) && (j < hObjs[i].hManifestRefs.length); j++)
				{
					CGReferenceHandle hManifestRef = hObjs[i].hManifestRefs[j];
					if (hManifestRef == null)
					{	
						continue;
					}
					byte[] digest;
					
					// buildReference always creates an empty DigestValue, so elemText is null
					// unless the handle already carried a strDigestValue when it was built.
					Element elemDigest = 
						(Element)hManifestRef.elemCachedRef.
							      getElementsByTagNameNS("*", "DigestValue").item(0);
					Text elemText = (elemDigest==null)?null:(Text)elemDigest.getFirstChild();
		
					// flag 0x8000000: keep a digest value already given for non-local references
					if (((iFlags & CG_XML_FLAG_IGNORE_DIGESTVALUE) > 0) &&
							(!hManifestRef.elemCachedRef.getAttributeNode("URI").getNodeValue().startsWith("#")))
					{
						// digest value may already be assigned.
						if (elemText != null)
						{
							// Template text wins over any value on the handle; if both are empty,
							// the digest is computed just below.
							hManifestRef.strDigestValue = elemText.getData();
						}
						if ((hManifestRef.strDigestValue == null) || (hManifestRef.strDigestValue.length() == 0))
						{
							// assigned digest is empty, then compute it.
				            digest = calculateDigest(hManifestRef, hResolvers, hCrypt, false);
				            if (digest==null)
				            {
				            	return null;
				            }
				            // The digest is stored Base64-encoded on the handle and then in the
				            // DOM, so later reads of strDigestValue see the same text that gets
				            // signed.
				            hManifestRef.strDigestValue = Base64Utils.encode(digest);
						}
					}
					else
					{
						// force compute it.
						digest = calculateDigest(hManifestRef, hResolvers, hCrypt, false);
						if (digest==null)
						{
							return null;
						}
		            	hManifestRef.strDigestValue = Base64Utils.encode(digest);
					}
					// Either adds the first text child or overwrites the existing one; elemDigest
					// is present because buildReference always creates it.
					if (elemText == null)
					{
						Text txtDigest = doc.createTextNode(hManifestRef.strDigestValue);
						elemDigest.appendChild(txtDigest);
					}
					else
					{
						elemText.setData(hManifestRef.strDigestValue);
					}					
				}
			}			
			// hRefs has no null check here, matching buildSignedInfo, so a signature needs a
			// reference array even if it is empty; null entries are skipped.
			for (i = 0; i < hRefs.length; i++)
			{
				if (hRefs[i] == null)	continue;
				byte[] digest;
				Element elemDigest = 
					(Element)hRefs[i].elemCachedRef.
						      getElementsByTagNameNS("*", "DigestValue").item(0);
				Text elemText = (elemDigest==null)?null:(Text)elemDigest.getFirstChild();
				// Same rule as for Manifest references: with the flag, non-'#' URIs keep a
				// non-empty template value, while '#' references are recomputed in every case.
				if (((iFlags & CG_XML_FLAG_IGNORE_DIGESTVALUE) > 0) &&
						(!hRefs[i].elemCachedRef.getAttributeNode("URI").getNodeValue().startsWith("#")))
				{
					// digest value may already be assigned.
					if (elemText != null)
					{
						hRefs[i].strDigestValue = elemText.getData();
					}
					if ((hRefs[i].strDigestValue == null) || (hRefs[i].strDigestValue.length() == 0))
					{
						// assigned digest is empty, then compute it.
			            digest = calculateDigest(hRefs[i], hResolvers, hCrypt, false);
			            if (digest==null)
			            {
			            	return null;
			            }
			            hRefs[i].strDigestValue = Base64Utils.encode(digest);
					}
					else
					{
			            cat.debug("CGXML_NewSignature() read <DigestValue> under CG_XML_FLAG_IGNORE_DIGESTVALUE: \"" + 
			            	hRefs[i].strDigestValue + "\"");
					}
				}
				else
				{
					// force compute it.
					digest = calculateDigest(hRefs[i], hResolvers, hCrypt, false);
					if (digest==null)
					{
						return null;
					}
	            	hRefs[i].strDigestValue = Base64Utils.encode(digest);
				}
				if (elemText == null)
				{
					Text txtDigest = doc.createTextNode(hRefs[i].strDigestValue);
					elemDigest.appendChild(txtDigest);
				}
				else
				{
					elemText.setData(hRefs[i].strDigestValue);
				}					
			}
			
			// Canonicalized only after every DigestValue is written, since SignedInfo contains
			// them and any later change would no longer match the signature.
			byte[] c14n = CGXML_SignedInfoGetC14N(hSig, false);
			hSig.hSignedInfo.baC14NofSignedInfo = c14n;
			// flag 1: build the signature without signing
			boolean bIsDummySign = ((iFlags & CGXML_FLAG_DUMMY_SIGN) > 0);
			if (!bIsDummySign)
			{
				System.out.println("Laputa1 " + hSig.hSignedInfo.iSignatureMethod + " " + Base64Utils.encode(c14n));
				// The callback receives the signature method code and the canonical SignedInfo
				// bytes and returns raw signature bytes, or null on failure.
				byte[] sig = hCrypt.pureSign(
					hSig.hSignedInfo.iSignatureMethod,
					c14n);
				System.out.println("Laputa2 " + Base64Utils.encode(sig));
				if (sig == null)
				{
					iErrorCode = hCrypt.getErrorCode();
					strErrorMessage = "Sign <SignedInfo> Fail. " + 
						hCrypt.getErrorMessage();
					return null;
				}
				// First SignatureValue under the new Signature; buildSignature created it empty,
				// so a single text child is added.
				Element elemSigVal = 
					(Element)elemSig.
						      getElementsByTagNameNS("*", "SignatureValue").
						      item(0);
				Text txtSigVal = elemSig.getOwnerDocument().createTextNode(
					Base64Utils.encode(sig));
				elemSigVal.appendChild(txtSigVal);
				// Plain Base64 here, whereas CGXML_SignByTemplate writes the chunked form.
				hSig.strSigValue = Base64Utils.encode(sig);
			}
			
			return hSig;			
		}
		catch (CGXMLException e)
		{
			iErrorCode = e.getErrorCode();
			strErrorMessage = e.getErrorMessage();
			cat.fatal(e.getErrorMessage(), e);
			return null;
		}
		catch (SAXException e)
		{
			// Parse errors of the enveloping context and of Object or SignatureProperty XML all
			// map to CGXML_RTN_PARSER_ERROR.
			iErrorCode = CGXML_RTN_PARSER_ERROR;
			strErrorMessage = "XML Format Error";
			cat.fatal("[" + iErrorCode + "]" + strErrorMessage, e);
			return null;
		}
		catch (IOException e)
		{
			iErrorCode = CGXML_RTN_PARSER_ERROR;
			strErrorMessage = "Input XML Error";
			cat.fatal("[" + iErrorCode + "]" + strErrorMessage, e);
			return null;
		}
		catch (ParserConfigurationException e)
		{
			iErrorCode = CGXML_RTN_PARSER_ERROR;
			strErrorMessage = "Parser Configuration Error";
			cat.fatal("[" + iErrorCode + "]" + strErrorMessage, e);
			return null;
		}
	}

	/**
	 * Recomputes the reference digest, compares it byte for byte with the decoded DigestValue, and
	 * on a mismatch recomputes once more with whitespace-only runs removed from the transformed
	 * bytes. Returns 0 when either attempt matches, CGXML_RTN_INCORRECT_REFERENCE with hErrorRef
	 * set when both differ, the current iErrorCode when digesting returned null, or the code of a
	 * thrown CGXML exception.
	 */
	public int CGXML_ValidateReference(
		CGReferenceHandle hRef,
		CGResolverHandle[] hResolvs,
		CGXML_SecureCB hCrypt)
	{
		try
		{
			byte[] refdig = 
				calculateDigest(hRef, hResolvs, hCrypt, false);
			if (refdig == null)
			{
				return iErrorCode;
			}
			byte[] byteRefDigValue;
	
			cat.warn("verify RefURI:" + hRef.strRefUri);
		    // strDigestValue holds the parsed DigestValue text, or the value last written when
		    // this handle was signed.
		    String refdigvalue = CGXML_ReferenceGetDigestValue(hRef);
	
		    int j = 0;
		    if(null != refdigvalue) j = refdigvalue.length();
	
		    cat.warn("DigestValue:" + refdigvalue);
		    byteRefDigValue = Base64Utils.decode(refdigvalue);
		    // Arrays.equals also gives false when lengths differ, e.g. a 20-byte SHA-1 value
		    // against a 32-byte SHA-256 result.
		    boolean bEqual = Arrays.equals(byteRefDigValue, refdig);
		    if (!bEqual)
		    {
		    	// The retry digests the same transformed bytes after RemoveBlank, so a DigestValue
		    	// computed over content without whitespace between tags still matches.
		    	refdig = calculateDigest(hRef, hResolvs, hCrypt, true);
		    	bEqual = Arrays.equals(byteRefDigValue, refdig);
		    	if (bEqual)
		    	{
		    		cat.warn("Reference RemoveBlank is true.");
		    	}
		    }
		    if (!bEqual)
		    {
		    	cat.debug("DigestValue:" + refdigvalue);
		    	cat.debug("Reference Digest:" + Base64Utils.encodeChunked(refdig));
		    	cat.debug("=====BAD Match for \"" + hRef.strRefUri + "\"");
		    	hErrorRef = hRef;
		    	return CGXML_RTN_INCORRECT_REFERENCE;
		    }
			
		}
		catch (CGXMLException e)
		{
			cat.fatal(e.getErrorMessage(), e);
			return e.getErrorCode();
		}
		cat.debug("=====Good Match for \"" + hRef.strRefUri + "\"");
		return 0;
	}

	public int CGXML_VerifySignature(
			CGSignatureHandle hSignature,
			CGResolverHandle[] hResolvs,
			CGXML_SecureCB hCrypt)
	{
		return CGXML_VerifySignature(
			hSignature, hResolvs, hCrypt, 0);
	}
	
	
	
	
	/**
	 * Verifies a parsed signature: each SignedInfo reference is validated in order unless the
	 * ignore flag is set, stopping at the first failure with iErrorRefPart set to its index; then
	 * the canonical SignedInfo and the decoded SignatureValue go to hCrypt.pureVerify, with one
	 * retry on the blank-stripped canonical form when the first check fails. Returns 0 on success,
	 * otherwise the reference or callback code.
	 */
	public int CGXML_VerifySignature(CGSignatureHandle hSignature, CGResolverHandle[] hResolvs, 
			CGXML_SecureCB hCrypt, int iFlags) {
		
		CGSignedInfoHandle hSignedInfo = hSignature.hSignedInfo;
		
		cat.warn("Signature : "+hSignature.strId);
		if ("dsdrwrsig".equals(hSignature.strId)) {
			cat.warn("Signature : "+hSignature.strId);
		}
		
		// bit 0x8000000 skips the reference checks
		if ((iFlags & CG_XML_FLAG_IGNORE_DIGESTVALUE) == 0) {
			
			// CGXML_SignedInfoGetRefs reads hRefs, which internalParseSignature always sets,
			// possibly to an empty array, in which case only the signature itself is checked.
			for (int i = 0; i<CGXML_SignedInfoGetRefs(hSignedInfo); i++) {
				CGReferenceHandle hRef = CGXML_SignedInfoGetRef(hSignedInfo, i);
				
				int rtn = CGXML_ValidateReference(hRef, hResolvs, hCrypt);
				if (rtn != 0) {
					iErrorRefPart = i;
					// iErrorCode is not touched here; the returned value carries the code, and the
					// message gives the index, e.g. "2 's Reference is Error!" for the third
					// reference.
					strErrorMessage = i+" 's Reference is Error!";
					return rtn;
				}
			}
		}
		
		// The text captured by internalParseSignature, or null when SignatureValue had no text
		// child.
		String strSig = this.CGXML_SignaturegGetSignatureValue(hSignature);
		
		byte[] sigval = Base64Utils.decode(strSig);
		byte[] digest = null;
		// These exceptions are printed and not rethrown, so digest can reach pureVerify as null.
		try {
			digest = this.CGXML_SignedInfoGetC14N(hSignature, false);
		} catch (SAXException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		}
		
		// Kept on the handle so callers can read the exact bytes that were verified; the retry
		// below overwrites it with the stripped form.
		hSignature.hSignedInfo.baC14NofSignedInfo = digest;
		

		int rtn =hCrypt.pureVerify(hSignature.hSignedInfo.iSignatureMethod, 
			digest,sigval);
		
		// retry with blanks removed from the canonical SignedInfo
		if (rtn != 0) {
			try {
				digest = this.CGXML_SignedInfoGetC14N(hSignature, true);
			} catch (SAXException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (ParserConfigurationException e) {
				e.printStackTrace();
			}
			
			hSignature.hSignedInfo.baC14NofSignedInfo = digest;
			
			rtn =hCrypt.pureVerify(hSignature.hSignedInfo.iSignatureMethod, 
				digest,sigval);
		}
		
		// Only the message is copied from the callback; the callback's code is what this method
		// returns.
		if (rtn != 0) {
			this.strErrorMessage = hCrypt.getErrorMessage();
		}
		return rtn;
	}
	
	/**
	 * Serializes the whole owner document from its root, not just the Signature, and decodes it as
	 * UTF-8; for an enveloped signature the result therefore contains the enveloping document too.
	 * The only null return comes from a failed UTF-8 decoding.
	 */
	public static String CGXML_SignatureToString(CGSignatureHandle hSignature) {
		
		ByteArrayOutputStream osByte = new ByteArrayOutputStream();
		Document doc = hSignature.elemSig.getOwnerDocument();
		if (doc != null) {
			Element elem = doc.getDocumentElement();
			XMLUtils.outputDOM(elem, osByte);
		}
		try {
			return new String(osByte.toByteArray(), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		
		return null;
	}
	
	/**
	 * Parses the input, detaches every Signature element in any namespace, and returns the
	 * remaining tree from the root as UTF-8 text; on a parse or encoding error it returns null
	 * with the error fields set.
	 */
	public String CGXML_RemoveSignature(InputStream isXML)
	{
		try
		{
			Document doc = createDocument(isXML);
			Element elemRoot = doc.getDocumentElement(); 
			
			NodeList nlSigs = doc.getElementsByTagNameNS("*", "Signature");
			// The count is taken once before removing, e.g. three Signatures give three passes,
			// each removing whatever Signature is first in document order at that moment.
			int sigcount = nlSigs.getLength();
			// the node list is live, so fetch it again and remove its first item each time
			for (int i = 0; i < sigcount; i++) {
				nlSigs = doc.getElementsByTagNameNS("*", "Signature");
				Node nodesig = nlSigs.item(0);
				
				Node nodesigp = nodesig.getParentNode();
				
				nodesigp.removeChild(nodesig);
			}
			
			ByteArrayOutputStream osByte = new ByteArrayOutputStream();
			XMLUtils.outputDOM(elemRoot, osByte);
			return new String(osByte.toByteArray(), "UTF-8");
			
		} 
		catch (UnsupportedEncodingException e)
		{
			strErrorMessage = "Encoding : UTF-8";
			iErrorCode = CGXML_RTN_ERROR;
			cat.fatal("[" + iErrorCode + "]" + strErrorMessage, e);
		}
		catch (ParserConfigurationException e)
		{
			strErrorMessage = "Parser Error: " + e.getMessage();
			iErrorCode = CGXML_RTN_PARSER_ERROR;
			cat.fatal("[" + iErrorCode + "]" + strErrorMessage, e);
		}
		catch (SAXException e)
		{
			strErrorMessage = "XML Format Error: " + e.getMessage();
			iErrorCode = CGXML_RTN_PARSER_ERROR;
			cat.fatal("[" + iErrorCode + "]" + strErrorMessage, e);
		}
		catch (IOException e)
		{
			strErrorMessage = "Input XML Error: " + e.getMessage();
			iErrorCode = CGXML_RTN_PARSER_ERROR;
			cat.fatal("[" + iErrorCode + "]" + strErrorMessage, e);
		}
		return null;
	}
	
	/**
	 * Returns the Id values of the root's direct element children, comma-separated in document
	 * order, e.g. children with Id "a", no Id and Id "b" give "a,b". Only the exact attribute name
	 * Id is read, and "" is returned when no child has one.
	 */
	public String CGXML_GetAllImmediateChildTagId(InputStream isXML)
	{
		try
		{
			Document doc = createDocument(isXML);
			String ids = "";
			Element elemRoot = doc.getDocumentElement(); 
			NodeList nlChilds = elemRoot.getChildNodes();
			for (int i=0; i<nlChilds.getLength(); i++)
			{
				Node node = nlChilds.item(i);
				if (node.getNodeType() == Node.ELEMENT_NODE)
				{
					// getAttribute returns "" for a missing attribute, so the length test is what
					// skips children without an Id.
					String id = ((Element)node).getAttribute("Id");
					if (id != null && id.length() != 0)
					{
						if (ids.length() == 0)
						{
							ids = id;
						}
						else
						{
							ids = ids + "," + id;
						}
					}
				}
			}
			return ids;
			
		} 
		catch (ParserConfigurationException e)
		{
			strErrorMessage = "Parser Error: " + e.getMessage();
			iErrorCode = CGXML_RTN_PARSER_ERROR;
			cat.fatal("[" + iErrorCode + "]" + strErrorMessage, e);
		}
		catch (SAXException e)
		{
			strErrorMessage = "XML Format Error: " + e.getMessage();
			iErrorCode = CGXML_RTN_PARSER_ERROR;
			cat.fatal("[" + iErrorCode + "]" + strErrorMessage, e);
		}
		catch (IOException e)
		{
			strErrorMessage = "Input XML Error: " + e.getMessage();
			iErrorCode = CGXML_RTN_PARSER_ERROR;
			cat.fatal("[" + iErrorCode + "]" + strErrorMessage, e);
		}
		return null;
	}
	
	/**
	 * Adds key material to the first KeyInfo under the Signature, creating one as the Signature's
	 * last child when none exists. Existing KeyInfo children are kept, which is why the template
	 * methods empty KeyInfo with removeAllChildNodes first. A null hKeyInfo adds nothing, and
	 * hKeyInfo.strId is not written.
	 */
	private void buildKeyInfo(Element elemSig, CGKeyInfoHandle hKeyInfo)
		throws SAXException, IOException
	{
		Document doc = elemSig.getOwnerDocument();
		// The Signature's prefix is reused for KeyInfo, X509Data, X509IssuerSerial,
		// X509IssuerName, X509SerialNumber, X509SubjectName and X509Certificate, e.g. "ds" gives
		// "ds:X509Data" and no prefix gives "X509Data"; the other key elements always use "ds:".
		String prefix = elemSig.getPrefix(); 
		if (prefix!=null && prefix.length()!=0) {
			prefix = prefix + ":";
		} else {
			prefix = "";
		}
		
		if (hKeyInfo != null) {
			
			NodeList nlKeyInfo = elemSig.getElementsByTagNameNS("*", "KeyInfo");
			Element elemKeyInfo;
			if (nlKeyInfo != null && nlKeyInfo.getLength() > 0) {
				elemKeyInfo = (Element) nlKeyInfo.item(0);			
			} else {
				// Appended after the Signature's existing children; in buildSignature this runs
				// before Objects are added, so the new KeyInfo sits between SignatureValue and the
				// Objects.
				elemKeyInfo = doc.createElementNS(CG_NAMESPACE_XMLSIG, prefix + "KeyInfo");
				elemSig.appendChild(elemKeyInfo);
			}
			
			for (int i = 0; hKeyInfo.strKeyNames != null && i < hKeyInfo.strKeyNames.length; i++) {
				Element elemKeyName = doc.createElementNS(CG_NAMESPACE_XMLSIG, "ds:KeyName");
				elemKeyInfo.appendChild(elemKeyName);
				
				Text txtKeyName = doc.createTextNode(hKeyInfo.strKeyNames[i]);
				elemKeyName.appendChild(txtKeyName);
			}
			
			for (int i = 0; hKeyInfo.hKeyValues!=null && i < hKeyInfo.hKeyValues.length; i++) {
				CGKeyValueHandle hKeyValue = hKeyInfo.hKeyValues[i];
				
				Element elemKeyValue = doc.createElementNS(CG_NAMESPACE_XMLSIG, "ds:KeyValue");
				elemKeyInfo.appendChild(elemKeyValue);
				
				// Each RSAKeyValue gets Modulus then Exponent; a key value with no RSA entries
				// produces an empty KeyValue element.
				for (int j = 0; hKeyValue.hRSAKeyValues !=null && j < hKeyValue.hRSAKeyValues.length; j++) {
					Element elemRSAKeyValue = doc.createElementNS(CG_NAMESPACE_XMLSIG, "ds:RSAKeyValue");
					elemKeyValue.appendChild(elemRSAKeyValue);
			
					Element elemModulus = doc.createElementNS(CG_NAMESPACE_XMLSIG, "ds:Modulus");
					Text txtModulus = doc.createTextNode(hKeyValue.hRSAKeyValues[j].strModulus);
					elemModulus.appendChild(txtModulus);
					elemRSAKeyValue.appendChild(elemModulus);
					
					Element elemExponent = doc.createElementNS(CG_NAMESPACE_XMLSIG, "ds:Exponent");
					Text txtExponent = doc.createTextNode(hKeyValue.hRSAKeyValues[j].strExponent);
					elemExponent.appendChild(txtExponent);
					elemRSAKeyValue.appendChild(elemExponent);
				}
				
			}
			
			for (int i = 0; hKeyInfo.hX509s!=null && i < hKeyInfo.hX509s.length; i++) {
				CGX509DataHandle hX509 = hKeyInfo.hX509s[i];
				// One X509Data is appended per array slot before the null checks, so a null slot
				// produces an empty X509Data.
				Element elemX509 = doc.createElementNS(CG_NAMESPACE_XMLSIG, prefix + "X509Data");
				elemKeyInfo.appendChild(elemX509);
				
				// IssuerSerial is written only when both issuer name and serial number are
				// non-null; one without the other is dropped.
				if (hX509!=null &&
					hX509.strIssuerName != null && 
					hX509.strSerialNumber != null) {

					Element elemIssuerSerial = doc.createElementNS(CG_NAMESPACE_XMLSIG, prefix + "X509IssuerSerial");
					elemX509.appendChild(elemIssuerSerial);
					
					Element elemIssuer = doc.createElementNS(CG_NAMESPACE_XMLSIG, prefix + "X509IssuerName");
					elemIssuerSerial.appendChild(elemIssuer);
					Text txtIssuer = doc.createTextNode(hX509.strIssuerName);
					elemIssuer.appendChild(txtIssuer);
					
					Element elemSerial = doc.createElementNS(CG_NAMESPACE_XMLSIG, prefix + "X509SerialNumber");
					elemIssuerSerial.appendChild(elemSerial);
					Text txtSerial = doc.createTextNode(hX509.strSerialNumber);
					elemSerial.appendChild(txtSerial);
				}
				
				if (hX509 != null &&  hX509.strSKI != null) {
					Element elemSKI = doc.createElementNS(CG_NAMESPACE_XMLSIG, "ds:X509SKI");
					elemX509.appendChild(elemSKI);
					
					Text txtSKI = doc.createTextNode(hX509.strSKI);
					elemSKI.appendChild(txtSKI);					
				}
				
				
				if (hX509 != null &&  hX509.strSubjectName != null) {
					Element elemSubject = doc.createElementNS(CG_NAMESPACE_XMLSIG, prefix + "X509SubjectName");
					elemX509.appendChild(elemSubject);
					Text txtSubject = doc.createTextNode(hX509.strSubjectName);
					elemSubject.appendChild(txtSubject);
				}
				
				// Only strCerts[0] is written; further certificates in the array produce no
				// element.
				if (hX509 != null && hX509.strCerts != null && (hX509.strCerts.length > 0) && hX509.strCerts[0] != null) {
					Element elemCert = doc.createElementNS(CG_NAMESPACE_XMLSIG, prefix + "X509Certificate");
					elemX509.appendChild(elemCert);
					Text txtCert = doc.createTextNode(hX509.strCerts[0]);
					elemCert.appendChild(txtCert);
				}
				
				if (hX509!=null && hX509.strCRL != null) {
					Element elemCRL = doc.createElementNS(CG_NAMESPACE_XMLSIG, "ds:X509CRL");
					elemX509.appendChild(elemCRL);
					Text txtCRL = doc.createTextNode(hX509.strCRL);
					elemCRL.appendChild(txtCRL);
				}
				
			}
		}
	}
	
	/**
	 * Creates ds:Signature with the ds prefix declared, then SignedInfo, SignatureValue, KeyInfo
	 * and one ds:Object per non-null object handle, in that child order. Building SignedInfo and
	 * Manifests caches each reference's new DOM elements on its handle through buildReference,
	 * which the digest steps rely on.
	 */
	private Element buildSignature(Document doc, CGSignatureHandle hSig)
		throws SAXException, IOException, ParserConfigurationException
	{	
		Element elemSig=doc.createElementNS(CG_NAMESPACE_XMLSIG, "ds:Signature");
		elemSig.setAttributeNS(CG_NAMESPACE_XMLNS, "xmlns:ds", CG_NAMESPACE_XMLSIG);
		elemSig.setAttribute("xmlns:ds", CG_NAMESPACE_XMLSIG);
		
		if (hSig.strId != null)
		{	
			elemSig.setAttribute("Id", hSig.strId);	
		}

		Element elemSignedInfo=buildSignedInfo(doc,hSig.hSignedInfo);
		elemSig.appendChild(elemSignedInfo);

		
		Element elemSigVal=doc.createElementNS(CG_NAMESPACE_XMLSIG, "ds:SignatureValue");
		elemSig.appendChild(elemSigVal);
		
		// A new signature has no value yet; the signing step appends it.
		if (hSig.strSigValue != null) {
			Text text = doc.createTextNode(hSig.strSigValue);
			elemSigVal.appendChild(text);
		}

		
		buildKeyInfo(elemSig, hSig.hKeyInfo);
	

		CGObjectHandle[] hObjs = hSig.hObjs;
		for (int i = 0; hObjs!=null && i < hObjs.length; i++) {	
			if (hObjs[i] != null) {
				Element elemObj = doc.createElementNS(CG_NAMESPACE_XMLSIG, "ds:Object");
				if (hObjs[i].strId != null) {
					elemObj.setAttribute("Id", hObjs[i].strId );
				}
				if (hObjs[i].strMimeType != null) {
					elemObj.setAttribute("MimeType", hObjs[i].strMimeType);
				}
				if (hObjs[i].strEncoding != null) {
					elemObj.setAttribute("Encoding", hObjs[i].strEncoding);
				}
				
				
				
				// Manifest references are built with buildReference, so their handles gain
				// elemCachedRef here, which CGXML_NewSignature's Manifest digest loop needs.
				if (hObjs[i].hManifestRefs != null) {
					Element elemManifest = doc.createElementNS(CG_NAMESPACE_XMLSIG, "ds:Manifest");
					elemObj.appendChild(elemManifest);
					if (hObjs[i].strManifestId != null) {
						elemManifest.setAttribute("Id", hObjs[i].strManifestId);
					}
					for (int j = 0; j < hObjs[i].hManifestRefs.length; j++) {
						if (hObjs[i].hManifestRefs[j] != null) {
							elemManifest.appendChild(buildReference(doc, hObjs[i].hManifestRefs[j]));
						}
					}
				}
				
				// One parser per Object, with external general and parameter entities disabled, is
				// shared by all of its SignatureProperty entries that carry XML.
				if (hObjs[i].hSigPropss != null && hObjs[i].hSigPropss.length != 0) {
					DocumentBuilder db = null;
					DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
					dbf.setNamespaceAware(true);
					// keep external entities out of the parsed property content
					dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
					dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
					db = dbf.newDocumentBuilder();
					for (int j=0,size=hObjs[i].hSigPropss.length; j<size; j++) {
						Element elemSigProps = doc.createElementNS(CG_NAMESPACE_XMLSIG, "ds:SignatureProperties");
						elemObj.appendChild(elemSigProps);
						
						// A SignatureProperties whose handle holds no properties is still written,
						// as an empty element.
						if (hObjs[i].hSigPropss[j].hSigProps != null && hObjs[i].hSigPropss[j].hSigProps.length != 0) {
							CGSignaturePropHandle[] hSigProps = hObjs[i].hSigPropss[j].hSigProps;
							for (int k=0,size2=hSigProps.length; k<size2; k++) {
								CGSignaturePropHandle hSigProp = hSigProps[k];
								
								Element elemSigProp = doc.createElementNS(CG_NAMESPACE_XMLSIG, "ds:SignatureProperty");
								elemSigProps.appendChild(elemSigProp);
								if (hSigProp.strTarget != null) {
									elemSigProp.setAttribute("Target", hSigProp.strTarget);
								}
								if (hSigProp.strId != null) {
									elemSigProp.setAttribute("Id", hSigProp.strId);
								}
								// strContext is parsed as a complete UTF-8 XML document, so it
								// needs exactly one root element; every top-level node of that
								// document, comments and processing instructions included, is
								// imported under the property.
								if (!hSigProp.bPlainTextOnly && db != null) {
									InputSource isSigProp = new InputSource(new ByteArrayInputStream(hSigProp.strContext.getBytes("UTF-8")));
									isSigProp.setEncoding("UTF-8");
									Document doc2 = db.parse(isSigProp);
									NodeList nl = doc2.getChildNodes();
									for (int m=0; m<nl.getLength(); m++) {
										elemSigProp.appendChild(doc.importNode(nl.item(m), true));
									}
								} else {
									Text txtSigProp = doc.createTextNode(hSigProp.strContext);
									elemSigProp.appendChild(txtSigProp);
								}
							}
						}
					}
				}
				
				
				// Unlike SignatureProperty content, only the root element of parsed object content
				// is imported, so top-level comments or processing instructions in
				// strObjectContext are dropped.
				if (hObjs[i].strObjectContext != null) {
					Node nodeInObject;
					if (hObjs[i].bPlainTextOnly) {
						nodeInObject = doc.createTextNode(hObjs[i].strObjectContext);
					} else {
						
						byte[] baObjectContext;
						try {
							baObjectContext = hObjs[i].strObjectContext.getBytes("UTF-8");
						} catch (UnsupportedEncodingException e) {
							cat.warn("It shouldn't happen");
							baObjectContext = hObjs[i].strObjectContext.getBytes();
						}
						// An empty strObjectContext parses to a document without a root element,
						// so it cannot be imported in XML mode; text mode accepts it.
						Document docImport = createDocument(baObjectContext);
						
						nodeInObject = doc.importNode(docImport.getDocumentElement(), true);
					}
					elemObj.appendChild(nodeInObject);
				}
				elemSig.appendChild(elemObj);
			}
		}

		return elemSig;
	}

	/**
	 * Writes Id when set, then CanonicalizationMethod, SignatureMethod and one Reference per
	 * non-null handle, the child order the XML-DSig schema requires; the Algorithm values are the
	 * strings CGXML_NewSignature or the parser stored.
	 */
	private Element buildSignedInfo(Document doc, CGSignedInfoHandle hSignedInfo)
		throws SAXException, ParserConfigurationException, IOException
	{	
		CGReferenceHandle[] hRefs=hSignedInfo.hRefs;
		
		Element elemSignedInfo=doc.createElementNS(CG_NAMESPACE_XMLSIG, "ds:SignedInfo");
		
		if (hSignedInfo.strId != null) {
			elemSignedInfo.setAttribute("Id", hSignedInfo.strId);
		}
		
		Element elemC14NAlg=doc.createElementNS(CG_NAMESPACE_XMLSIG, "ds:CanonicalizationMethod");
		elemC14NAlg.setAttribute("Algorithm", hSignedInfo.strC14NMethod);
		elemSignedInfo.appendChild(elemC14NAlg);
		
		Element elemSigAlg=doc.createElementNS(CG_NAMESPACE_XMLSIG, "ds:SignatureMethod");
		elemSigAlg.setAttribute("Algorithm", hSignedInfo.strSignatureMethod);
		elemSignedInfo.appendChild(elemSigAlg);
		for (int i = 0; i < hRefs.length; i++) {
			if (hRefs[i] != null) {
				elemSignedInfo.appendChild(buildReference(doc,hRefs[i]));
			}
		}
		
		return elemSignedInfo;
	}



	/**
	 * internal Routine: Build Reference that is in ReferenceHandle data by
	 * Current operation Document to DOM element
	 */
	private Element buildReference(Document doc, CGReferenceHandle hRef)
			throws IOException, ParserConfigurationException, SAXException {
		// Builds ds:Reference with optional Id, URI and Type, an optional ds:Transforms,
		// ds:DigestMethod and ds:DigestValue, which stays empty unless the handle already has a
		// value. The created elements are recorded on the handles (elemCachedRef,
		// elemCachedTransforms, each transform's elemCachedTransform), replacing anything cached
		// before, so later digesting reads this tree.
		Element elemRef = doc.createElementNS(CG_NAMESPACE_XMLSIG, "ds:Reference");

		// -- Set ID , URI, TYPE
		if (hRef.strId != null)
			elemRef.setAttribute("Id", hRef.strId);
		if (hRef.strRefUri != null)
			elemRef.setAttribute("URI", hRef.strRefUri);
		if (hRef.strRefType != null)
			elemRef.setAttribute("Type", hRef.strRefType);

		hRef.elemCachedRef = elemRef;

		// -- appending Transforms and Transform
		if (hRef.transforms != null) {

			Element elemTransforms = doc.createElementNS(CG_NAMESPACE_XMLSIG, "ds:Transforms");
			elemRef.appendChild(elemTransforms);
			hRef.elemCachedTransforms = elemTransforms;

			// Null transform entries are skipped, so an array of only nulls still yields an empty
			// ds:Transforms element.
			for (int j = 0; j < hRef.transforms.length; j++) {
				if (hRef.transforms[j] == null)
					continue;

				CGTransformHandle hTran = hRef.transforms[j];
				Element elemTransform = doc.createElementNS(CG_NAMESPACE_XMLSIG, "ds:Transform");

				// -- Set Algorithm ID
				elemTransform.setAttribute("Algorithm", hTran.strTransform);

				elemTransforms.appendChild(elemTransform);

				// XPath context must be well-formed XML. A root whose node name is exactly "XPath"
				// is rebuilt as ds:XPath with its children moved and attributes copied, e.g.
				// "<XPath>expr</XPath>"; any other root, such as a prefixed "ds:XPath", is
				// imported unchanged.
				if ((hTran.strTransformContext != null)
						&& (hTran.strTransform.equals(strCG_XMLSIG_TRANSFORM_XPATH))) {
					byte[] baTransformContext;
					try {
						baTransformContext = hTran.strTransformContext.getBytes("UTF-8");
					} catch (UnsupportedEncodingException e) {
						cat.warn("It shouldn't happen");
						baTransformContext = hTran.strTransformContext.getBytes();
					}
					Document xpathdoc = createDocument(baTransformContext);
					Node importedNode = doc.importNode(xpathdoc.getDocumentElement(), true);
					Element elemXPath;
					if (importedNode.getNodeName().equals("XPath")) {
						elemXPath = doc.createElementNS(CG_NAMESPACE_XMLSIG, "ds:XPath");
						NodeList nl = importedNode.getChildNodes();
						// appendChild moves the node out of the live list, so item(0) is always the next one
						while (nl.getLength() > 0) {
							elemXPath.appendChild(nl.item(0));
						}
						NamedNodeMap nnm = importedNode.getAttributes();
						for (int m = 0; m < nnm.getLength(); m++) {
							// Attributes, namespace declarations included, are copied by qualified
							// name with setAttribute, not setAttributeNS.
							elemXPath.setAttribute(nnm.item(m).getNodeName(), nnm.item(m).getNodeValue());
						}
					} else {
						elemXPath = (Element) importedNode;
					}

					// -- appending XPath to cached Transform
					elemTransform.appendChild(elemXPath);
				} else if ((hTran.strTransformContext != null)
						&& (hTran.strTransform.equals(strCG_XMLSIG_TRANSFORM_XSLT))) {
					// The stylesheet parser rejects any DOCTYPE, a stricter setting than
					// createDocument, and only the stylesheet's root element is imported into the
					// Transform.
					try {
						DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
						dbf.setNamespaceAware(true);
						// no DOCTYPE, so no external entities are resolved
						dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
						DocumentBuilder db = dbf.newDocumentBuilder();
						InputSource isXSLT = new InputSource(new ByteArrayInputStream(hTran.strTransformContext.getBytes("UTF-8")));
						isXSLT.setEncoding("UTF-8");
						Document xsltdoc = db.parse(isXSLT);
						Node importedElement = doc.importNode(xsltdoc.getDocumentElement(), true);
						elemTransform.appendChild(importedElement);
					} catch (ParserConfigurationException e) {
						e.printStackTrace();
						throw e;
					} catch (IOException e) {
						e.printStackTrace();
						throw e;
					} catch (SAXException e) {
						e.printStackTrace();
						throw e;
					}
				}

				// Cached for every transform, including those without context, so each handle
				// points at its own Transform element.
				hRef.transforms[j].elemCachedTransform = elemTransform;
			}

		}

		// -- DigestMethod & DigestValue
		Element elemDigestAlg = doc.createElementNS(CG_NAMESPACE_XMLSIG, "ds:DigestMethod");
		elemDigestAlg.setAttribute("Algorithm", hRef.strDigestAlg);
		elemRef.appendChild(elemDigestAlg);
		Element elemDigestValue = doc.createElementNS(CG_NAMESPACE_XMLSIG, "ds:DigestValue");
		// A value already on the handle is written now, which is how the flag-controlled template
		// paths and CGXML_DetachSIGSign get DigestValues without digesting.
		if (hRef.strDigestValue != null && hRef.strDigestValue.length() != 0) {
			Text txtValue = doc.createTextNode(hRef.strDigestValue);
			elemDigestValue.appendChild(txtValue);
		}
		elemRef.appendChild(elemDigestValue);
		return elemRef;
	}

	/**
	 * internal Routine: Get target value from Specified parent element
	 * 
	 * @param elemParent
	 * @param strTargetElement
	 * @return Value String
	 */
	private String getTextFromElementInParent(Element elemParent, String strTargetElement) {
		// Takes the first descendant with the local name in any namespace and returns null when it
		// is missing or has no children. Only the first child is read and it must be a Text node
		// (CDATA included), so text split by a comment stops at the comment.
		Element elem = (Element) elemParent.getElementsByTagNameNS("*", strTargetElement).item(0);
		if (elem == null || elem.getFirstChild() == null)
			return null;
		return ((Text) elem.getFirstChild()).getData();
	}

	/**
	 * Rebuilds a handle from a Reference element: each Transform's Algorithm is mapped to a code
	 * and passed through CGXML_NewTransform, attributes and digest data go through
	 * CGXML_NewReference, and the original DOM elements are reattached so digesting runs on the
	 * parsed tree. Unknown transform, Type or digest URIs set iErrorCode and throw
	 * IllegalArgumentException.
	 */
	private CGReferenceHandle parseReference(Document doc, Element elemRef) {
		Element elemTransforms = null;
		NodeList nlTransform = elemRef.getElementsByTagNameNS("*", "Transform");
		CGTransformHandle[] hTrans;

		if (nlTransform.getLength() == 0)
			hTrans = null;
		else {
			hTrans = new CGTransformHandle[nlTransform.getLength()];
			// Only the first Transforms descendant is cached; calculateDigest runs the transforms
			// from this element, not from the handle array.
			elemTransforms = (Element) elemRef.getElementsByTagNameNS("*", "Transforms").item(0);
		}
		for (int j = 0; j < nlTransform.getLength(); j++) {
			Element elemTransform = (Element) nlTransform.item(j);

			String strTransformAlg = elemTransform.getAttribute("Algorithm");
			int iTransform;
			String strTransformContext;

			if (strTransformAlg.equals(strCG_XMLSIG_TRANSFORM_ENVELOPED)) {
				iTransform = CGXML_ALGORITHM_TRANSFORM_ENVELOPED;
				strTransformContext = null;
			} else if (strTransformAlg.equals(strCG_XMLSIG_TRANSFORM_C14N)) {
				iTransform = CGXML_ALGORITHM_TRANSFORM_C14N_OMITCOMMENT;
				strTransformContext = null;
			} else if (strTransformAlg.equals(strCG_XMLSIG_TRANSFORM_BASE64)) {
				iTransform = CGXML_ALGORITHM_TRANSFORM_BASE64;
				strTransformContext = null;
			} else if (strTransformAlg.equals(strCG_XMLSIG_TRANSFORM_C14N_COMMENT)) {
				iTransform = CGXML_ALGORITHM_TRANSFORM_C14N_WITHCOMMENT;
				strTransformContext = null;
			} else if (strTransformAlg.equals(strCG_XMLSIG_TRANSFORM_EXCLC14N_OMIT_COMMENT)) {
				iTransform = CGXML_ALGORITHM_TRANSFORM_EXCLC14N_OMITCOMMENT;
				strTransformContext = null;
			} else if (strTransformAlg.equals(strCG_XMLSIG_TRANSFORM_EXCLC14N_WITH_COMMENT)) {
				iTransform = CGXML_ALGORITHM_TRANSFORM_EXCLC14N_WITHCOMMENT;
				strTransformContext = null;
			} else if (strTransformAlg.equals(strCG_XMLSIG_TRANSFORM_XPATH)) {
				iTransform = CGXML_ALGORITHM_TRANSFORM_XPATH;
				// An XPath transform needs an XPath descendant. Its Text children are joined: "a"
				// and "b" give "ab", and comments are skipped. An empty XPath element gives "".
				Element elemXPath = (Element) elemTransform.getElementsByTagNameNS("*", "XPath").item(0);
				NodeList nl = elemXPath.getChildNodes();
				strTransformContext = "";
				for (int mm = 0; mm < nl.getLength(); mm++)
					if (nl.item(mm) instanceof Text)
						strTransformContext += ((Text) nl.item(mm)).getData();
			} else if (strTransformAlg.equals(strCG_XMLSIG_TRANSFORM_XSLT)) {
				iTransform = CGXML_ALGORITHM_TRANSFORM_XSLT;
				// The stylesheet is not copied into the handle; it stays reachable only through
				// the cached Transform element.
				strTransformContext = null;
			} else {
				iErrorCode = CGXML_RTN_INVALID_ALGORITHM;
				throw new java.lang.IllegalArgumentException("Incorrect Transform Algorithm");
			}

			CGTransformHandle hTran = CGXML_NewTransform(iTransform, strTransformContext);
			hTrans[j] = hTran;

			// Points the fresh handle back at the parsed element, replacing whatever
			// CGXML_NewTransform left there.
			hTran.elemCachedTransform = elemTransform;
		}
		{
			String strId = elemRef.getAttribute("Id");
			String strRefUri = elemRef.getAttribute("URI");
			String strRefType = elemRef.getAttribute("Type");
			int iType;

			// getAttribute gives "" for a missing Type, which maps to the plain reference type.
			if (strRefType.equals(""))
				iType = 0;
			else if (strRefType.equals(CG_XMLSIG_REFTYPE_MANIFEST))
				iType = 1;
			else if (strRefType.equals(CG_XMLSIG_REFTYPE_OBJECT))
				iType = 2;
			else if (strRefType.equals(CG_XMLSIG_REFTYPE_SIGNATURE_PROPERTIES))
				iType = 3;
			else {
				iErrorCode = CGXML_RTN_INVALID_ALGORITHM;
				throw new java.lang.IllegalArgumentException("Incorrect Reference Type");
			}

			// -- DigestValue Parsing
			String strDigestValue = null;
			{
				// DigestValue's first child must be Text; an empty element leaves strDigestValue
				// null, which the signing loops treat as a digest still to compute.
				Node nodeDigestValue = elemRef.getElementsByTagNameNS("*", "DigestValue").item(0);
				if (nodeDigestValue != null) {
					Text txtDigestValue = (Text) nodeDigestValue.getFirstChild();
					if (txtDigestValue != null)
						strDigestValue = txtDigestValue.getData();
				}
			}

			// DigestMethod is required, and its Algorithm must be one of the four mapped digest
			// URIs.
			Element elemDigestMethod = (Element) elemRef.getElementsByTagNameNS("*", "DigestMethod").item(0);

			// Digest Algorithm Parsing
			String strDigestAlg = elemDigestMethod.getAttribute("Algorithm");
			int iDigestMethod;
			if (strDigestAlg.equals(strCG_XMLSIG_DIGEST_SHA1))
				iDigestMethod = CGXML_METHOD_DIGEST_SHA;
			else if (strDigestAlg.equals(strCG_XMLSIG_DIGEST_SHA256))
				iDigestMethod = CGXML_METHOD_DIGEST_SHA256;
			else if (strDigestAlg.equals(strCG_XMLSIG_DIGEST_SHA384))
				iDigestMethod = CGXML_METHOD_DIGEST_SHA384;
			else if (strDigestAlg.equals(strCG_XMLSIG_DIGEST_SHA512))
				iDigestMethod = CGXML_METHOD_DIGEST_SHA512;
			else {
				iErrorCode = CGXML_RTN_INVALID_DIGEST_ALG;
				throw new java.lang.IllegalArgumentException("Incorrect Digest Algorithm");
			}

			// Building a reference
			CGReferenceHandle hRef = CGXML_NewReference(strId, iType, strRefUri, iDigestMethod, hTrans);
			hRef.strDigestValue = strDigestValue;
			hRef.strDigestAlg = strDigestAlg;

			hRef.elemCachedRef = elemRef;
			if (elemTransforms != null) {
				hRef.elemCachedTransforms = elemTransforms;
			}
			return hRef;
		}
	}

	/**
	 * count signature in specified XML document
	 * 
	 * @param isXML :
	 *            XML Document Object
	 * @return : # of Signatures(if successful), -1 for otherwise.
	 */

	public int CGXML_CountSignature(InputStream isXML) {

		// Counts Signature elements in any namespace across the whole document, nested ones
		// included; an empty stream gives 0 and a parse error gives -1.
		org.w3c.dom.Document doc;

		try {
			doc = createDocument(isXML);
		} catch (javax.xml.parsers.ParserConfigurationException e) {
			strErrorMessage = "Parser Error: " + e.getMessage();
			iErrorCode = CGXML_RTN_PARSER_ERROR;
			cat.fatal("[" + iErrorCode + "]" + strErrorMessage, e);
			return -1;
		} catch (org.xml.sax.SAXException e) {
			strErrorMessage = "XML Format Error: " + e.getMessage();
			iErrorCode = CGXML_RTN_PARSER_ERROR;
			cat.fatal("[" + iErrorCode + "]" + strErrorMessage, e);
			return -1;
		} catch (IOException e) {
			strErrorMessage = "Input XML Error: " + e.getMessage();
			iErrorCode = CGXML_RTN_PARSER_ERROR;
			cat.fatal("[" + iErrorCode + "]" + strErrorMessage, e);
			return -1;
		}

		org.w3c.dom.Element elemSig = null;
		NodeList nlSigs = doc.getElementsByTagNameNS("*", "Signature");

		return nlSigs.getLength();
	}

	/**
	 * parse the signature at the given position in specified XML document
	 * 
	 * @param isXML :
	 *            XML Document Object
	 * @param iPart :
	 *            zero-based index of the signature
	 * @return : Signature Object(If successful, null for otherwise
	 */
	public CGSignatureHandle CGXML_ParseSignatureByPart(InputStream isXML, int iPart) {
		// Parses the Signature at a zero-based position in document order, e.g. iPart 1 in a
		// document with two Signatures selects the second; out-of-range positions give
		// CGXML_RTN_NO_SIGNATURE.
		org.w3c.dom.Document doc;

		try {
			doc = createDocument(isXML);

		} catch (javax.xml.parsers.ParserConfigurationException e) {
			strErrorMessage = "Parser Error: " + e.getMessage();
			iErrorCode = CGXML_RTN_PARSER_ERROR;
			cat.fatal("[" + iErrorCode + "]" + strErrorMessage, e);
			return null;
		} catch (org.xml.sax.SAXException e) {
			strErrorMessage = "XML Format Error: " + e.getMessage();
			iErrorCode = CGXML_RTN_PARSER_ERROR;
			cat.fatal("[" + iErrorCode + "]" + strErrorMessage, e);
			return null;
		} catch (IOException e) {
			strErrorMessage = "Input XML Error: " + e.getMessage();
			iErrorCode = CGXML_RTN_PARSER_ERROR;
			cat.fatal("[" + iErrorCode + "]" + strErrorMessage, e);
			return null;
		} catch (IllegalArgumentException e) {
			// iErrorCode keeps whatever value it already had; only the message is replaced.
			strErrorMessage = e.getMessage();
			cat.fatal("[" + iErrorCode + "]" + strErrorMessage, e);
			return null;
		}

		org.w3c.dom.Element elemSig = null;
		NodeList nlSigs = doc.getElementsByTagNameNS("*", "Signature");

		if (nlSigs.getLength() == 0) {
			iErrorCode = CGXML_RTN_NO_SIGNATURE;
			strErrorMessage = "No Signature Found";
			return null;
		}

		if (!(iPart >= 0 && iPart < nlSigs.getLength())) {
			iErrorCode = CGXML_RTN_NO_SIGNATURE;
			strErrorMessage = "# of Part is invalid.";
			return null;
		}
		try {
			elemSig = (Element) nlSigs.item(iPart);
			return internalParseSignature(elemSig);
		} catch (IllegalArgumentException e) {
			strErrorMessage = e.getMessage();
			cat.fatal("[" + iErrorCode + "]" + strErrorMessage, e);
			return null;
		}
	}

	/**
	 * This function parse signature structure in input XML. Multiple signature
	 * can be parsed with this function. If something goes wrong, null is
	 * returned and the error code and message are set.
	 * 
	 * @param isXML
	 *            Input stream for the signature
	 * 
	 * @return Array of parsed CGSignatureHandle, null for otherwise.
	 */
	public CGSignatureHandle[] CGXML_ParseAllSignature(InputStream isXML) {
		// Parses every Signature in document order into an array of the same length; any failure
		// returns null for the whole call, and a parser error overwrites iErrorCode with
		// CGXML_RTN_INVALID_ALGORITHM even when the parser set a more specific code.
		org.w3c.dom.Document doc;

		try {
			doc = createDocument(isXML);
		} catch (javax.xml.parsers.ParserConfigurationException e) {
			strErrorMessage = "Parser Error: " + e.getMessage();
			iErrorCode = CGXML_RTN_PARSER_ERROR;
			cat.fatal("[" + iErrorCode + "]" + strErrorMessage, e);
			return null;
		} catch (org.xml.sax.SAXException e) {
			strErrorMessage = "XML Format Error: " + e.getMessage();
			iErrorCode = CGXML_RTN_PARSER_ERROR;
			cat.fatal("[" + iErrorCode + "]" + strErrorMessage, e);
			return null;
		} catch (IOException e) {
			strErrorMessage = "Input XML Error: " + e.getMessage();
			iErrorCode = CGXML_RTN_PARSER_ERROR;
			cat.fatal("[" + iErrorCode + "]" + strErrorMessage, e);
			return null;
		} catch (IllegalArgumentException e) {
			iErrorCode = CGXML_RTN_INVALID_ALGORITHM;
			strErrorMessage = e.getMessage();
			cat.fatal("[" + iErrorCode + "]" + strErrorMessage, e);
			return null;
		}

		Element elemSig = null;
		NodeList nlSigs = doc.getElementsByTagNameNS("*", "Signature");

		if (nlSigs.getLength() == 0) {
			iErrorCode = CGXML_RTN_NO_SIGNATURE;
			strErrorMessage = "No Signature Found";
			return null;
		}

		CGSignatureHandle hSigs[] = new CGSignatureHandle[nlSigs.getLength()];

		for (int m = 0; m < nlSigs.getLength(); m++) {
			try {
				elemSig = (Element) nlSigs.item(m);
				hSigs[m] = internalParseSignature(elemSig);

			} catch (IllegalArgumentException e) {
				iErrorCode = CGXML_RTN_INVALID_ALGORITHM;
				strErrorMessage = e.getMessage();
				cat.fatal("[" + iErrorCode + "]" + strErrorMessage, e);
				return null;
			}
		}
		return hSigs;
	}

	/**
	 * parse signature
	 * 
	 * @param isXML :
	 *            XML Document Object
	 * @param strId :
	 *            ID of the signature to parse (optional)
	 * @return : Signature Object(If successful, null for otherwise
	 */
	public CGSignatureHandle CGXML_ParseSignatureById(InputStream isXML, String strId) {
		// With strId null, the first Signature that has neither Id nor id is chosen; otherwise Id
		// is compared first and id is used only when Id is missing or empty, so Id="" id="s1"
		// matches "s1".
		org.w3c.dom.Document doc;

		try {
			doc = createDocument(isXML);

		} catch (javax.xml.parsers.ParserConfigurationException e) {
			strErrorMessage = "Parser Error: " + e.getMessage();
			iErrorCode = CGXML_RTN_PARSER_ERROR;
			cat.fatal("[" + iErrorCode + "]" + strErrorMessage, e);
			return null;
		} catch (org.xml.sax.SAXException e) {
			strErrorMessage = "XML Format Error: " + e.getMessage();
			iErrorCode = CGXML_RTN_PARSER_ERROR;
			cat.fatal("[" + iErrorCode + "]" + strErrorMessage, e);
			return null;
		} catch (IOException e) {
			strErrorMessage = "Input XML Error: " + e.getMessage();
			iErrorCode = CGXML_RTN_PARSER_ERROR;
			cat.fatal("[" + iErrorCode + "]" + strErrorMessage, e);
			return null;
		} catch (IllegalArgumentException e) {
			strErrorMessage = e.getMessage();
			cat.fatal("[" + iErrorCode + "]" + strErrorMessage, e);
			return null;
		}

		org.w3c.dom.Element elemSig = null;
		NodeList nlSigs = doc.getElementsByTagNameNS("*", "Signature");

		if (nlSigs.getLength() == 0) {
			iErrorCode = CGXML_RTN_NO_SIGNATURE;
			strErrorMessage = "No Signature Found";
			return null;
		}
		int m = 0;
		for (m = 0; m < nlSigs.getLength(); m++) {
			elemSig = (Element) nlSigs.item(m);

			Attr attrRealId = elemSig.getAttributeNode("Id");

			if (attrRealId == null)
				attrRealId = elemSig.getAttributeNode("id");

			if (attrRealId == null && strId == null)
				break;

			String strRealId = elemSig.getAttribute("Id");
			// getAttribute returns "" for a missing attribute
			if (strRealId == null || strRealId.length() == 0)
				strRealId = elemSig.getAttribute("id");

			if (strId != null && strId.equals(strRealId))
				break;
		}
		// The loop ran to the end without a break, so no Signature matched.
		if (m == nlSigs.getLength()) {
			iErrorCode = CGXML_RTN_NO_SIGNATURE;
			strErrorMessage = "No signature with specified ID is found. ID:" + strId;
			return null;
		}
		try {
			return internalParseSignature(elemSig);
		} catch (IllegalArgumentException e) {
			strErrorMessage = e.getMessage();
			cat.fatal("[" + iErrorCode + "]" + strErrorMessage, e);
			return null;
		}
	}

	/**
	 * internal routine: Parse KeyInfo from Signature
	 * 
	 * @param elemKeyInfo
	 * @return CGKeyInfoHandle If Successful, else null
	 */
	public CGKeyInfoHandle internalParseKeyInfo(Element elemKeyInfo) {
		// Standalone KeyInfo parser. Unlike step 7 of internalParseSignature, it keeps every
		// X509Certificate text of each X509Data and leaves strCerts null when there is none, and
		// it always sets hX509s, possibly to an empty array.
		if (elemKeyInfo == null || !elemKeyInfo.getLocalName().equals("KeyInfo")) {
			iErrorCode = CGXML_RTN_INVALID_PARAM;
			strErrorMessage = "No KeyInfo Found";
			return null;
		}

		CGKeyInfoHandle hKeyInfo = new CGKeyInfoHandle();

		NodeList nlKeyName = elemKeyInfo.getElementsByTagNameNS("*", "KeyName");
		String strKeyNames[] = null;
		if (nlKeyName == null || nlKeyName.getLength() == 0)
			strKeyNames = null;
		else
			strKeyNames = new String[nlKeyName.getLength()];

		// An empty KeyName gives "".
		for (int i = 0; nlKeyName != null && i < nlKeyName.getLength(); i++)
			strKeyNames[i] = (nlKeyName.item(i).getFirstChild() == null) ? "" : ((Text) nlKeyName.item(i).getFirstChild()).getData();

		hKeyInfo.strKeyNames = strKeyNames;

		NodeList nlKeyValues = elemKeyInfo.getElementsByTagNameNS("*", "KeyValue");
		Vector vecKeyValues = new Vector();

		// Each KeyValue yields one handle, even one without RSAKeyValue, so hKeyValues has one
		// slot per KeyValue element.
		for (int i = 0; nlKeyValues.getLength() != 0 && i < nlKeyValues.getLength(); i++) {
			Element elemKeyValue = (Element) nlKeyValues.item(i);
			CGKeyValueHandle hKeyValue = new CGKeyValueHandle();

			// -- RSAKeyValue
			{
				NodeList nlRSAKeyValues = elemKeyValue.getElementsByTagNameNS("*", "RSAKeyValue");
				if (nlRSAKeyValues != null && nlRSAKeyValues.getLength() != 0) {
					int j;
					int size = nlRSAKeyValues.getLength();
					CGRSAKeyValueHandle hRSAKeyValues[] = new CGRSAKeyValueHandle[size];
					for (j = 0; j < size; j++) {
						Element elemRSAKeyValue = (Element) nlRSAKeyValues.item(j);
						if (elemRSAKeyValue == null)
							continue;

						CGRSAKeyValueHandle hRSAKeyValue = new CGRSAKeyValueHandle();
						hRSAKeyValue.strModulus = getTextFromElementInParent(elemRSAKeyValue, "Modulus");
						hRSAKeyValue.strExponent = getTextFromElementInParent(elemRSAKeyValue, "Exponent");

						hRSAKeyValues[j] = hRSAKeyValue;
					}

					hKeyValue.hRSAKeyValues = hRSAKeyValues;

				}
			}

			vecKeyValues.add(hKeyValue);
		}

		CGKeyValueHandle hKeyValues[] = null;
		if (vecKeyValues.size() != 0) {
			hKeyValues = new CGKeyValueHandle[vecKeyValues.size()];
			for (int n = 0; n < vecKeyValues.size(); n++)
				hKeyValues[n] = (CGKeyValueHandle) vecKeyValues.elementAt(n);
		}
		hKeyInfo.hKeyValues = hKeyValues;

		NodeList nlX509s = elemKeyInfo.getElementsByTagNameNS("*", "X509Data");
		Vector vecX509s = new Vector();

		for (int i = 0; nlX509s.getLength() != 0 && i < nlX509s.getLength(); i++) {
			CGX509DataHandle hX509 = new CGX509DataHandle();
			Element elemX509 = (Element) nlX509s.item(i);

			NodeList nlX509Certificate = elemX509.getElementsByTagNameNS("*", "X509Certificate");
			String strCerts[] = null;
			if (nlX509Certificate == null || nlX509Certificate.getLength() == 0)
				strCerts = null;
			else
				strCerts = new String[nlX509Certificate.getLength()];

			// Each certificate element must have a Text first child; the texts are kept in
			// document order.
			for (int h = 0; nlX509Certificate != null && h < nlX509Certificate.getLength(); h++)
				strCerts[h] = ((Text) nlX509Certificate.item(h).getFirstChild()).getData();

			hX509.strCerts = strCerts;

			// -- IssuerSerial
			Element elemIssuerSerial = (Element) elemX509.getElementsByTagNameNS("*", "X509IssuerSerial").item(0);
			if (elemIssuerSerial != null) {
				hX509.strIssuerName = getTextFromElementInParent(elemIssuerSerial, "X509IssuerName");
				hX509.strSerialNumber = getTextFromElementInParent(elemIssuerSerial, "X509SerialNumber");
			}

			// -- Other-ASN strings
			hX509.strSKI = getTextFromElementInParent(elemX509, "X509SKI");
			hX509.strSubjectName = getTextFromElementInParent(elemX509, "X509SubjectName");
			hX509.strCRL = getTextFromElementInParent(elemX509, "X509CRL");

			vecX509s.addElement(hX509);
		}

		CGX509DataHandle[] hX509s = new CGX509DataHandle[vecX509s.size()];
		for (int n = 0; n < vecX509s.size(); n++)
			hX509s[n] = (CGX509DataHandle) vecX509s.elementAt(n);

		hKeyInfo.hX509s = hX509s;

		return hKeyInfo;
	}


	/**
	 * Reads one Signature element into handles: SignatureValue text, SignedInfo with its
	 * algorithms and references, KeyInfo and Objects. The handle keeps elemSig and every reference
	 * keeps its element, so later digesting, canonicalization and template signing operate on this
	 * same tree. Unknown algorithms set iErrorCode and throw IllegalArgumentException, which the
	 * public parse methods turn into a null return.
	 */
	public CGSignatureHandle internalParseSignature(Element elemSig) {
		//----------------------------------------
		//1.Check Parse Element
		//----------------------------------------
		if (elemSig == null
			|| elemSig.getLocalName().equals("Signature") == false) {
			iErrorCode = CGXML_RTN_INVALID_PARAM;
			strErrorMessage = "No Signature Found";
			return null;
		}

		CGSignatureHandle hSig = new CGSignatureHandle();

		CGSignedInfoHandle hSignedInfo = new CGSignedInfoHandle();

		//Document
		Document doc = elemSig.getOwnerDocument();

		//----------------------------------------------
		//2.SignatureValue
		//----------------------------------------------
		Text txtSigVal =
			(Text) elemSig
				.getElementsByTagNameNS("*", "SignatureValue")
				.item(0)
				.getFirstChild();
		// A SignatureValue element must exist; an empty one leaves strSigValue null, as in a
		// template signed with the dummy flag.
		if (txtSigVal != null) {
			hSig.strSigValue = txtSigVal.getData();
		}

		//----------------------------------------------
		//3.SignedInfo
		//----------------------------------------------
		Element elemSignedInfo =
			(Element) elemSig.getElementsByTagNameNS("*", "SignedInfo").item(
				0);

		// getAttribute gives "" for a missing Id, and the same value goes to SignedInfo's strId,
		// so rebuilding this handle through buildSignedInfo writes the Signature's Id, or an empty
		// Id, onto SignedInfo.
		hSig.strId = elemSig.getAttribute("Id");
		hSignedInfo.strId = elemSig.getAttribute("Id");
		hSig.hSignedInfo = hSignedInfo;

		//----------------------------------------------
		//4.CanonicalizationMethod
		//----------------------------------------------
		Element elemC14N =
			(Element) elemSignedInfo
				.getElementsByTagNameNS("*", "CanonicalizationMethod")
				.item(0);
		// CanonicalizationMethod is required; the URI is kept as read and also mapped to a code.
		String strC14NMethod = elemC14N.getAttribute("Algorithm");
		hSignedInfo.strC14NMethod = strC14NMethod;
		if (strC14NMethod
			.equals(strCG_XMLSIG_TRANSFORM_C14N)) {
			hSignedInfo.iC14NMethod = CGXML_ALGORITHM_TRANSFORM_C14N_OMITCOMMENT;
		} else if (
			strC14NMethod.equals(
				strCG_XMLSIG_TRANSFORM_C14N_COMMENT)) {
			hSignedInfo.iC14NMethod =
				CGXML_ALGORITHM_TRANSFORM_C14N_WITHCOMMENT;
		} else if (
			strC14NMethod.equals(
				strCG_XMLSIG_TRANSFORM_EXCLC14N_OMIT_COMMENT)) {
			hSignedInfo.iC14NMethod =
				CGXML_ALGORITHM_TRANSFORM_EXCLC14N_OMITCOMMENT;
		} else if (
			strC14NMethod.equals(
				strCG_XMLSIG_TRANSFORM_EXCLC14N_WITH_COMMENT)) {
			hSignedInfo.iC14NMethod =
				CGXML_ALGORITHM_TRANSFORM_EXCLC14N_WITHCOMMENT;
		} else {
			iErrorCode =
				CGXML_RTN_INVALID_C14N_ALG;
			throw new IllegalArgumentException("Incorrect C14N Algorithm");
		}

		//----------------------------------------------
		//5.SignatureMethod
		//----------------------------------------------
		Element elemSigAlg =
			(Element) elemSignedInfo
				.getElementsByTagNameNS("*", "SignatureMethod")
				.item(0);
		String strSignatureMethod = elemSigAlg.getAttribute("Algorithm");
		hSignedInfo.strSignatureMethod = strSignatureMethod;
		// Either spelling of each RSA URI maps to the same code, while strSignatureMethod keeps
		// the spelling found.
		if (strSignatureMethod.equals(strCG_XMLSIG_ALGORITHM_DSA_SHA1)) {
			hSignedInfo.iSignatureMethod =
				CGXML_METHOD_SIGNATURE_DSASHA1;
		} else if (strSignatureMethod.equals(strCG_XMLSIG_ALGORITHM_HMAC_SHA1)) {
			hSignedInfo.iSignatureMethod =
				CGXML_METHOD_SIGNATURE_HMACSHA1;
		} else if (
			strSignatureMethod.equals(strCG_XMLSIG_ALGORITHM_RSA_SHA1)
				|| strSignatureMethod.equals(
					strCG_XMLSIG_ALGORITHM_RSASHA1)) {
			hSignedInfo.iSignatureMethod =
				CGXML_METHOD_SIGNATURE_RSASHA1;
		} else if (
			strSignatureMethod.equals(
				strCG_XMLSIG_ALGORITHM_RSA_SHA256)
				|| strSignatureMethod.equals(
					strCG_XMLSIG_ALGORITHM_RSASHA256)) {
			hSignedInfo.iSignatureMethod =
				CGXML_METHOD_SIGNATURE_RSASHA256;
		} else if (
			strSignatureMethod.equals(
				strCG_XMLSIG_ALGORITHM_RSA_SHA384)
				|| strSignatureMethod.equals(
					strCG_XMLSIG_ALGORITHM_RSASHA384)) {
			hSignedInfo.iSignatureMethod =
				CGXML_METHOD_SIGNATURE_RSASHA384;
		} else if (
			strSignatureMethod.equals(
				strCG_XMLSIG_ALGORITHM_RSA_SHA512)
				|| strSignatureMethod.equals(
					strCG_XMLSIG_ALGORITHM_RSASHA512)) {
			hSignedInfo.iSignatureMethod =
				CGXML_METHOD_SIGNATURE_RSASHA512;
		} else if (
			strSignatureMethod.equals(
				strCG_XMLSIG_ALGORITHM_RSA_SHA224)
				|| strSignatureMethod.equals(
					strCG_XMLSIG_ALGORITHM_RSASHA224)) {
			hSignedInfo.iSignatureMethod =
				CGXML_METHOD_SIGNATURE_RSASHA224;
		} else {
			//UnKnown Signature Method
			iErrorCode =
				CGXML_RTN_INVALID_SIGNATURE_ALG;
			throw new IllegalArgumentException(
				"Incorrect Signature Algorithm");
		}

		//----------------------------------------------
		//6.Reference
		//----------------------------------------------
		//Reference list
		NodeList nlRef = elemSignedInfo.getElementsByTagNameNS("*", "Reference");
		// Every Reference under SignedInfo, in document order, becomes one slot; parse failures
		// propagate as IllegalArgumentException.
		CGReferenceHandle[] hRefs = new CGReferenceHandle[nlRef.getLength()];
		for (int i = 0; i < nlRef.getLength(); i++) {
			Element elemRef = (Element) nlRef.item(i);
			hRefs[i] = parseReference(doc, elemRef);
		}
		hSignedInfo.hRefs = hRefs;
		//----------------------------------------------
		//7.KeyInfo
		//----------------------------------------------
		Element elemKeyInfo =
			(Element) elemSig.getElementsByTagNameNS("*", "KeyInfo").item(0);
		if (elemKeyInfo != null) {
			CGKeyInfoHandle hKeyInfo = new CGKeyInfoHandle();

			//KeyInfo->KeyName
			String[] strKeyNames;
			NodeList nlKeyName =
				elemKeyInfo.getElementsByTagNameNS("*", "KeyName");
			// strKeyNames stays null when there is no KeyName. Each KeyName's first child must be
			// a Text node; an empty KeyName gives "".
			if (nlKeyName.getLength() != 0) {
				strKeyNames = new String[nlKeyName.getLength()];
			} else {
				strKeyNames = null;
			}
			for (int i = 0; i < nlKeyName.getLength(); i++) {
				Node nodeKeyName = nlKeyName.item(i).getFirstChild();
				strKeyNames[i] = (nodeKeyName == null) ? "" : ((Text) nodeKeyName).getData();
			}
			hKeyInfo.strKeyNames = strKeyNames;

			//KeyInfo->KeyValue
			NodeList nlKeyValues =
				elemKeyInfo.getElementsByTagNameNS("*", "KeyValue");
			Vector vecKeyValues = new Vector();
			for (int i = 0; nlKeyValues.getLength() != 0
				&& i < nlKeyValues.getLength(); i++) {
				Element elemKeyValue = (Element) nlKeyValues.item(i);
				CGKeyValueHandle hKeyValue = new CGKeyValueHandle();
				//If it's RSA key
				NodeList nlRSAKeyValues =
					elemKeyValue.getElementsByTagNameNS("*", "RSAKeyValue");
				if (nlRSAKeyValues != null
					&& nlRSAKeyValues.getLength() != 0) {
					int size = nlRSAKeyValues.getLength();
					CGRSAKeyValueHandle[] hRSAKeyValues =
						new CGRSAKeyValueHandle[size];
					for (int x = 0; x < size; x++) {
						Element elemRSAKeyValue = (Element) nlRSAKeyValues.item(x);
						if (elemRSAKeyValue != null) {
							CGRSAKeyValueHandle hRSAKeyValue =
								new CGRSAKeyValueHandle();
							hRSAKeyValue.strModulus =
								getTextFromElementInParent(
									elemRSAKeyValue,
									"Modulus");
							hRSAKeyValue.strExponent =
								getTextFromElementInParent(
									elemRSAKeyValue,
									"Exponent");
							hRSAKeyValues[x] = hRSAKeyValue;
						}
					}
					hKeyValue.hRSAKeyValues = hRSAKeyValues;
				}
				vecKeyValues.add(hKeyValue);
			}
			CGKeyValueHandle[] hKeyValues = null;
			if (vecKeyValues.size() != 0) {
				hKeyValues = new CGKeyValueHandle[vecKeyValues.size()];
				for (int n = 0; n < vecKeyValues.size(); n++) {
					hKeyValues[n] = (CGKeyValueHandle) vecKeyValues.elementAt(n);
				}
			}
			hKeyInfo.hKeyValues = hKeyValues;

			//KeyInfo->X509Data
			NodeList nlX509s =
				elemKeyInfo.getElementsByTagNameNS("*", "X509Data");
			Vector vecX509s = new Vector();
			for (int i = 0; nlX509s.getLength() != 0
				&& i < nlX509s.getLength(); i++) {
				CGX509DataHandle hX509 = new CGX509DataHandle();
				Element elemX509 = (Element) nlX509s.item(i);
				//X509IssuerName
				//X509SerialNumber
				Element elemIssuerSerial =
					(Element) elemX509
						.getElementsByTagNameNS("*", "X509IssuerSerial")
						.item(0);
				if (elemIssuerSerial != null) {
					hX509.strIssuerName =
						getTextFromElementInParent(
							elemIssuerSerial,
							"X509IssuerName");
					hX509.strSerialNumber =
						getTextFromElementInParent(
							elemIssuerSerial,
							"X509SerialNumber");
				}
				//X509SKI
				hX509.strSKI = getTextFromElementInParent(elemX509, "X509SKI");
				//X509SubjectName
				hX509.strSubjectName =
					getTextFromElementInParent(elemX509, "X509SubjectName");
				//X509Certificate
				hX509.strCerts =
					new String[] {
						getTextFromElementInParent(
							elemX509,
							"X509Certificate" )};
				//X509CRL
				hX509.strCRL =
					getTextFromElementInParent( elemX509, "X509CRL");
				vecX509s.addElement(hX509);
			}
			//X509Data Array
			CGX509DataHandle[] hX509s =
				new CGX509DataHandle[vecX509s.size()];
			for (int n = 0; n < vecX509s.size(); n++) {
				hX509s[n] = (CGX509DataHandle) vecX509s.elementAt(n);
			}
			hKeyInfo.hX509s = hX509s;

			//Set KeyInfo to SignatureHandle
			hSig.hKeyInfo = hKeyInfo;
		}
		//-------------------------------
		//8.Object
		//-------------------------------
		NodeList nlObj = elemSig.getElementsByTagNameNS("*", "Object");
		CGObjectHandle[] hObjs;
		// Objects are searched in the whole Signature; hObjs stays null when there are none.
		if (nlObj.getLength() == 0) {
			hObjs = null;
		} else {
			hObjs = new CGObjectHandle[nlObj.getLength()];
		}
		for (int i = 0; i < nlObj.getLength(); i++) {
			//Create Object Handle
			hObjs[i] = new CGObjectHandle();

			//Get Element
			Element elemObj = (Element) nlObj.item(i);

			//SignatureProperties
			NodeList nlSigProps =
				elemObj.getElementsByTagNameNS("*", "SignatureProperties");
			// Only Id and Target of each SignatureProperty are captured; the property content is
			// not copied into the handle.
			if (nlSigProps != null && nlSigProps.getLength() != 0) {
				//get how many SignatureProperties
				int size = nlSigProps.getLength();
				CGSignaturePropsHandle[] hSigPropss =  new CGSignaturePropsHandle[size];
				//Loop for how many SignatureProperties
				for (int j = 0; j < size; j++) {

					//Get SignatureProperties Element
					Element elemSigProps = (Element) nlSigProps.item(j);

					//Get SignatureProperty
					NodeList nlSigProp =  elemSigProps.getElementsByTagNameNS("*", "SignatureProperty");
					// A SignatureProperties without SignatureProperty children leaves a null slot
					// in hSigPropss.
					if (nlSigProp != null && nlSigProp.getLength() != 0) {
						//get how many SignatureProperty
						int size2 = nlSigProp.getLength();
						CGSignaturePropHandle[] hSigProps = new CGSignaturePropHandle[size2];
						for (int k = 0; k < size2; k++) {
							//Get SignatureProperty Element
							Element elemSigProp = (Element) nlSigProp.item(k);

							//Create SignatureProperty Handle
							CGSignaturePropHandle hSigProp = new CGSignaturePropHandle();

							//Get Attribute
							hSigProp.strId = elemSigProp.getAttribute("Id");
							hSigProp.strTarget = elemSigProp.getAttribute("Target");

							//Get FirstChild
							elemSigProp.getFirstChild();

							//Set SignatureProperty Handle to SignatureProperties Array
							hSigProps[k] = hSigProp;
						}

						//Set SignatureProperty to SignatureProperties Handle
						hSigPropss[j] = new CGSignaturePropsHandle(hSigProps);
					}

					//Set SignatureProperties Handle To Object
					hObjs[i].hSigPropss = hSigPropss;
				}
			}

			//-----------------------------------------
			//Manifest->Reference
			//-----------------------------------------
			NodeList nlManifestRefs =
				elemObj.getElementsByTagNameNS("*", "Reference");

			// Every Reference under the Object is parsed, whether or not it sits inside a
			// Manifest, and becomes a Manifest reference of the handle.
			CGReferenceHandle[] hManifestRefs;
			if (nlManifestRefs.getLength() == 0) {
				hManifestRefs = null;
			} else {
				hManifestRefs = new CGReferenceHandle[nlManifestRefs.getLength()];
			}

			for (int j = 0; j < nlManifestRefs.getLength(); j++) {
				Element elemManifestRef = (Element) nlManifestRefs.item(j);
				hManifestRefs[j] = parseReference(doc, elemManifestRef);
			}

			//---------------------------------------
			//Set Reference Array to Object Handle
			//---------------------------------------
			hObjs[i].hManifestRefs = hManifestRefs;
		}

		//---------------------------------------
		//Set Object Array to SignatureHandle
		//---------------------------------------
		hSig.hObjs = hObjs;

		//---------------------------------------
		//Copy the original signature
		//---------------------------------------
		hSig.elemSig = elemSig;

		// The handle stays tied to the parsed Document, so methods that write DigestValue,
		// SignatureValue or KeyInfo change that tree.
		return hSig;
	}

	public String CGXML_SignaturegGetSignatureValue(CGSignatureHandle hSig) {
		return hSig.strSigValue;
	}

	public CGSignedInfoHandle CGXML_SignatureGetSignedInfo(CGSignatureHandle hSig) {
		return hSig.hSignedInfo;
	}

	/**
	 * Counts null slots too; the array always exists for handles from internalParseSignature.
	 */
	public int CGXML_SignedInfoGetRefs(CGSignedInfoHandle hSignedInfo) {
		return hSignedInfo.hRefs.length;
	}

	public CGReferenceHandle CGXML_SignedInfoGetRef( CGSignedInfoHandle hSignedInfo , int iRef) {
		return hSignedInfo.hRefs[iRef];
	}

	public int CGXML_ObjectGetManifestRefs(CGObjectHandle hObj) {
		return hObj.hManifestRefs.length;
	}

	public CGReferenceHandle CGXML_ObjectGetManifestRef(CGObjectHandle hObj, int i) {
		return hObj.hManifestRefs[i];
	}

	public String CGXML_ReferenceGetDigestValue(CGReferenceHandle hRef) {
		return hRef.strDigestValue;
	}

	/**
	 * Same URI resolution and transform steps as calculateDigest, but only the same-document
	 * fragment resolver is used and no digest is taken, so it returns the bytes a '#' reference
	 * would be hashed over, before any blank removal.
	 */
	public byte[] getSourceData(CGReferenceHandle hRef)
		throws
		CGXMLTransformException,
		CGXMLResolverException,
		CGXMLC14NException,
		CGXMLURINotExistException {
		try {
			String baseuri = "";
			Attr attrUri = hRef.elemCachedRef.getAttributeNode("URI");
			XMLSignatureInput xmlin = null;

			if (xmlin == null
				|| xmlin.getBytes() == null
				|| xmlin.getBytes().length == 0) {
				ResolverFragment resolvItself = new ResolverFragment();

				if (resolvItself.engineCanResolve(attrUri, baseuri) == true) {
					xmlin = resolvItself.engineResolve(attrUri, baseuri);
				}
			}

			if (xmlin == null) {
				String uri = (attrUri == null) ? "null" : attrUri.getValue();
				cat.warn(
					new StringBuffer()
						.append(
							"Reference URI points to null content, URI:")
						.append(uri)
						.toString());
				throw new CGXMLURINotExistException(
					new StringBuffer()
						.append("URI not exists.URI : ")
						.append(uri)
						.toString());
			}

			byte[] bc14nxmlin = null;
			int iLenc14nxmlin = 0;
			if ((hRef.elemCachedTransforms != null)
				&& (hRef.transforms != null)) {
				try {
					Transforms transforms =
						new Transforms(
							hRef.elemCachedTransforms,
							"memory://");
					xmlin = transforms.performTransforms(xmlin);
					bc14nxmlin = xmlin.getBytes();
					iLenc14nxmlin = bc14nxmlin.length;
					// Dumps the text only below 2,000,000 bytes: a 1,500,000-byte result is logged
					// in full, a 2,500,000-byte one only by its length.
					if (iLenc14nxmlin < 2000000) {
						cat.debug(
							new StringBuffer()
								.append("-----BEGIN TRANSFORM (UTF-8) -----\n")
								.append(
									new String(
										bc14nxmlin,
										"UTF-8"))
								.append(
									"\n-----END TRANSFORM (UTF-8) -----")
								.toString());
					} else {
						cat.debug(
							new StringBuffer()
								.append(
									"-----BEGIN TRANSFORM-----\nContent is too big to dump, Byte Length=")
								.append(bc14nxmlin.length)
								.append("\n-----END TRANSFORM-----")
								.toString());
					}
				} catch (CGXMLException e) {
					cat.fatal(
						new StringBuffer()
							.append("Do Transform Fail:")
							.append(e.getErrorCode())
							.append(", ")
							.append(e.getErrorMessage())
							.toString());
					e.printStackTrace();
					strErrorMessage =
						new StringBuffer()
							.append("Do Transform Fail:")
							.append(e.getErrorCode())
							.append(", ")
							.append(e.getErrorMessage())
							.toString();
					// A transform failure returns null with only strErrorMessage set; iErrorCode
					// keeps its previous value.
					return null;
				}
			}

			//If no Transform output
			if (bc14nxmlin == null || iLenc14nxmlin == 0) {
				//Init bc14nxmlin using data get form Resolver
				bc14nxmlin = xmlin.getBytes();
				iLenc14nxmlin = bc14nxmlin.length;
			}

			return bc14nxmlin;
		} catch (IOException e) {
			cat.fatal(null, e);
		}
		return null;
	}

	/**
	 * Drops text runs made only of spaces, tabs, CR and LF between tags while copying every tag,
	 * from '<' to the next '>', and every other run whole. For example "<a>\n  <b>x</b>\n</a>"
	 * becomes "<a><b>x</b></a>", while " x " between tags is kept with its spaces. A null input
	 * returns null.
	 */
	byte[] RemoveBlank(byte data[]) {
		if (data == null)
			return null;
		byte tmp[] = new byte[data.length];
		int i = 0, j = 0, k = 0;
		while (i < data.length) {
			if (data[i] == '<') {
				for (j = i + 1; j < data.length; j++) {
					if (data[j] == '>')
						break;
				}
				System.arraycopy(data, i, tmp, k, j - i + 1);
				k += (j - i + 1);
				i += (j - i + 1);
				continue;
			} else {
				boolean bHasText = false;
				for (j = i; j < data.length; j++) {
					if (data[j] == '<')
						break;
					if (data[j] != ' '
						&& data[j] != '\n'
						&& data[j] != '\t'
						&& data[j] != '\r')
						bHasText = true;
				}
				if (bHasText) {
					System.arraycopy(data, i, tmp, k, j - i);
					k += (j - i);
				}
				i = j;
				continue;
			}
		}
		// tmp was sized for the case where nothing is removed; only the k bytes written are copied
		// out.
		byte result[] = new byte[k];
		System.arraycopy(tmp, 0, result, 0, k);
		return result;
	}

	/**
	 * Resolves the Reference's URI attribute through the caller's resolvers in array order, falls
	 * back to same-document fragment resolution, runs the cached Transforms element over the
	 * input, optionally strips blank runs and digests the result with hCrypt.digest and the
	 * handle's digest code. elemCachedRef must already be set by buildReference or parseReference.
	 * Returns null after a transform or digest failure or an I/O error; an unresolvable URI
	 * throws.
	 */
	byte[] calculateDigest(
		CGReferenceHandle hRef,
		CGResolverHandle[] resolvers,
		CGXML_SecureCB hCrypt,
		boolean bRemoveBlank)
		throws
		CGXMLTransformException,
		CGXMLResolverException,
		CGXMLC14NException,
		CGXMLURINotExistException {
		try {
			String baseuri = "";
			Attr attrUri = hRef.elemCachedRef.getAttributeNode("URI");
			XMLSignatureInput xmlin = null;

			for (int r = 0; (resolvers != null)
				&& (r < resolvers.length); r++) {
				// A resolver that accepts the URI but returns empty content does not end the
				// search; the next resolver is tried, and if none yields bytes the fragment
				// resolver gets a chance.
				if (resolvers[r].resolver.engineCanResolve(attrUri, baseuri)
					== true) {
					xmlin =
						resolvers[r].resolver.engineResolve(attrUri, baseuri);
					if (xmlin == null
						|| xmlin.getBytes() == null
						|| xmlin.getBytes().length == 0)
						continue;
					else
						break;
				}
			}

			if (xmlin == null
				|| xmlin.getBytes() == null
				|| xmlin.getBytes().length == 0) {
				ResolverFragment resolvItself = new ResolverFragment();

				if (resolvItself.engineCanResolve(attrUri, baseuri) == true) {
					xmlin = resolvItself.engineResolve(attrUri, baseuri);
				}
			}

			if (xmlin == null) {
				// The warning and exception text show "null" when the Reference has no URI
				// attribute.
				String uri = (attrUri == null) ? "null" : attrUri.getValue();
				cat.warn(
					new StringBuffer()
						.append(
							"Reference URI points to null content, URI:")
						.append(uri)
						.toString());
				throw new CGXMLURINotExistException(
					new StringBuffer()
						.append("URI not exists.URI : ")
						.append(uri)
						.toString());
			}

			byte[] bc14nxmlin = null;
			int iLenc14nxmlin = 0;
			if ((hRef.elemCachedTransforms != null)
				&& (hRef.transforms != null)) {
				try {
					// Transforms are rebuilt from the cached DOM element with a fixed base URI
					// string, so the transform objects on the handle are not the ones that run
					// here.
					Transforms transforms =
						new Transforms(
							hRef.elemCachedTransforms,
							"memory://");
					xmlin = transforms.performTransforms(xmlin);
					bc14nxmlin = xmlin.getBytes();
					iLenc14nxmlin = bc14nxmlin.length;
					if (iLenc14nxmlin < 2000000) {
						cat.debug(
							new StringBuffer()
								.append("-----BEGIN TRANSFORM (UTF-8) -----\n")
								.append(
									new String(
										bc14nxmlin,
										"UTF-8"))
								.append(
									"\n-----END TRANSFORM (UTF-8) -----")
								.toString());
					} else {
						cat.debug(
							new StringBuffer()
								.append(
									"-----BEGIN TRANSFORM-----\nContent is too big to dump, Byte Length=")
								.append(bc14nxmlin.length)
								.append("\n-----END TRANSFORM-----")
								.toString());
					}
				} catch (CGXMLException e) {
					cat.fatal(
						new StringBuffer()
							.append("Do Transform Fail:")
							.append(e.getErrorCode())
							.append(", ")
							.append(e.getErrorMessage())
							.toString());
					e.printStackTrace();
					strErrorMessage =
						new StringBuffer()
							.append("Do Transform Fail:")
							.append(e.getErrorCode())
							.append(", ")
							.append(e.getErrorMessage())
							.toString();
					return null;
				}
			}

			//If no Transform output
			if (bc14nxmlin == null || iLenc14nxmlin == 0) {
				//Init bc14nxmlin using data get form Resolver
				bc14nxmlin = xmlin.getBytes();
				iLenc14nxmlin = bc14nxmlin.length;
			}

			// Blank removal applies to the final bytes after transforms, so the digest covers the
			// stripped form; the log size check below still uses the unstripped length.
			if (bRemoveBlank) {
				bc14nxmlin = RemoveBlank(bc14nxmlin);
			}

			if (iLenc14nxmlin < 2000000) {
				cat.debug(
					new StringBuffer()
						.append("-----BEGIN REFERENCE-----\n")
						.append(new String(bc14nxmlin, "UTF-8"))
						.append("\n-----END REFERENCE-----")
						.toString());
			} else {
				cat.debug(
					new StringBuffer()
						.append(
							"-----BEGIN REFERENCE-----\nContent is too big to dump, Byte Length=")
						.append(bc14nxmlin.length)
						.append("\n-----END REFERENCE-----")
						.toString());
			}

			// The callback receives the handle's digest code and the bytes and returns the raw
			// digest, or null with its own code and message, which are copied here.
			byte[] bDigest = hCrypt.digest(hRef.iDigestMethod, bc14nxmlin);
			if (bDigest == null) {
				iErrorCode = hCrypt.getErrorCode();
				strErrorMessage = hCrypt.getErrorMessage();
				return null;
			}
			return bDigest;
		} catch (IOException e) {
			cat.fatal(null, e);
		}

		return null;
	}
	
	/**
	 * <p>Get the encoding from the XML declaration.</p>
	 * <p>E.g., if the XML content is like, <xmp>&lt;?xml version="1.0" encoding="utf-8" ?>&lt;LRTS> ... </LRTS></xmp>
	 *		       ---------------------            ---------|---------------------------|---------------------
	 *         then the declaration is           encoding  equal sign  encoding value
	 * Note, single quote and double quote are recognized by the function.
	 * @param strXML the XML content
	 * @return the XML encoding (the default encoding is reported if the XML declaration is missed or not found).
	 */
	public String getEncoding(String strXML)
	{
		// Scans processing instructions from the start of the string until one whose target is xml
		// followed by whitespace, then reads the value after encoding= inside double or single
		// quotes. UTF-8 is returned when the string is null, no such declaration exists, encoding
		// is absent or the quote is unterminated. For example <?xml version="1.0"
		// encoding='ISO-8859-1'?> gives ISO-8859-1.
		int iStart = 0;
		int iIndex = 0;
		int iEndTagIndex = 0;
		int iEncodingIndex;
		int iEncodingEndIndex = 0;
		String encoding = "UTF-8";
		if(strXML == null)
			return encoding;
		String pi;
		while(true)
		{
			iIndex = strXML.indexOf("<?", iStart);
			if(iIndex < 0)
				return encoding;
			iEndTagIndex = strXML.indexOf("?>", iIndex);
			if(iEndTagIndex < 0)
				return encoding;
			pi = strXML.substring(iIndex+2, iEndTagIndex);
			iStart = iEndTagIndex+2;
			// A target such as xml-stylesheet starts with xml but is followed by '-', so it is
			// skipped and scanning resumes after its closing ?>.
			if(pi.trim().startsWith("xml") && Character.isWhitespace(pi.charAt(pi.indexOf("xml")+3)))
			{
				iEncodingIndex = pi.indexOf("encoding");
				if(iEncodingIndex < 0)
					return encoding;
				// Skips whitespace between encoding and '='; any other character there ends the
				// search with the default.
				for(iEncodingIndex = iEncodingIndex+8; Character.isWhitespace(pi.charAt(iEncodingIndex)); iEncodingIndex++);
				if(pi.charAt(iEncodingIndex) != '=')
					return encoding;
				for(iEncodingIndex++; Character.isWhitespace(pi.charAt(iEncodingIndex)); iEncodingIndex++);

				if(pi.charAt(iEncodingIndex) == '"')
				{
					iEncodingEndIndex = pi.indexOf('"', iEncodingIndex+1);
					if(iEncodingEndIndex < 0)
						return encoding;
					encoding = pi.substring(iEncodingIndex+1, iEncodingEndIndex);
					return encoding;
				}
				else if(pi.charAt(iEncodingIndex) == '\'')
				{
					iEncodingEndIndex = pi.indexOf('\'', iEncodingIndex+1);
					if(iEncodingEndIndex < 0)
						return encoding;
					encoding = pi.substring(iEncodingIndex+1, iEncodingEndIndex);
					return encoding;
				}
				else
				{
					for(iEncodingEndIndex = iEncodingIndex; !Character.isWhitespace(pi.charAt(iEncodingEndIndex)) && (pi.charAt(iEncodingEndIndex)!='?' || pi.charAt(iEncodingEndIndex+1)!='>'); iEncodingEndIndex++);
					encoding = pi.substring(iEncodingIndex+1, iEncodingEndIndex);
					return encoding;
				}
			}
		}
	}
		
	/**
	 * Sign existing XML signatures according to the basic information such as SignedInfo and to be signed IDs.
	 *
	 * @param isXML the input stream of the XML to be signed.
	 * @param strSignedIds a string of signature IDs separated by comma (,) to be signed. Any XML node (e.g.,
	 *        "Reference" and "DigestValue") must have been built correctly for calculating message digest. The
	 *        function fills up the "DigestValue" nodes and the signature values (using the signature algorithm
	 *        from the "SignedInfo" node).
	 * @param iFlags Certain flags.
	 * @param hKeyInfo Key information for the signature (to be filled into the "KeyInfo" node), or null. If hKeyInfo
	 *        contains hX509s, only the kinds of X509Data nodes already present in the template are kept
	 *        (all of them if the template has none).
	 * @param hResolvers resolvers used for calculating digests.
	 * @param hCrypt the callback that calculates the signature value.
	 * @return the string of the first signed signature, or null on error.
	 */
	public String CGXML_SignByTemplateDigest(InputStream isXML, String strSignedIds, int iFlags, CGKeyInfoHandle hKeyInfo, CGResolverHandle [] hResolvers, CGXML_SecureCB hCrypt)
	{
		// Ids are split on commas and trimmed. Duplicates collapse in the map while count keeps
		// the raw token number, so "a,a" needs two matched Signatures and ends with
		// CGXML_RTN_NO_SIGNATURE.
		StringTokenizer st = new StringTokenizer(strSignedIds, ",");
		int count = st.countTokens();
		HashMap mapIds = new HashMap();
		while(st.hasMoreTokens())
		{
			// Only the keys matter; the value is a placeholder.
			mapIds.put(st.nextToken().trim(), this);  		
		}
		int m;
		CGSignatureHandle [] hSigs = new CGSignatureHandle[count];
		int iSigs = 0;
		
		try
		{			
			Document doc = createDocument(isXML);
			Element elemSig = null;
			NodeList nlSigs = doc.getElementsByTagNameNS("*", "Signature");
			if(nlSigs.getLength() == 0)
			{
				iErrorCode = CGXML_RTN_NO_SIGNATURE;
				strErrorMessage = "No Signature Found";
				return null;
			}
			for(m = 0; m < nlSigs.getLength(); m++)
			{
				elemSig = (Element)nlSigs.item(m);
				Attr attrRealId = elemSig.getAttributeNode("Id");
				if(attrRealId == null)
					attrRealId = elemSig.getAttributeNode("id");
				if(attrRealId == null)
					continue;
				// The attribute node found first is used as is, so an empty Id attribute hides an
				// id attribute; CGXML_SignByTemplate falls back to id in that case.
				String strRealId = attrRealId.getValue();
				if(mapIds.containsKey(strRealId))
				{
					hSigs[iSigs++] = internalParseSignature(elemSig);
					// Removing the matched Id makes a second Signature with the same Id count as
					// unmatched.
					mapIds.remove(strRealId);
				}
			}
			
			if(iSigs != count)
			{
				iErrorCode = CGXML_RTN_NO_SIGNATURE;
				strErrorMessage = "No signature with specified IDs are found. ID: ";
				Iterator itIds = mapIds.keySet().iterator();
				while(itIds.hasNext())
					strErrorMessage += "/" + (String)itIds.next();
				return null;
			}
			
			// Signatures are processed in document order, not in the order the Ids were listed.
			for(m = 0; m < count; m++)
			{
				CGSignatureHandle hSig = hSigs[m];
				CGObjectHandle [] hObjs = hSigs[m].hObjs;
				CGReferenceHandle [] hRefs = hSigs[m].hSignedInfo.hRefs;
				elemSig = hSig.elemSig;
				
				//recording original tags
				boolean bIssuerSerialTag = true;
				boolean bSubjectNameTag = true;
				boolean bCertificateTag = true;
				NodeList nlKeyInfo = elemSig.getElementsByTagNameNS("*", "KeyInfo"); 
				if(nlKeyInfo!=null && nlKeyInfo.getLength() > 0)
				{
					Element elemKeyInfo = (Element)nlKeyInfo.item(0);
					NodeList nlX509Data = elemKeyInfo.getElementsByTagNameNS("*", "X509Data"); 
					if(nlX509Data!=null && nlX509Data.getLength() > 0)
					{
						Element elemX509Data = (Element)nlX509Data.item(0);
						NodeList nlX509IssuerSerial = elemX509Data.getElementsByTagNameNS("*", "X509IssuerSerial"); 
						if(nlX509IssuerSerial==null || nlX509IssuerSerial.getLength()==0)
							bIssuerSerialTag = false;
						NodeList nlX509SubjectName = elemX509Data.getElementsByTagNameNS("*", "X509SubjectName"); 
						if(nlX509SubjectName==null || nlX509SubjectName.getLength()==0)
							bSubjectNameTag = false;
						NodeList nlX509Certificate = elemX509Data.getElementsByTagNameNS("*", "X509Certificate"); 
						if(nlX509Certificate==null || nlX509Certificate.getLength()==0)
							bCertificateTag = false;
						if(!bIssuerSerialTag && !bSubjectNameTag && !bCertificateTag)
							bIssuerSerialTag = bSubjectNameTag = bCertificateTag = true;							
					}			
					// KeyInfo is emptied even when hKeyInfo is null, in which case buildKeyInfo
					// adds nothing and an empty KeyInfo remains.
					removeAllChildNodes(elemKeyInfo);
				}
				
				//set up KeyInfo
				if(hKeyInfo != null && hKeyInfo.hX509s!=null && hKeyInfo.hX509s.length>0)
				{
					// Key names, key values, encrypted key and retrieval method are copied as they
					// are; only the X509 entries are filtered.
					CGKeyInfoHandle hNewKeyInfo = new CGKeyInfoHandle(hKeyInfo.strId, hKeyInfo.strKeyNames, hKeyInfo.hKeyValues, null);
					hNewKeyInfo.hEncKey = hKeyInfo.hEncKey;
					hNewKeyInfo.hRetrievalMethod = hKeyInfo.hRetrievalMethod;
					CGX509DataHandle [] hNew509s = new CGX509DataHandle[hKeyInfo.hX509s.length];
					for(int k = 0; k < hNew509s.length; k++)
					{
						// SKI and CRL are always copied; the other fields follow the template,
						// e.g. a template X509Data with only X509Certificate yields certificates,
						// SKI and CRL but no IssuerSerial or SubjectName.
						hNew509s[k] = new CGX509DataHandle(null, null, null, hKeyInfo.hX509s[k].strSKI, null, hKeyInfo.hX509s[k].strCRL);
						if(bIssuerSerialTag)
						{
							hNew509s[k].strIssuerName = hKeyInfo.hX509s[k].strIssuerName;
							hNew509s[k].strSerialNumber = hKeyInfo.hX509s[k].strSerialNumber;
						}
						if(bSubjectNameTag)
							hNew509s[k].strSubjectName = hKeyInfo.hX509s[k].strSubjectName;
						if(bCertificateTag)
							hNew509s[k].strCerts = hKeyInfo.hX509s[k].strCerts;
					}
					hNewKeyInfo.hX509s = hNew509s;
					hSigs[m].hKeyInfo = hNewKeyInfo;
					buildKeyInfo(elemSig, hNewKeyInfo);
				}
				else
				{
					// Without X509 entries hKeyInfo is used unfiltered, and may be null.
					hSigs[m].hKeyInfo = hKeyInfo;
					buildKeyInfo(elemSig, hKeyInfo);
				}
				
				//process manifest(s)			
				for(int i = 0; hObjs!=null && i < hObjs.length; i++)
				{
					if(hObjs[i] != null)
					{
						for(int j = 0; hObjs[i].hManifestRefs!=null && j < hObjs[i].hManifestRefs.length; j++)
						{
							CGReferenceHandle hManifestRef = hObjs[i].hManifestRefs[j];
							// Only Manifest references whose strDigestValue is still null are
							// processed; parseReference sets it from any DigestValue text, so a
							// Manifest reference that already has text is left unchanged here,
							// unlike in CGXML_SignByTemplate.
							if(hManifestRef != null && hManifestRef.strDigestValue == null)
							{
								Element elemDigest = (Element)hManifestRef.elemCachedRef.getElementsByTagNameNS("*", "DigestValue").item(0);
								Text elemText = elemDigest == null ? null : (Text)elemDigest.getFirstChild();
								
								// Same flag rule as in CGXML_NewSignature: non-'#' references keep
								// non-empty template text, '#' references are always digested.
								if((iFlags & CG_XML_FLAG_IGNORE_DIGESTVALUE)>0 && !hManifestRef.elemCachedRef.getAttributeNode("URI").getNodeValue().startsWith("#"))
								{
									if(elemText != null)
										hManifestRef.strDigestValue = elemText.getData();
								    if(hManifestRef.strDigestValue == null || hManifestRef.strDigestValue.length() == 0)
								    {
								    	byte[] digest = calculateDigest(hManifestRef, hResolvers, hCrypt, false);
								    	if(digest == null)
								    		return null;
								        hManifestRef.strDigestValue = Base64Utils.encode(digest); 
								    }									
								}
								else
								{
									byte[] digest = calculateDigest(hManifestRef, hResolvers, hCrypt, false);
									if(digest == null)
										return null;
									hManifestRef.strDigestValue = Base64Utils.encode(digest);
								}
								
								if(elemText == null)
								{
									Text txtDigest = doc.createTextNode(hManifestRef.strDigestValue);
									elemDigest.appendChild(txtDigest);
								}
								else
								{
									elemText.setData(hManifestRef.strDigestValue);
								}
							}
						}
					}
				}

				//fill in DigestValues of the references
				for(int i = 0; i < hRefs.length; i++)
				{
					// Every SignedInfo reference is processed whatever strDigestValue holds, under
					// the same flag rule as the Manifest references.
					if(hRefs[i] != null)
					{
						Element elemDigest = (Element)hRefs[i].elemCachedRef.getElementsByTagNameNS("*", "DigestValue").item(0);
						Text elemText = elemDigest == null ? null : (Text)elemDigest.getFirstChild();
						
						if((iFlags & CG_XML_FLAG_IGNORE_DIGESTVALUE)>0 && !hRefs[i].elemCachedRef.getAttributeNode("URI").getNodeValue().startsWith("#"))
						{
							if(elemText != null)
								hRefs[i].strDigestValue = elemText.getData();
						    if(hRefs[i].strDigestValue == null || hRefs[i].strDigestValue.length() == 0)
						    {
						    	byte[] digest = calculateDigest(hRefs[i], hResolvers, hCrypt, false);
						    	if(digest == null)
						    		return null;
						        hRefs[i].strDigestValue = Base64Utils.encode(digest); 
						    }
						    else
						    	cat.debug(new StringBuffer("CGXML_SignByTemplateDigest() read <DigestValue> under CG_XML_FLAG_IGNORE_DIGESTVALUE: \"").append(hRefs[i].strDigestValue).append("\"").toString());
						}
						else
						{
							byte[] digest = calculateDigest(hRefs[i], hResolvers, hCrypt, false);
							if(digest == null)
								return null;
							hRefs[i].strDigestValue = Base64Utils.encode(digest);
						}
						
						if(elemText == null)
						{
							Text txtDigest = doc.createTextNode(hRefs[i].strDigestValue);
							elemDigest.appendChild(txtDigest);
						}
						else
						{
							elemText.setData(hRefs[i].strDigestValue);
						}
					}
				}
				
				//Get SignedInfo C14N and then signature value
				byte[] c14n = CGXML_SignedInfoGetC14N(hSig, false);
				hSig.hSignedInfo.baC14NofSignedInfo = c14n;
				// flag 1: dummy signing, no signature value is produced
				boolean bIsDummySign = (iFlags & CGXML_FLAG_DUMMY_SIGN) > 0;
				if(!bIsDummySign)
				{
					byte[] sig = hCrypt.pureSign(hSig.hSignedInfo.iSignatureMethod, c14n);
					if(sig == null)
					{
						iErrorCode = hCrypt.getErrorCode();
						strErrorMessage = new StringBuffer("Sign <SignedInfo> Fail. ").append(hCrypt.getErrorMessage()).toString();
						return null;
					}
					Element elemSigVal = (Element)elemSig.getElementsByTagNameNS("*", "SignatureValue").item(0);
					Text txtSigVal = elemSig.getOwnerDocument().createTextNode(Base64Utils.encode(sig));
					elemSigVal.appendChild(txtSigVal);
					// Plain Base64, unlike the chunked form CGXML_SignByTemplate writes.
					hSig.strSigValue = Base64Utils.encode(sig);
				}
			}
			// Every handle shares the parsed Document, so serializing from hSigs[0]'s root returns
			// the whole document with all requested Signatures filled in.
			return CGXML_SignatureToString(hSigs[0]);
		}
		catch (ParserConfigurationException e)
		{
			e.printStackTrace();
			strErrorMessage = new StringBuffer("Parser Error: ").append(e.getMessage()).toString();
			iErrorCode = CGXML_RTN_PARSER_ERROR;
			cat.fatal(new StringBuffer("[").append(iErrorCode).append("]").append(strErrorMessage).toString(), e);
			return null;
		} catch (SAXException e)
		{
			e.printStackTrace();
			strErrorMessage = new StringBuffer("XML Format Error: ").append(e.getMessage()).toString();
			iErrorCode = CGXML_RTN_PARSER_ERROR;
			cat.fatal(new StringBuffer("[").append(iErrorCode).append("]").append(strErrorMessage).toString(), e);
			return null;
		} catch (IOException e)
		{
			e.printStackTrace();
			strErrorMessage = new StringBuffer("Input XML Error: ").append(e.getMessage()).toString();
			iErrorCode = CGXML_RTN_PARSER_ERROR;
			cat.fatal(new StringBuffer("[").append(iErrorCode).append("]").append(strErrorMessage).toString(), e);
			return null;
		} catch (IllegalArgumentException e)
		{
			// iErrorCode keeps the code the parser set before throwing.
			e.printStackTrace();
			strErrorMessage = e.getMessage();
			cat.fatal(new StringBuffer("[").append(iErrorCode).append("]").append(strErrorMessage).toString(), e);
			return null;
		} catch (CGXMLException e)
		{
			e.printStackTrace();
			iErrorCode = e.getErrorCode();
			strErrorMessage = e.getErrorMessage();
			cat.fatal(e.getErrorMessage(),e);
			return null;
		}
	}
	
	/**
	 * Same flow as CGXML_SignByTemplateDigest with three differences: every Manifest reference is
	 * digested again regardless of an existing value, KeyInfo gets a placeholder X509Data when no
	 * X509 entries are supplied, and SignatureValue is written with encodeChunked.
	 */
	public String CGXML_SignByTemplate(InputStream isXML,
			String strSignedIds, 
			int iFlags, 
			CGKeyInfoHandle hKeyInfo, 
			CGResolverHandle[] hResolvers, 
			CGXML_SecureCB hCrypt)
		{
			StringTokenizer st = new StringTokenizer(strSignedIds, ",");
			int count = st.countTokens();
			HashMap mapIds = new HashMap();
			while (st.hasMoreTokens())
				mapIds.put(st.nextToken().trim(), this);				
				
			CGSignatureHandle[] hSigs = new CGSignatureHandle[count];
			int iSigs = 0;
			try 
			{
				Document doc = this.createDocument(isXML);

				Element elemSig = null;
				NodeList nlSigs = doc.getElementsByTagNameNS("*", "Signature");
 				  
				if (nlSigs.getLength() == 0)
				{
					iErrorCode = CGXML_RTN_NO_SIGNATURE;
					strErrorMessage = "No Signature Found";
					return null;
				}
				//Findout All Matched Signatures
				int m = 0;
				String strRealId;
				Attr attrRealId;
				for (; m < nlSigs.getLength(); m++)
				{
					elemSig = (Element)nlSigs.item(m);
					attrRealId = elemSig.getAttributeNode("Id");
					if (attrRealId == null)
						attrRealId = elemSig.getAttributeNode("id");
					if (attrRealId != null)
					{   						
						// Id is read first and id used when Id is empty, so Id="" id="s1" matches
						// "s1" here but not in CGXML_SignByTemplateDigest.
						strRealId = elemSig.getAttribute("Id");
						if (strRealId == null || strRealId.equals(""))
						{
							strRealId = elemSig.getAttribute("id");
						}
						if (mapIds.containsKey(strRealId))
						{
							hSigs[iSigs++] = this.internalParseSignature(elemSig);
							mapIds.remove(strRealId);
						}
					} //end if (attrRealId != null)

				}  //end for
				
				if (iSigs != count)
				{
					iErrorCode = CGXML_RTN_NO_SIGNATURE;
					strErrorMessage = "No signature with specified IDs are found. ID: ";
					Iterator itIds = mapIds.keySet().iterator();
					while(itIds.hasNext())
					{
						this.strErrorMessage = new StringBuffer(String.valueOf(this.strErrorMessage))
													.append("/").append((String) itIds.next()).toString();
					}
					return null;
				}
				
				for(m = 0; m < count; m++)
				{
					CGSignatureHandle hSig = hSigs[m];
					
					CGObjectHandle[] hObjs = hSigs[m].hObjs;
					CGReferenceHandle[] hRefs = hSigs[m].hSignedInfo.hRefs;
					
					elemSig = hSig.elemSig;

					boolean bIssuerSerialTag = true;
					boolean bSubjectNameTag = true;
					boolean bCertificateTag = true;
					NodeList nlKeyInfo = elemSig.getElementsByTagNameNS("*", "KeyInfo");
					if (nlKeyInfo != null && nlKeyInfo.getLength() > 0)
					{
						Element elemKeyInfo = (Element)nlKeyInfo.item(0);
						NodeList nlX509Data = elemKeyInfo.getElementsByTagNameNS("*", "X509Data");
						if (nlX509Data != null && nlX509Data.getLength() > 0)
						{
							//CHECK ALL TYPE TAG
							Element elemX509Data = (Element)nlX509Data.item(0);
							NodeList nlX509IssuerSerial = elemX509Data.getElementsByTagNameNS("*", "X509IssuerSerial");
							if (nlX509IssuerSerial == null || nlX509IssuerSerial.getLength() == 0)
								bIssuerSerialTag = false;
							
							NodeList nlX509SubjectName = elemX509Data.getElementsByTagNameNS("*", "X509SubjectName");
							if (nlX509SubjectName == null || nlX509SubjectName.getLength() == 0)
								bSubjectNameTag = false;
							
							NodeList nlX509Certificate = elemX509Data.getElementsByTagNameNS("*", "X509Certificate");
							if (nlX509Certificate == null || nlX509Certificate.getLength() == 0)
								bCertificateTag = false;

							if (!bIssuerSerialTag && !bSubjectNameTag && !bCertificateTag)
							{
								bIssuerSerialTag = true;
								bSubjectNameTag = true;
								bCertificateTag = true;
							}
						}
						//REMOVE Value
						removeAllChildNodes(elemKeyInfo);
						
					} //end if
						
					//////SET KeyInfo/////
					if (hKeyInfo != null && hKeyInfo.hX509s != null && hKeyInfo.hX509s.length > 0)
					{
						CGKeyInfoHandle hNewKeyInfo = new CGKeyInfoHandle(
															hKeyInfo.strId,
															hKeyInfo.strKeyNames,
															hKeyInfo.hKeyValues,
															null);
						hNewKeyInfo.hEncKey = hKeyInfo.hEncKey;
						hNewKeyInfo.hRetrievalMethod = hKeyInfo.hRetrievalMethod;
						CGX509DataHandle[] hNew509s = new CGX509DataHandle[hKeyInfo.hX509s.length];
						for(int k = 0; k < hNew509s.length; k++)
						{
							hNew509s[k] = new CGX509DataHandle(null, 
																null, null, 
																hKeyInfo.hX509s[k].strSKI, 
																null,
																hKeyInfo.hX509s[k].strCRL);
							if (bIssuerSerialTag)
							{
								hNew509s[k].strIssuerName = hKeyInfo.hX509s[k].strIssuerName;
								hNew509s[k].strSerialNumber = hKeyInfo.hX509s[k].strSerialNumber;
							}
							if (bSubjectNameTag)
							{
								hNew509s[k].strSubjectName = hKeyInfo.hX509s[k].strSubjectName;
							}
							if (bCertificateTag)
							{
								hNew509s[k].strCerts = hKeyInfo.hX509s[k].strCerts;
							}
						}
						hNewKeyInfo.hX509s = hNew509s;
						hSigs[m].hKeyInfo = hNewKeyInfo;
						buildKeyInfo(elemSig, hNewKeyInfo);
					}
					else
					{
						// The tag flags stay true unless the template's X509Data lacked a kind, so
						// this branch builds a KeyInfo with one X509Data whose kept children carry
						// empty text, e.g. empty X509IssuerName, X509SerialNumber, X509SubjectName
						// and X509Certificate for a template without X509Data. Key names and key
						// values of hKeyInfo are not written in this branch.
						if (bIssuerSerialTag || bSubjectNameTag || bCertificateTag)
						{
							// When the template had no KeyInfo, buildKeyInfo creates one as the
							// Signature's last child, after any Object.
							CGKeyInfoHandle hNewKeyInfo = new CGKeyInfoHandle(null, null, null, null);
							CGX509DataHandle[] hNew509s = new CGX509DataHandle[1];
							hNew509s[0] = new CGX509DataHandle(null, 
																null, null, 
																null, 
																null,
																null);
							if (bIssuerSerialTag)
							{
								hNew509s[0].strIssuerName = "";
								hNew509s[0].strSerialNumber = "";
							}
							if (bSubjectNameTag)
							{
								hNew509s[0].strSubjectName = "";
							}
							if (bCertificateTag)
							{
								hNew509s[0].strCerts = new String[] {""};
							}
							hNewKeyInfo.hX509s = hNew509s;
							hSigs[m].hKeyInfo = hNewKeyInfo;
							buildKeyInfo(elemSig, hNewKeyInfo);							
						}
						else
						{
							hSigs[m].hKeyInfo = hKeyInfo;
							buildKeyInfo(elemSig, hKeyInfo);
						}
					}
					
					/////CALCULATE AND SET Object and References/////////
					
					for(int i = 0; hObjs != null && i <  hObjs.length; i++)
					{
						if (hObjs[i] == null)
							continue;
						
						for(int j = 0; hObjs[i].hManifestRefs != null && j < hObjs[i].hManifestRefs.length; j++)
						{							
							CGReferenceHandle hManifestRef = hObjs[i].hManifestRefs[j];
							if (hManifestRef == null)
								continue;
							
							byte[] digest;
							
							Element elemDigest = (Element)hManifestRef.elemCachedRef.getElementsByTagNameNS("*", "DigestValue").item(0);
							Text elemText = (elemDigest == null) ? null : (Text) elemDigest.getFirstChild();

							// Same flag rule as the SignedInfo references below: non-'#' URIs keep
							// non-empty template text, '#' URIs are always digested.
							if (((iFlags & CG_XML_FLAG_IGNORE_DIGESTVALUE) > 0)
								&& !hManifestRef.elemCachedRef.getAttributeNode("URI").getNodeValue().startsWith("#"))
							{									
								if (elemText != null)
									hManifestRef.strDigestValue = elemText.getData();
								if (hManifestRef.strDigestValue == null || hManifestRef.strDigestValue.length() == 0)
								{								
									digest = this.calculateDigest(hManifestRef, hResolvers, hCrypt, false);
									if (digest == null)
										return null;
									
									hManifestRef.strDigestValue = Base64Utils.encode(digest);
								}	
							}
							else
							{
								digest = this.calculateDigest(hManifestRef, hResolvers, hCrypt, false);
								if (digest == null)
									return null;							
								hManifestRef.strDigestValue = Base64Utils.encode(digest);
							}


							if (elemText == null)
							{
								Text txtDigest = doc.createTextNode(hManifestRef.strDigestValue);
								elemDigest.appendChild(txtDigest); 
							}
							else
								elemText.setData(hManifestRef.strDigestValue);

						}
					}
					
					////////////////////////////////////////////////////
					
					for(int i = 0; i <  hRefs.length; i++)
					{
						if (hRefs[i] == null)
							continue;
						
						byte[] digest;
						
						Element elemDigest = (Element)hRefs[i].elemCachedRef.getElementsByTagNameNS("*", "DigestValue").item(0);
						Text elemText = (elemDigest == null) ? null : (Text) elemDigest.getFirstChild();

						if (((iFlags & CG_XML_FLAG_IGNORE_DIGESTVALUE) > 0)
							&& !hRefs[i].elemCachedRef.getAttributeNode("URI").getNodeValue().startsWith("#"))
						{									
							if (elemText != null)
								hRefs[i].strDigestValue = elemText.getData();
							if (hRefs[i].strDigestValue == null || hRefs[i].strDigestValue.length() == 0)
							{								
								digest = this.calculateDigest(hRefs[i], hResolvers, hCrypt, false);
								if (digest == null)
									return null;
								
								hRefs[i].strDigestValue = Base64Utils.encode(digest);
							}
							else
							{
								cat.debug(new StringBuffer("CGXML_SignByTemplate()")
											.append(" read <DigestValue> under CG_XML_FLAG_IGNORE_DIGESTVALUE: \"")
											.append(hRefs[i].strDigestValue).append("\"").toString());
							}
						}
						else
						{
							digest = this.calculateDigest(hRefs[i], hResolvers, hCrypt, false);
							if (digest == null)
								return null;							
							hRefs[i].strDigestValue = Base64Utils.encode(digest);
						}


						if (elemText == null)
						{
							Text txtDigest = doc.createTextNode(hRefs[i].strDigestValue);
							elemDigest.appendChild(txtDigest); 
						}
						else						
							elemText.setData(hRefs[i].strDigestValue);


					}

					////C14N OF SIGNED INFO/////

					byte[] c14n = this.CGXML_SignedInfoGetC14N(hSig, false);

					hSig.hSignedInfo.baC14NofSignedInfo = c14n;
					
					//////Update SignatureValue/////
					boolean bIsDummySign =(iFlags & CGXML_FLAG_DUMMY_SIGN) > 0;
					if (!bIsDummySign)
					{
						byte[] sig = hCrypt.pureSign(hSig.hSignedInfo.iSignatureMethod, c14n);
						
						if (sig == null)
						{
							iErrorCode = hCrypt.getErrorCode();
							strErrorMessage = new StringBuffer("Sign <SignedInfo> Fail. ")
												.append(hCrypt.getErrorMessage()).toString();
							return null;
						}	
							
						Element elemSigVal = (Element)elemSig.getElementsByTagNameNS("*", "SignatureValue").item(0);
						// The encodeChunked text is both written to the DOM and kept on the
						// handle, so the two stay identical.
						Text txtSigVal = elemSig.getOwnerDocument().createTextNode(Base64Utils.encodeChunked(sig));
						elemSigVal.appendChild(txtSigVal);
						hSig.strSigValue = Base64Utils.encodeChunked(sig);
					}
				} //end for(m = 0...
												
				// As in the Digest variant, the returned text is the whole shared document.
				return CGXML_SignatureToString(hSigs[0]);
			}
			catch (ParserConfigurationException pof)
			{
				strErrorMessage = new StringBuffer("Parser Error: ").append(pof.getMessage()).toString();
				iErrorCode = CGXML_RTN_PARSER_ERROR;
				cat.fatal(new StringBuffer("[").append(iErrorCode)
										.append("]").append(strErrorMessage).toString(), pof);
				return null;
			}
			catch (SAXException e)
			{
				strErrorMessage = new StringBuffer("XML Format Error: ").append(e.getMessage()).toString();
				iErrorCode = CGXML_RTN_PARSER_ERROR;
				cat.fatal(new StringBuffer("[").append(iErrorCode)
										.append("]").append(strErrorMessage).toString(), e);
				return null;
			}
			catch (IOException oie)
			{
				strErrorMessage = new StringBuffer("Input XML Error: ").append(oie.getMessage()).toString();
				iErrorCode = CGXML_RTN_PARSER_ERROR;
				cat.fatal(new StringBuffer("[").append(iErrorCode)
										.append("]").append(strErrorMessage).toString(), oie);
				return null;
			}
			catch (IllegalArgumentException ia)
			{
				strErrorMessage = ia.getMessage();
				cat.fatal(new StringBuffer("[").append(iErrorCode)
										.append("]").append(strErrorMessage).toString(), ia);
				return null;							
			}
			catch (CGXMLException cge)
			{
				iErrorCode = cge.getErrorCode();
				strErrorMessage = cge.getErrorMessage();
				cat.fatal(cge.getErrorMessage(), cge);
				return null;
			}

		}

	/**
	 * Appends strSigValue as a new text node to the first SignatureValue, then rebuilds KeyInfo
	 * with the same X509 filtering as CGXML_SignByTemplateDigest. Existing SignatureValue text is
	 * not removed, so the element should be empty, as a template signed with the dummy flag leaves
	 * it. Returns 0 or the error code, which is also stored in iErrorCode.
	 */
	public int CGXML_UpdateSignatureValueAndKeyInfo(CGSignatureHandle hSig,
							String strSigValue, 
							CGKeyInfoHandle hKeyInfo)
								
	{
		/////Update SignatureValue/////					
		Element elemSig = hSig.elemSig;
		NodeList nlSigs = elemSig.getElementsByTagNameNS("*", "SignatureValue");
		if (nlSigs.getLength() == 0)
		{
			iErrorCode = CGXML_RTN_NO_SIGNATURE;
			strErrorMessage = "No Signature Found";
			return iErrorCode;
		}
		Element elemSigVal = (Element)nlSigs.item(0);
		Text txtSigVal = elemSig.getOwnerDocument().createTextNode(strSigValue);
		elemSigVal.appendChild(txtSigVal);
		hSig.strSigValue = strSigValue;
		try 
		{
			////SET KeyInfo/////
			boolean bIssuerSerialTag = true;
			boolean bSubjectNameTag = true;
			boolean bCertificateTag = true;
			NodeList nlKeyInfo = elemSig.getElementsByTagNameNS("*", "KeyInfo");
			if (nlKeyInfo != null && nlKeyInfo.getLength() > 0)
			{
				Element elemKeyInfo = (Element)nlKeyInfo.item(0);
				NodeList nlX509Data = elemKeyInfo.getElementsByTagNameNS("*", "X509Data");
				if (nlX509Data != null && nlX509Data.getLength() > 0)
				{
					//CHECK ALL TYPE TAG
					Element elemX509Data = (Element)nlX509Data.item(0);
					NodeList nlX509IssuerSerial = elemX509Data.getElementsByTagNameNS("*", "X509IssuerSerial");
					if (nlX509IssuerSerial == null || nlX509IssuerSerial.getLength() == 0)
						bIssuerSerialTag = false;
					
					NodeList nlX509SubjectName = elemX509Data.getElementsByTagNameNS("*", "X509SubjectName");
					if (nlX509SubjectName == null || nlX509SubjectName.getLength() == 0)
						bSubjectNameTag = false;
					
					NodeList nlX509Certificate = elemX509Data.getElementsByTagNameNS("*", "X509Certificate");
					if (nlX509Certificate == null || nlX509Certificate.getLength() == 0)
						bCertificateTag = false;

					if (!bIssuerSerialTag && !bSubjectNameTag && !bCertificateTag)
					{
						bIssuerSerialTag = true;
						bSubjectNameTag = true;
						bCertificateTag = true;
					}
				}

				//REMOVE Value
				removeAllChildNodes(elemKeyInfo);
				
			}
			
			if (hKeyInfo != null && hKeyInfo.hX509s != null && hKeyInfo.hX509s.length > 0)
			{
				CGKeyInfoHandle hNewKeyInfo = new CGKeyInfoHandle(
													hKeyInfo.strId,
													hKeyInfo.strKeyNames,
													hKeyInfo.hKeyValues,
													null);
				hNewKeyInfo.hEncKey = hKeyInfo.hEncKey;
				hNewKeyInfo.hRetrievalMethod = hKeyInfo.hRetrievalMethod;
				CGX509DataHandle[] hNew509s = new CGX509DataHandle[hKeyInfo.hX509s.length];
				for(int k = 0; k < hNew509s.length; k++)
				{
					hNew509s[k] = new CGX509DataHandle(null, 
														null, null, 
														hKeyInfo.hX509s[k].strSKI, 
														null,
														hKeyInfo.hX509s[k].strCRL);
					if (bIssuerSerialTag)
					{
						hNew509s[k].strIssuerName = hKeyInfo.hX509s[k].strIssuerName;
						hNew509s[k].strSerialNumber = hKeyInfo.hX509s[k].strSerialNumber;
					}
					if (bSubjectNameTag)
					{
						hNew509s[k].strSubjectName = hKeyInfo.hX509s[k].strSubjectName;
					}
					if (bCertificateTag)
					{
						hNew509s[k].strCerts = hKeyInfo.hX509s[k].strCerts;
					}
				}
				hNewKeyInfo.hX509s = hNew509s;
				hSig.hKeyInfo = hNewKeyInfo;
				buildKeyInfo(elemSig, hNewKeyInfo);
			}
			else
			{
				hSig.hKeyInfo = hKeyInfo;
				buildKeyInfo(elemSig, hKeyInfo);
			}
			// end keyinfo
		}
		catch (SAXException e)
		{
			strErrorMessage = new StringBuffer("XML Format Error: ").append(e.getMessage()).toString();
			iErrorCode = CGXML_RTN_PARSER_ERROR;
			cat.fatal(new StringBuffer("[").append(iErrorCode)
									.append("]").append(strErrorMessage).toString(), e);
			return iErrorCode;
		}
		catch (IOException oie)
		{
			strErrorMessage = new StringBuffer("Input XML Error: ").append(oie.getMessage()).toString();
			iErrorCode = CGXML_RTN_PARSER_ERROR;
			cat.fatal(new StringBuffer("[").append(iErrorCode)
									.append("]").append(strErrorMessage).toString(), oie);
			return iErrorCode;
		}
		return 0;
	}
	
	
	/**
	 * Checks a signed signature against a template: C14N and signature method URIs
	 * (case-insensitive), reference count, and for each original reference the first template
	 * reference with the same URI, its digest URI and its transform Algorithm sequence. Returns 0,
	 * or the first mismatch's code with iErrorCode and strErrorMessage set.
	 */
	public int CGXML_CompareSignatureHandle(CGSignatureHandle hOrgSig,
										CGSignatureHandle hTemplateSig)
	{

		int rtn = 0;
		//Signed Info
		CGSignedInfoHandle hOrgSignedInfo = hOrgSig.hSignedInfo;
		CGReferenceHandle[] hOrgReferences = hOrgSignedInfo.getReferenceHandle(); 
		CGSignedInfoHandle hTemplateSignedInfo = hTemplateSig.hSignedInfo;
		CGReferenceHandle[] hTemplateReferences = hTemplateSignedInfo.getReferenceHandle();
		
		cat.debug(new StringBuffer("strSignatureMethod: ")
									.append(hOrgSignedInfo.strSignatureMethod).toString());
		cat.debug(new StringBuffer("strC14NMethod: ")
									.append(hOrgSignedInfo.strC14NMethod).toString());
		// equalsIgnoreCase, so URIs differing only in letter case still match here although the
		// parsers compare case-sensitively.
		if (!hOrgSignedInfo.strC14NMethod.equalsIgnoreCase(hTemplateSignedInfo.strC14NMethod))
		{
			strErrorMessage = new StringBuffer("C14N Method Not Match.")
								.append(hOrgSignedInfo.strC14NMethod)
								.append(" , ").append(hTemplateSignedInfo.strC14NMethod).toString();
			iErrorCode = CGXML_RTN_INVALID_C14N_ALG;
			cat.info(new StringBuffer("[").append(iErrorCode)
									.append("] , ").append(strErrorMessage).toString());
			return iErrorCode;					
		}
		if (!hOrgSignedInfo.strSignatureMethod.equalsIgnoreCase(hTemplateSignedInfo.strSignatureMethod))
		{
			strErrorMessage = new StringBuffer("Signature Method Not Match.")
								.append(hOrgSignedInfo.strSignatureMethod).
								append(" , ").append(hTemplateSignedInfo.strSignatureMethod).toString();
			iErrorCode = CGXML_RTN_INVALID_SIGNATURE_ALG;
							
			cat.info(new StringBuffer("[").append(iErrorCode)
									.append("] , ").append(strErrorMessage).toString());
			return iErrorCode;
		}
		
		if (hOrgReferences.length != hTemplateReferences.length)
		{	
			strErrorMessage = new StringBuffer("Reference Count Not Match. Count ")
								.append(hOrgReferences.length).append(" , ")
								.append(hTemplateReferences.length).toString();
			iErrorCode = CGXML_RTN_INVALID_PARAM;
			cat.info(new StringBuffer("[").append(iErrorCode)
									.append("] , ").append(strErrorMessage).toString());
			return iErrorCode;
		}
		
		
		// Two original references with the same URI both pair with the first template reference
		// carrying it, so the pairing is not one-to-one.
		for(int i = 0; i < hOrgReferences.length; i++)
		{
			//find Reference Id Match
			int iTemplate = 0;
			for (; iTemplate < hTemplateReferences.length; iTemplate++)
				if (hOrgReferences[i].strRefUri.equals(
											hTemplateReferences[iTemplate].strRefUri))
											break;				
			if (iTemplate == hTemplateReferences.length) //not found
			{
				strErrorMessage = new StringBuffer(String.valueOf(hOrgReferences[i].strRefUri))
										.append(", No Any Reference URI  Match. ").toString();
				iErrorCode = CGXML_RTN_URI_NOT_EXIST;
				cat.info(new StringBuffer("[").append(iErrorCode)
										.append("] , ").append(strErrorMessage).toString());
				rtn = iErrorCode;
				break;
			}
			
			if (!hOrgReferences[i].strRefUri.equals(hTemplateReferences[iTemplate].strRefUri))
			{
				strErrorMessage = new StringBuffer("Reference URI Not Match. ")
									.append(hOrgReferences[i].strRefUri).append(" , ")
									.append(hTemplateReferences[iTemplate].strRefUri).toString();
				iErrorCode = CGXML_RTN_URI_NOT_EXIST;
				cat.info(new StringBuffer("[").append(iErrorCode)
										.append("] , ").append(strErrorMessage).toString());
				rtn = iErrorCode;
				break;
			}
			
			if (!hOrgReferences[i].strDigestAlg.equals(hTemplateReferences[iTemplate].strDigestAlg))
			{
				strErrorMessage = new StringBuffer("Reference Digest Method Not Match. ")
									.append(hOrgReferences[i].strRefUri).append(":")
									.append(hOrgReferences[i].strDigestAlg)
									.append(" , ").append(hTemplateReferences[iTemplate].strRefUri)
									.append(":").append(hTemplateReferences[iTemplate].strDigestAlg)
									.toString();
				iErrorCode = CGXML_RTN_INVALID_DIGEST_ALG;
				cat.info(new StringBuffer("[").append(iErrorCode)
										.append("] , ").append(strErrorMessage).toString());
				rtn = iErrorCode;
				break;
			}
			
			//Compare Transforms
			CGTransformHandle[] hOrgTransforms = hOrgReferences[i].transforms;
			CGTransformHandle[] hTemplateTransforms = hTemplateReferences[iTemplate].transforms;
			// Transforms are compared by position; both references must have the same count (a
			// reference without transforms counts 0).
			int iOrgTransforms = (hOrgTransforms == null) ? 0 : hOrgTransforms.length;
			int iTemplateTransforms = (hTemplateTransforms == null) ? 0 : hTemplateTransforms.length;
			if (iOrgTransforms != iTemplateTransforms)
			{
				strErrorMessage = new StringBuffer("Reference Transform Count Not Match. ")
									.append(hOrgReferences[i].strRefUri).append(":").append(iOrgTransforms)
									.append(" , ").append(hTemplateReferences[iTemplate].strRefUri)
									.append(":").append(iTemplateTransforms).toString();
				iErrorCode = CGXML_RTN_TRANSFORM_FAIL;
				cat.info(new StringBuffer("[").append(iErrorCode)
									.append("] , ").append(strErrorMessage).toString());
				rtn = iErrorCode;
				break;
			}
			// Transforms are compared by Algorithm URI and position only; XPath or XSLT content is
			// not compared.
			for(int j = 0; j < iOrgTransforms; j++)
			{
				if (!hOrgTransforms[j].strTransform.equals(hTemplateTransforms[j].strTransform))
				{
					strErrorMessage = new StringBuffer("Reference Transform Method Not Match. ")
										.append(hOrgReferences[i].strRefUri).append(":")
										.append(hOrgTransforms[j].strTransform)
										.append(" , ").append(hTemplateReferences[iTemplate].strRefUri)
										.append(":").append(hTemplateTransforms[j].strTransform)
										.toString();
					iErrorCode = CGXML_RTN_TRANSFORM_FAIL;
					cat.info(new StringBuffer("[").append(iErrorCode)
										.append("] , ").append(strErrorMessage).toString());
					rtn = iErrorCode;
					break;
				}
			}						
			
			if (rtn != 0)
				break;
		}

		return rtn;
	}



	/**
	 * Fills the fields shared by EncryptedData and EncryptedKey: Id (falling back to id), Type,
	 * MimeType, Encoding, CipherValue from a direct CipherData child, the EncryptionMethod code
	 * and a KeyInfo summary. Missing attributes read as "". Only the RSA 1.5 and TripleDES-CBC
	 * URIs are accepted; any other sets iErrorCode and throws IllegalArgumentException.
	 */
	private void internalParseEncryptedType(CGEncryptedTypeHandle hEncType,
			Element elemEncType) {
		hEncType.elemCachedEncType = elemEncType;
		elemEncType.getOwnerDocument();
		hEncType.strId = elemEncType.getAttribute("Id");
		if (hEncType.strId == null || hEncType.strId.length() == 0)
			hEncType.strId = elemEncType.getAttribute("id");
		hEncType.strType = elemEncType.getAttribute("Type");
		hEncType.strMimeType = elemEncType.getAttribute("MimeType");
		hEncType.strEncoding = elemEncType.getAttribute("Encoding");
		// Only direct children are scanned, so the CipherData of an inner EncryptedKey inside
		// KeyInfo is not picked up.
		NodeList nCipherData = elemEncType.getChildNodes();
		if (nCipherData != null) {
			Node node;
			for (int i = 0; i < nCipherData.getLength(); i++) {
				node = nCipherData.item(i);
				if (node.getNodeType() == Node.ELEMENT_NODE) {
					if (node.getLocalName().equals("CipherData")) {
						Element elemCipherData = (Element) node;
						// The CipherValue element is cached even when empty, which is how template
						// encryption later appends its ciphertext as a text node.
						hEncType.elemCachedCipherValue = (Element) elemCipherData
								.getElementsByTagNameNS(
										CG_NAMESPACE_XMLENCNS,
										"CipherValue")
								.item(0);
						Text txtCipherVal = (Text) elemCipherData
								.getElementsByTagNameNS(
										CG_NAMESPACE_XMLENCNS,
										"CipherValue")
								.item(0).getFirstChild();
						if (txtCipherVal != null) {
							// The cipher handle exists only when CipherValue has text; an empty
							// template leaves hCipherData null.
							hEncType.hCipherData = new CGCipherDataHandle();
							hEncType.hCipherData.strCipherVal = txtCipherVal
									.getData();
						}
					}
				}
			}
		}
		// EncryptionMethod
		Element elemEncryptionMethod = (Element) elemEncType
				.getElementsByTagNameNS(CG_NAMESPACE_XMLENCNS,
						"EncryptionMethod").item(0);
		// The first EncryptionMethod in the xenc namespace in document order; the schema puts an
		// element's own EncryptionMethod before its KeyInfo, but when the element has none, an
		// inner key's method is found instead.
		String strEncryptionMethod = elemEncryptionMethod
				.getAttribute("Algorithm");
		hEncType.hEncryptionMethod = new CGEncryptionMethodHandle();
		if (strEncryptionMethod
				.equals(strCG_XMLENC_ALGORITHM_RSA_PKCS1_1_5)) {
			hEncType.hEncryptionMethod.iEncryptionMethod = CGXML_METHOD_ENC_RSAES_PKCS1_V1_5;
			strEncryptionMethod = null;
		} else if (strEncryptionMethod
				.equals(strCG_XMLENC_TRIPLEDES_CBC)) {
			hEncType.hEncryptionMethod.iEncryptionMethod = CGXML_METHOD_ENC_TRIPLEDES_CBC;
			strEncryptionMethod = null;
		} else {
			iErrorCode = CGXML_RTN_INVALID_ENCRYPTION_ALG;
			strEncryptionMethod = null;
			throw new IllegalArgumentException(
					"Incorrect EncryptionMethod Algorithm");
		}
		// Ignore other elem in EncryptionMethod
		Element elemKeyInfo = (Element) elemEncType
				.getElementsByTagNameNS("*", "KeyInfo").item(0);
		if (elemKeyInfo != null) {
			CGKeyInfoHandle hKeyInfo = new CGKeyInfoHandle();
			Element elemEncKey = (Element) elemKeyInfo
					.getElementsByTagNameNS(CG_NAMESPACE_XMLENCNS,
							"EncryptedKey").item(0);
			if (elemEncKey != null) {
				// Only a marker is set here; KeyInfoRetrieveInnerEncKey checks it and then parses
				// the inner EncryptedKey element itself.
				hKeyInfo.hEncKey = new CGEncryptedKeyHandle();
			}

			Element elemX509Data = (Element) elemKeyInfo
					.getElementsByTagNameNS("*", "X509Data")
					.item(0);
			if (elemX509Data != null) {
				// X509Data may carry only an issuer serial, subject name or SKI
				Node nodeX509Cert = elemKeyInfo.getElementsByTagNameNS(
						"*", "X509Certificate").item(0);
				// The certificate is searched in the whole KeyInfo and only the first is kept, as
				// the single entry doProcessEncryptKeyValue reads for RSA.
				Text txtX509Cert = (nodeX509Cert == null) ? null : (Text) nodeX509Cert
						.getFirstChild();
				if (txtX509Cert != null && txtX509Cert.getLength() != 0) {
					hKeyInfo.hX509s = new CGX509DataHandle[1];
					hKeyInfo.hX509s[0] = new CGX509DataHandle();
					hKeyInfo.hX509s[0].strCerts = new String[] { txtX509Cert
							.getData() };
				}
			}
			// RetrievalMethod is read from direct KeyInfo children only; if there are several, the
			// last one wins.
			NodeList nRetrievalLst = elemKeyInfo.getChildNodes();
			if (nRetrievalLst != null) {
				Node node;
				for (int i = 0; i < nRetrievalLst.getLength(); i++) {
					node = nRetrievalLst.item(i);
					if (node.getNodeType() == Node.ELEMENT_NODE) {
						if (node.getLocalName().equals(
								"RetrievalMethod")) {
							hKeyInfo.hRetrievalMethod = new CGRetrievalMethodHandle();
							hKeyInfo.hRetrievalMethod.strURI = ((Element) node)
									.getAttribute("URI");
							hKeyInfo.hRetrievalMethod.strType = ((Element) node)
									.getAttribute("Type");
							// Type must equal the EncryptedKey type URI exactly; a missing Type
							// reads as "" and throws too.
							if (!hKeyInfo.hRetrievalMethod.strType
									.equals(strCG_Type_EncryptedKey)) {
								iErrorCode = CGXML_RTN_INVALID_RETRIEVAL_TYPE;
								throw new IllegalArgumentException(
										"Incorrect RetrievalMethod Type");
							}
							hKeyInfo.hRetrievalMethod.iType = iCG_Type_EncryptedKey;
						}
					}
				}
			}
			// KeyName
			NodeList nlKeyName = elemKeyInfo.getChildNodes();
			// KeyName is also read from direct children only, and a later one replaces an earlier
			// one, so strKeyNames has at most one entry here.
			if (nlKeyName != null) {
				Node node;
				for (int i = 0; i < nlKeyName.getLength(); i++) {
					node = nlKeyName.item(i);
					if (node.getNodeType() == Node.ELEMENT_NODE) {
						if (node.getLocalName().equals(
								"KeyName")) {
							String[] strKeyNames = new String[1];
							strKeyNames[0] = (node.getFirstChild() == null) ? "" : ((Text) node.getFirstChild())
									.getData();
							hKeyInfo.strKeyNames = strKeyNames;
						}
					}
				}
			}
			// KeyValue
			NodeList nlKeyValues = elemKeyInfo.getElementsByTagNameNS("*",
					"KeyValue");
			Vector vecKeyValues = new Vector();
			for (int i = 0; nlKeyValues.getLength() != 0
					&& i < nlKeyValues.getLength(); i++) {
				Element elemKeyValue = (Element) nlKeyValues.item(i);
				CGKeyValueHandle hKeyValue = new CGKeyValueHandle();
				// RSAKeyValue
				NodeList nlRSAKeyValues = elemKeyValue.getElementsByTagNameNS(
						"*", "RSAKeyValue");

				if (nlRSAKeyValues != null && nlRSAKeyValues.getLength() != 0) {
					int size = nlRSAKeyValues.getLength();
					CGRSAKeyValueHandle[] hRSAKeyValues = new CGRSAKeyValueHandle[size];
					for (int k = 0; k < size; k++) {
						Element elemRSAKeyValue = (Element) nlRSAKeyValues
								.item(k);
						if (elemRSAKeyValue == null)
							continue;
						CGRSAKeyValueHandle hRSAKeyValue = new CGRSAKeyValueHandle();
						hRSAKeyValue.strModulus = getTextFromElementInParent(
								elemRSAKeyValue,
								"Modulus");
						hRSAKeyValue.strExponent = getTextFromElementInParent(
								elemRSAKeyValue,
								"Exponent");
						hRSAKeyValues[k] = hRSAKeyValue;
					}
					hKeyValue.hRSAKeyValues = hRSAKeyValues;
				}
				vecKeyValues.add(hKeyValue);
			}
			CGKeyValueHandle[] hKeyValues = null;
			if (vecKeyValues.size() != 0) {
				hKeyValues = new CGKeyValueHandle[vecKeyValues.size()];
				for (int n = 0; n < vecKeyValues.size(); n++) {
					hKeyValues[n] = (CGKeyValueHandle) vecKeyValues
							.elementAt(n);
				}
			}
			hKeyInfo.hKeyValues = hKeyValues;
			hEncType.hKeyInfo = hKeyInfo;
		}
	}

	/**
	 * Parses into a fresh EncryptedKey handle; reference lists and the carried name are added by
	 * internalParseEncryptedKey.
	 */
	private CGEncryptedKeyHandle doParseEncryptedKey(Element elemEncType) {
		CGEncryptedKeyHandle hEncKey = new CGEncryptedKeyHandle();
		internalParseEncryptedType(hEncKey, elemEncType);
		return hEncKey;
	}

	public CGEncryptedDataHandle internalParseEncryptedData(
			Element elemEncData) {
		CGEncryptedDataHandle hEncData = new CGEncryptedDataHandle();
		internalParseEncryptedType(hEncData, elemEncData);

		return hEncData;
	}

	/**
	 * Finds the element through IdResolver and accepts it only when its local name is
	 * EncryptedData; otherwise returns null with CGXML_RTN_NO_ENCRYPTEDDATA.
	 */
	public CGEncryptedDataHandle internalParseEncryptedData(Document doc,
			String strId) {
		Element elemRltNode = null;
		String strLocalName = null;
		CGEncryptedDataHandle hEncData = null;
		elemRltNode = IdResolver.getElementById(doc, strId);
		if (elemRltNode == null) {
			iErrorCode = CGXML_RTN_NO_ENCRYPTEDDATA;
			strErrorMessage = "No Element with specified IDs are found. ID: "
					+ strId;
			cat.fatal("Specific Id:" + strId + ", not exist!");
			return null;
		}
		strLocalName = elemRltNode.getLocalName();
		if (!strLocalName.equals("EncryptedData")) {
			iErrorCode = CGXML_RTN_NO_ENCRYPTEDDATA;
			strErrorMessage = "No <EncryptedData> with specified IDs are found. ID: "
					+ strId;
			cat.fatal("Specific Id:" + strId + ", <EncryptedData> not exist!");
			return null;
		} else {
			hEncData = internalParseEncryptedData(elemRltNode);
		}
		return hEncData;
	}

	/**
	 * Unlike the EncryptedData lookup, the local name is not checked, so any element with this Id
	 * is parsed as an EncryptedKey.
	 */
	public CGEncryptedKeyHandle internalParseEncryptedKey(Document doc,
			String strId) {
		Element elemRltNode = null;

		CGEncryptedKeyHandle hEncKey = null;
		// Retrieve Element
		elemRltNode = IdResolver.getElementById(doc, strId);
		if (elemRltNode == null) {
			iErrorCode = CGXML_RTN_NO_ENCRYPTEDKEY;
			strErrorMessage = "No Element with specified IDs are found. ID: "
					+ strId;
			cat.fatal("Specific Id:" + strId + ", not exist!");
			return null;
		}
		hEncKey = internalParseEncryptedKey(elemRltNode);

		return hEncKey;
	}

	/**
	 * Adds to the shared fields every DataReference and KeyReference URI and the CarriedKeyName
	 * text. The reference lookups search the whole subtree in the xenc namespace, so references of
	 * an inner EncryptedKey are collected too.
	 */
	public CGEncryptedKeyHandle internalParseEncryptedKey(Element elemEncKey) {
		CGEncryptedKeyHandle hEncKey = new CGEncryptedKeyHandle();

		hEncKey = doParseEncryptedKey(elemEncKey);
		hEncKey.hReferenceList = new CGReferenceListHandle();
		// DataReference
		NodeList nlDataRef = elemEncKey.getElementsByTagNameNS(
				CG_NAMESPACE_XMLENCNS,
				"DataReference");
		if (nlDataRef != null && nlDataRef.getLength() != 0) {
			int iDataRef = nlDataRef.getLength();
			hEncKey.hReferenceList.hRefDataReferences = new CGRefDataReferenceHandle[iDataRef];
			for (int i = 0; i < iDataRef; i++) {
				Element elemRef = (Element) nlDataRef.item(i);
				hEncKey.hReferenceList.hRefDataReferences[i] = new CGRefDataReferenceHandle();
				hEncKey.hReferenceList.hRefDataReferences[i].strURI = elemRef
						.getAttribute("URI");
			}
		}
		// KeyReference
		NodeList nlKeyRef = elemEncKey.getElementsByTagNameNS(
				CG_NAMESPACE_XMLENCNS,
				"KeyReference");
		if (nlKeyRef != null && nlKeyRef.getLength() != 0) {
			int iKeyRef = nlKeyRef.getLength();
			hEncKey.hReferenceList.hRefKeyReferences = new CGRefKeyReferenceHandle[iKeyRef];
			for (int i = 0; i < iKeyRef; i++) {
				Element elemRef = (Element) nlKeyRef.item(i);
				hEncKey.hReferenceList.hRefKeyReferences[i] = new CGRefKeyReferenceHandle();
				hEncKey.hReferenceList.hRefKeyReferences[i].strURI = elemRef
						.getAttribute("URI");
			}
		}

		// CarriedKeyName
		Element elemCarriedKeyName = (Element) elemEncKey
				.getElementsByTagNameNS(CG_NAMESPACE_XMLENCNS,
						"CarriedKeyName").item(0);
		if (elemCarriedKeyName != null) {
			Text txtCarriedKeyNameVal = (Text) elemCarriedKeyName
					.getFirstChild();
			if (txtCarriedKeyNameVal != null) {
				hEncKey.hCarriedKeyName = new CGCarriedKeyNameHandle();
				hEncKey.hCarriedKeyName.strCarriedKeyName = txtCarriedKeyNameVal
						.getData();
			}
		}
		return hEncKey;
	}

	/**
	 * Two passes over all DataReference elements: the first counts, the second parses, so the
	 * array has no empty slots. A match needs the DataReference's grandparent to be named
	 * EncryptedKey and its URI minus the first character to equal strId, e.g. "#ed1" matches
	 * "ed1".
	 */
	private CGEncryptedKeyHandle[] findAllMatchedEncKeyWithReferenceList(
			Document doc, String strId) {
		CGEncryptedKeyHandle[] hEncKeys = null;
		NodeList nlst = doc.getElementsByTagNameNS(
				CG_NAMESPACE_XMLENCNS,
				"DataReference");
		if (nlst == null) {
			return null;
		}
		int iElementWithDataReference = nlst.getLength();
		if (iElementWithDataReference == 0) {
			return null;
		}
		String strParentLocalName;
		String strDataReference;
		int iFindMatch = 0;
		for (int i = 0; i < iElementWithDataReference; i++) {
			strParentLocalName = nlst.item(i).getParentNode().getParentNode()
					.getLocalName();
			if (strParentLocalName == null) {
				continue;
			}
			if (strParentLocalName.equals("EncryptedKey")) { // Need refine
																// name, with
																// prefix
																// namespace.
				strDataReference = ((Element) nlst.item(i)).getAttribute("URI");
				if (strId.equals(strDataReference.substring(1))) {
					iFindMatch++;
				}
			}
		}
		if (iFindMatch == 0) {
			return null;
		}
		hEncKeys = new CGEncryptedKeyHandle[iFindMatch];
		int iMatchIndex = 0;
		for (int i = 0; i < iElementWithDataReference; i++) {
			strParentLocalName = nlst.item(i).getParentNode().getParentNode()
					.getLocalName();
			if (strParentLocalName == null) {
				continue;
			}
			if (strParentLocalName.equals("EncryptedKey")) { // Need refine
																// name, with
																// prefix
																// namespace.
				strDataReference = ((Element) nlst.item(i)).getAttribute("URI");
				if (strId.equals(strDataReference.substring(1))) {
					hEncKeys[iMatchIndex] = internalParseEncryptedKey((Element) nlst
							.item(i).getParentNode().getParentNode());
					iMatchIndex++;
				}
			}
		}

		return hEncKeys;
	}

	/**
	 * Finds EncryptedKey elements whose direct CarriedKeyName text equals strKeyName exactly,
	 * counting first and parsing second like the ReferenceList search.
	 */
	private CGEncryptedKeyHandle[] findAllMatchedEncKeyWithCarriedKeyName(
			Document doc, String strKeyName) {
		CGEncryptedKeyHandle[] hEncKeys = null;
		NodeList nlst = doc.getElementsByTagNameNS(
				CG_NAMESPACE_XMLENCNS,
				"CarriedKeyName");
		int iElementWithCarriedKeyName = nlst.getLength();
		if (iElementWithCarriedKeyName == 0) {
			return null;
		}
		String strParentLocalName;
		int iFindMatch = 0;
		Text txtCarriedKeyNameVal;
		for (int i = 0; i < iElementWithCarriedKeyName; i++) {
			strParentLocalName = nlst.item(i).getParentNode().getLocalName();
			if (strParentLocalName == null) {
				continue;
			}
			if (strParentLocalName.equals("EncryptedKey")) {
				txtCarriedKeyNameVal = (Text) nlst.item(i).getFirstChild();
				if (txtCarriedKeyNameVal != null) {
					String strCKeyName = txtCarriedKeyNameVal.getData();
					if (strCKeyName.equals(strKeyName)) {
						iFindMatch++;
					}
				}
			}
		}
		if (iFindMatch == 0) {
			return null;
		}
		hEncKeys = new CGEncryptedKeyHandle[iFindMatch];
		int iMatchIndex = 0;
		for (int i = 0; i < iElementWithCarriedKeyName; i++) {
			strParentLocalName = nlst.item(i).getParentNode().getLocalName();
			if (strParentLocalName == null) {
				continue;
			}
			if (strParentLocalName.equals("EncryptedKey")) {
				txtCarriedKeyNameVal = (Text) nlst.item(i).getFirstChild();
				if (txtCarriedKeyNameVal != null) {
					String strCKeyName = txtCarriedKeyNameVal.getData();
					if (strCKeyName.equals(strKeyName)) {
						
						hEncKeys[iMatchIndex] = internalParseEncryptedKey((Element) nlst
								.item(i).getParentNode());
						iMatchIndex++;
					}
				}
			}
		}

		return hEncKeys;
	}

	/**
	 * Maps each level-one key to the chain found from it; keys without a chain are left out, and
	 * the encryption code then has each such key wrap the working key directly.
	 */
	private HashMap BuildProcessEncKeyChainMap(Object[] hObjEncKeys) {
		HashMap mapEncKeytoEncKeys = new HashMap();
		CGEncryptedKeyHandle hRootEncKey;
		for (int i = 0; i < hObjEncKeys.length; i++) {
			hRootEncKey = (CGEncryptedKeyHandle) hObjEncKeys[i];
			ArrayList aryChainList = doProcessResolveEncKeyChain(hRootEncKey);
			if (aryChainList == null || aryChainList.size() == 0) {
				// Found Nothing.
				continue;
			}
			// Add to MapLists
			mapEncKeytoEncKeys.put(hRootEncKey, aryChainList);
		}
		return mapEncKeytoEncKeys;
	}

	/**
	 * Returns a newly parsed handle for the first EncryptedKey in the xenc namespace below
	 * elemEncType, or null when there is no KeyInfo or no inner key marker. The search covers
	 * descendants only, so an EncryptedKey never finds itself.
	 */
	private CGEncryptedKeyHandle KeyInfoRetrieveInnerEncKey(
			CGKeyInfoHandle hKeyInfo, Element elemEncType) {
		if (hKeyInfo == null) {
			return null;
		}
		if (hKeyInfo.hEncKey == null) {
			return null;
		}
		// Read Inner EncryptedKey Element
		Element elemEncKey = (Element) elemEncType.getElementsByTagNameNS(
				CG_NAMESPACE_XMLENCNS,
				"EncryptedKey").item(0);
		CGEncryptedKeyHandle hTmplEncKey = internalParseEncryptedKey(elemEncKey);

		return hTmplEncKey;
	}

	/**
	 * Uses only the first key name and searches the whole document for EncryptedKeys carrying it;
	 * null when there is no name, it is empty, or nothing matches.
	 */
	private CGEncryptedKeyHandle[] KeyInfoRetrieveEncKeyByKeyName(
			CGKeyInfoHandle hKeyInfo, Element elemEncType) {
		if (hKeyInfo == null) {
			return null;
		}
		if (hKeyInfo.strKeyNames == null
				|| hKeyInfo.strKeyNames[0].length() == 0) {
			return null;
		}
		String strKeyName = hKeyInfo.strKeyNames[0];
		CGEncryptedKeyHandle[] hTmplEncKeys = findAllMatchedEncKeyWithCarriedKeyName(
				elemEncType.getOwnerDocument(), strKeyName);
		if (hTmplEncKeys == null || hTmplEncKeys.length == 0) {
			return null;
		}
		return hTmplEncKeys;
	}

	/**
	 * Follows a RetrievalMethod only when Type and URI are both non-empty and the URI is a
	 * same-document "#id"; the target must be an EncryptedKey, otherwise null.
	 */
	private CGEncryptedKeyHandle KeyInfoRetrieveEncKeyByRetrievalMethod(
			CGKeyInfoHandle hKeyInfo, Element elemEncType) {
		if (hKeyInfo == null) {
			return null;
		}
		if (hKeyInfo.hRetrievalMethod == null) {
			return null;
		}
		if (hKeyInfo.hRetrievalMethod.strType == null
				|| hKeyInfo.hRetrievalMethod.strType.length() == 0) {
			return null;
		}
		if (hKeyInfo.hRetrievalMethod.strURI == null
				|| hKeyInfo.hRetrievalMethod.strURI.length() == 0) {
			return null;
		}
		Element elemGetByURI = null;
		if (hKeyInfo.hRetrievalMethod.strURI.charAt(0) == '#') // ID
		{
			String strRefURI = hKeyInfo.hRetrievalMethod.strURI.substring(1);
			// Retrieve Element
			elemGetByURI = IdResolver.getElementById(
					elemEncType.getOwnerDocument(), strRefURI); // Find From the
																// root element
			if (elemGetByURI == null) {
				return null;
			}
		} else {
			cat.fatal("RetrievalMethod support # only now.");
			return null;
		}
		if (!elemGetByURI.getLocalName().equals("EncryptedKey")) {
			return null;
		}
		// Parse
		CGEncryptedKeyHandle hTmplEncKey = internalParseEncryptedKey(elemGetByURI);

		return hTmplEncKey;
	}

	/**
	 * Finds EncryptedKeys whose ReferenceList points at strID with a DataReference; used as the
	 * last fallback when no key was found through KeyInfo.
	 */
	private CGEncryptedKeyHandle[] KeyInfoRetrieveEncKeyByNextKeyReference(
			String strID, Element elemEncType) {
		CGEncryptedKeyHandle[] hEncKeys = null;

		if (strID == null || strID.length() == 0) {
			return null;
		}
		cat.fatal(new StringBuffer("ByNextKeyReference : ").append(strID)
				.toString());
		hEncKeys = findAllMatchedEncKeyWithReferenceList(
				elemEncType.getOwnerDocument(), strID);
		if (hEncKeys == null || hEncKeys.length == 0) {
			return null;
		}

		return hEncKeys;
	}

	/**
	 * Follows one path from a root key: at each step it prefers an inner EncryptedKey, then a
	 * RetrievalMethod target, then the first key found by KeyName, adds a KeyReference to the
	 * current key into the next key's ReferenceList, and moves on. It stops when no step finds a
	 * key or the next element was already visited. The root is not in the returned list, and null
	 * means no further key.
	 */
	private ArrayList doProcessResolveEncKeyChain(
			CGEncryptedKeyHandle hRootEncKey) {
		ArrayList aryObjs = new ArrayList();
		CGEncryptedKeyHandle hTmpInnerEncKey = null;
		CGEncryptedKeyHandle hTmpRetrievalKey = null;
		CGEncryptedKeyHandle hNextFindEncKey = hRootEncKey;

		CGEncryptedKeyHandle[] hTmpEncKeysByKeyName = null;
		// Tracks DOM elements rather than handles, since each lookup parses a new handle for the
		// same element; reaching a recorded element again ends the walk.
		HashSet setVisitedElems = new HashSet();
		setVisitedElems.add(hRootEncKey.elemCachedEncType);

		// EncKey Chain Find: follow inner EncryptedKey, then RetrievalMethod,
		// then KeyName until nothing more is found or an EncryptedKey
		// element already in the chain is reached again
		boolean bFindByInnerEncKey = true;
		boolean bFindByKeyName = true;
		boolean bFindByRetrievalMethod = false;
		do {
			// InnerElement
			hTmpInnerEncKey = KeyInfoRetrieveInnerEncKey(
					hNextFindEncKey.hKeyInfo, hNextFindEncKey.elemCachedEncType);
			if (hTmpInnerEncKey == null) {
				// Retrieval Method
				bFindByInnerEncKey = false;
				hTmpRetrievalKey = KeyInfoRetrieveEncKeyByRetrievalMethod(
						hNextFindEncKey.hKeyInfo, hNextFindEncKey.elemCachedEncType);
				if (hTmpRetrievalKey == null) {
					bFindByRetrievalMethod = false;
					// KeyName
					hTmpEncKeysByKeyName = KeyInfoRetrieveEncKeyByKeyName(
							hNextFindEncKey.hKeyInfo, hNextFindEncKey.elemCachedEncType);
					if (hTmpEncKeysByKeyName == null) {
						bFindByKeyName = false;
					} else {
						if (!setVisitedElems
								.add(hTmpEncKeysByKeyName[0].elemCachedEncType)) {
							break;
						}
						bFindByKeyName = true;
						// Add Reflist
						CGXML_AddReferenceList(hNextFindEncKey,
								hTmpEncKeysByKeyName[0]);
						hNextFindEncKey = hTmpEncKeysByKeyName[0];
						aryObjs.add(hNextFindEncKey);
					}
				} else {
					if (!setVisitedElems.add(hTmpRetrievalKey.elemCachedEncType)) {
						break;
					}
					bFindByRetrievalMethod = true;
					// Add Reflist
					CGXML_AddReferenceList(hNextFindEncKey, hTmpRetrievalKey);
					hNextFindEncKey = hTmpRetrievalKey;
					aryObjs.add(hNextFindEncKey);
				}
			} else {
				if (!setVisitedElems.add(hTmpInnerEncKey.elemCachedEncType)) {
					break;
				}
				bFindByInnerEncKey = true;
				// Add Reflist
				CGXML_AddReferenceList(hNextFindEncKey, hTmpInnerEncKey);
				hNextFindEncKey = hTmpInnerEncKey;
				aryObjs.add(hNextFindEncKey);

			}
		} while (bFindByInnerEncKey || bFindByKeyName || bFindByRetrievalMethod);
		if (aryObjs == null || aryObjs.size() == 0) {
			return null;
		}
		return aryObjs;
	}

	/**
	 * Two handles count as the same when equals says so or their strId values match, so two
	 * elements sharing one Id value are listed once.
	 */
	private boolean EncKeyListContainEncKey(ArrayList aryObjs,
			CGEncryptedKeyHandle hEncKey) {
		if (aryObjs.contains(hEncKey)) {
			return true;
		} else {
			Object[] aryobj = aryObjs.toArray();
			for (int i = 0; i < aryobj.length; i++) {
				if (((CGEncryptedKeyHandle) aryobj[i]).strId.equals(
						hEncKey.strId)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Returns the first handle whose strId equals the given value, or null for an empty or null
	 * list.
	 */
	private CGEncryptedKeyHandle EncKeyListContainEncKey(ArrayList aryObjs,
			String strEncKeyId) {
		if (aryObjs == null || aryObjs.size() == 0) {
			return null;
		}
		Object[] aryobj = aryObjs.toArray();
		for (int i = 0; i < aryobj.length; i++) {
			if (((CGEncryptedKeyHandle) aryobj[i]).strId
					.equals(strEncKeyId)) {
				return (CGEncryptedKeyHandle) aryobj[i];
			}
		}

		return null;
	}


  /**
   * Collects the level-one keys of an EncryptedData: its inner EncryptedKey, every key found by
   * KeyName, then the RetrievalMethod target, skipping ones already listed, and adds a
   * DataReference to the EncryptedData into each added key's ReferenceList. Only when none is
   * found does it fall back to keys whose ReferenceList already names the EncryptedData; those get
   * no new DataReference. Returns null when nothing is found.
   */
  private ArrayList doProcessResolveEncData(CGEncryptedDataHandle hEncData)
  {
    ArrayList aryObjs = new ArrayList();

    CGEncryptedKeyHandle hTmpInnerEncKey = KeyInfoRetrieveInnerEncKey(hEncData.hKeyInfo, hEncData.elemCachedEncType);

    if (hTmpInnerEncKey != null)
    {
      CGXML_AddReferenceList(hEncData, hTmpInnerEncKey);
      aryObjs.add(hTmpInnerEncKey);
    }

    CGEncryptedKeyHandle[] hTmpEncKeysByKeyName = KeyInfoRetrieveEncKeyByKeyName(hEncData.hKeyInfo, hEncData.elemCachedEncType);

    if (hTmpEncKeysByKeyName != null) {
      for (int i = 0; i < hTmpEncKeysByKeyName.length; i++)
      {
        if (!EncKeyListContainEncKey(aryObjs, hTmpEncKeysByKeyName[i]))
        {
          CGXML_AddReferenceList(hEncData, hTmpEncKeysByKeyName[i]);

          aryObjs.add(hTmpEncKeysByKeyName[i]);
        }
      }

    }

    CGEncryptedKeyHandle hTmpRetrievalKey = KeyInfoRetrieveEncKeyByRetrievalMethod(hEncData.hKeyInfo, hEncData.elemCachedEncType);

    if ((hTmpRetrievalKey != null) && (!EncKeyListContainEncKey(aryObjs, hTmpRetrievalKey)))
    {
      CGXML_AddReferenceList(hEncData, hTmpRetrievalKey);
      aryObjs.add(hTmpRetrievalKey);
    }
    if ((aryObjs == null) || (aryObjs.size() == 0))
    {
      CGEncryptedKeyHandle[] hTmpKeyReferences = KeyInfoRetrieveEncKeyByNextKeyReference(hEncData.strId, hEncData.elemCachedEncType);
      if (hTmpKeyReferences != null) {
        for (int i = 0; i < hTmpKeyReferences.length; i++)
        {
          if (!EncKeyListContainEncKey(aryObjs, hTmpKeyReferences[i])) {
            aryObjs.add(hTmpKeyReferences[i]);
          }
        }
      }
    }
    if ((aryObjs == null) || (aryObjs.size() == 0)) {
      return null;
    }

    return aryObjs;
  }

  private HashMap internalParseSpecificEncTypeId(Document docTmpl, String strEncTypeId)
  {
    // Returns a one-entry map from the parsed template EncryptedData to its level-one key list,
    // which may be null; an Id naming an EncryptedKey or any other element returns null.
    Element elemRltNode = IdResolver.getElementById(docTmpl, strEncTypeId);
    if (elemRltNode == null)
    {
      this.iErrorCode = CGXML_RTN_NO_ENCRYPTEDDATA;
      this.strErrorMessage = new StringBuffer().append("No Element with specified IDs are found. ID: ").append(strEncTypeId).toString();

      cat.fatal(new StringBuffer().append("Specific Id:").append(strEncTypeId).append(", not exist!").toString());
      return null;
    }

    String strRltLocalName = elemRltNode.getLocalName();

    if (strRltLocalName.equals("EncryptedData")) {
      CGEncryptedDataHandle hTmplEncData = internalParseEncryptedData(elemRltNode);
      ArrayList aryFSEncKeyObjList = doProcessResolveEncData(hTmplEncData);
      HashMap mapRelEncDataToEncKeyList = new HashMap();
      mapRelEncDataToEncKeyList.put(hTmplEncData, aryFSEncKeyObjList);
      return mapRelEncDataToEncKeyList;
    }if (strRltLocalName.equals("EncryptedKey"))
    {
      cat.fatal("Not support <EncryptedKey> now.");
      return null;
    }
    cat.fatal(new StringBuffer().append("Specific Id:").append(strEncTypeId).append(", is not valid <EncryptedData> or <EncryptedKey> element!").toString());

    return null;
  }

  /**
   * Imports a copy of the key's element into the target document and appends it as the last child
   * of the located element's parent, so it becomes a later sibling; returns the whole document as
   * UTF-8.
   */
  public String CGXML_DocAddEncryptKey(Element elemLocateEncType, CGEncryptedKeyHandle hEncKey)
  {
    Element elemInsetParent = (Element)elemLocateEncType.getParentNode();
    Element elemImport = (Element)elemLocateEncType.getOwnerDocument().importNode(hEncKey.elemCachedEncType, true);

    elemInsetParent.appendChild(elemImport);

    ByteArrayOutputStream osByte = new ByteArrayOutputStream();

    XMLUtils.outputDOM(elemInsetParent.getOwnerDocument(), osByte);
    try
    {
      return new String(osByte.toByteArray(), "UTF-8");
    }
    catch (UnsupportedEncodingException e) {
      e.printStackTrace();
    }return null;
  }

  /**
   * Adds one more EncryptedKey to an existing encrypted document. The template key and the
   * EncryptedData or EncryptedKey are found by Id, the callback's working key is checked by
   * decrypting the located CipherValue, the working key is encrypted into the template key, and a
   * copy of that key is appended next to the located element. No transport key is passed to
   * doProcessEncryptKeyValue, so only an RSA template key with a certificate can be filled; a
   * TripleDES one returns null with CGXML_RTN_LOSE_TRANSPORTKEY.
   */
  public String CGXML_CoEncryptByTemplateWithId(InputStream isXML, InputStream isXMLTmpl, String strXMLEncTypeId, String strNewTmplEncKeyeId, int iFlags, CGXML_SecureCB hCrypt)
  {
    try
    {
      Document docTmpl = createDocument(isXMLTmpl);

      Document doc = createDocument(isXML);

      CGEncryptedKeyHandle hEncTmplKey = internalParseEncryptedKey(docTmpl, strNewTmplEncKeyeId);

      if (hEncTmplKey == null)
      {
        cat.fatal("internalParseEncryptedKey fail");
        return null;
      }

      Element elemXMLEncType = IdResolver.getElementById(doc, strXMLEncTypeId);
      if (elemXMLEncType == null)
      {
        this.iErrorCode = CGXML_RTN_NO_ENCRYPTEDDATA;
        this.strErrorMessage = new StringBuffer().append("No Element with specified IDs are found. ID: ").append(strXMLEncTypeId).toString();

        cat.fatal(new StringBuffer().append("Specific Id:").append(strXMLEncTypeId).append(", not exist!").toString());
        return null;
      }

      String strLocalName = elemXMLEncType.getLocalName();

      // Fetched once and used both for the check below and as the value wrapped into the template
      // key.
      byte[] baFirstSymWorkingKey = hCrypt.getSymWorkingKeyValue();

      if ((baFirstSymWorkingKey == null) || (baFirstSymWorkingKey.length == 0))
      {
        cat.fatal("Working-SymKey value is null");
        return null;
      }

      String strCipherValue = "";
      int iEncryptionMethod = -1;
      Element elemLocate = null;

      if (strLocalName.equals("EncryptedData")) {
        CGEncryptedDataHandle hExistEncData = internalParseEncryptedData(elemXMLEncType);
        strCipherValue = hExistEncData.hCipherData.strCipherVal;
        iEncryptionMethod = hExistEncData.hEncryptionMethod.iEncryptionMethod;
        elemLocate = hExistEncData.elemCachedEncType;
        // Adds a DataReference to the located EncryptedData into the template key before it is
        // copied, so the appended key points back at it.
        CGXML_AddReferenceList(hExistEncData, hEncTmplKey);
      } else if (strLocalName.equals("EncryptedKey"))
      {
        CGEncryptedKeyHandle hExistEncKey = internalParseEncryptedKey(elemXMLEncType);
        strCipherValue = hExistEncKey.hCipherData.strCipherVal;
        iEncryptionMethod = hExistEncKey.hEncryptionMethod.iEncryptionMethod;
        elemLocate = hExistEncKey.elemCachedEncType;
        // For an EncryptedKey target a KeyReference is added instead.
        CGXML_AddReferenceList(hExistEncKey, hEncTmplKey);
      } else {
        this.iErrorCode = CGXML_RTN_NO_ENCRYPTEDDATA;
        this.strErrorMessage = new StringBuffer().append("No EncryptedType Element with specified IDs are found. ID: ").append(strXMLEncTypeId).toString();

        cat.fatal(new StringBuffer().append("Specific EncryptedType Id:").append(strXMLEncTypeId).append(", not exist!").toString());
        return null;
      }

      if ((strCipherValue == null) || (strCipherValue.length() == 0)) {
        this.iErrorCode = CGXML_RTN_NO_CIPHERVALUE;
        this.strErrorMessage = new StringBuffer().append("EncryptedType Id:").append(strXMLEncTypeId).append(", CipherValue not exist!").toString();

        cat.fatal(new StringBuffer().append("EncryptedType Id:").append(strXMLEncTypeId).append(", CipherValue not exist!").toString());
        return null;
      }

      byte[] baCipher = Base64Utils.decode(strCipherValue);
      switch (iEncryptionMethod) {
      case CGXML_METHOD_ENC_RSAES_PKCS1_V1_5:
        this.iErrorCode = CGXML_RTN_INVALID_ENCRYPTION_ALG;
        this.strErrorMessage = "Not Support RSA V1-5!";
        cat.fatal("Not Support RSA V1-5!");
        return null;
      case CGXML_METHOD_ENC_TRIPLEDES_CBC:
        // Decrypting the existing cipher checks that the working key is the right one
        byte[] baclear = hCrypt.pureSymDecrypt(baCipher, baFirstSymWorkingKey, null, CGXML_METHOD_ENC_TRIPLEDES_CBC);

        // An empty or null result counts as a wrong key; the plaintext itself is not used further.
        if ((baclear == null) || (baclear.length == 0)) {
          this.iErrorCode = hCrypt.getErrorCode();
          this.strErrorMessage = new StringBuffer().append(hCrypt.getErrorMessage()).append(", Working Key Value is incorrect for Id:").append(strXMLEncTypeId).toString();

          cat.fatal(this.strErrorMessage);
          return null;
        }
        break;
      default:
        this.iErrorCode = CGXML_RTN_INVALID_ENCRYPTION_ALG;
        this.strErrorMessage = "Incorrect EncryptionMethod Algorithm";
        return null;
      }

      CGEncryptedKeyHandle hRtnEncKey = doProcessEncryptKeyValue(hEncTmplKey, baFirstSymWorkingKey, null, hCrypt);

      if (hRtnEncKey == null)
      {
        cat.fatal("doProcessEncryptKeyValue fail.");
        return null;
      }

      // The handle's element belongs to the template document; CGXML_DocAddEncryptKey imports a
      // copy, with its new CipherValue and reference entry, into doc.
      return CGXML_DocAddEncryptKey(elemLocate, hEncTmplKey);
    }
    catch (ParserConfigurationException e)
    {
      this.strErrorMessage = new StringBuffer().append("Parser Error: ").append(e.getMessage()).toString();
      this.iErrorCode = CGXML_RTN_PARSER_ERROR;
      cat.fatal(new StringBuffer().append("[").append(this.iErrorCode).append("]").append(this.strErrorMessage).toString(), e);
    }
    catch (SAXException e)
    {
      this.strErrorMessage = new StringBuffer().append("XML Format Error: ").append(e.getMessage()).toString();
      this.iErrorCode = CGXML_RTN_PARSER_ERROR;
      cat.fatal(new StringBuffer().append("[").append(this.iErrorCode).append("]").append(this.strErrorMessage).toString(), e);
    }
    catch (IOException e)
    {
      this.strErrorMessage = new StringBuffer().append("Input XML Error: ").append(e.getMessage()).toString();
      this.iErrorCode = CGXML_RTN_PARSER_ERROR;
      cat.fatal(new StringBuffer().append("[").append(this.iErrorCode).append("]").append(this.strErrorMessage).toString(), e);
    }
    catch (IllegalArgumentException e) {
      this.strErrorMessage = e.getMessage();
      cat.fatal(new StringBuffer().append("[").append(this.iErrorCode).append("]").append(this.strErrorMessage).toString(), e);
    }

    return null;
  }

  /**
   * Encrypts part of isXML with an EncryptedData template: the template EncryptedData with
   * strEncTypeId supplies the method, Type and key structure; its level-one keys and their chains
   * come from doProcessResolveEncData and BuildProcessEncKeyChainMap; the content chosen by
   * strXMLId is canonicalized and TripleDES-encrypted with the callback's working key; every key
   * in every chain is filled; and the EncryptedData plus its standalone keys are placed into the
   * document.
   */
  public String CGXML_EncryptByTemplateWithId(InputStream isXML, InputStream isXMLTmplEncData, String strXMLId, String strEncTypeId, int iFlags, CGXML_SecureCB hCrypt)
  {
    String strRtnEncXML = "";
    try
    {
      Document docTmpl = createDocument(isXMLTmplEncData);

      Document doc = createDocument(isXML);

      HashMap mapEncDataToEncKeyLevel_1 = internalParseSpecificEncTypeId(docTmpl, strEncTypeId);

      if ((mapEncDataToEncKeyLevel_1 == null) || (mapEncDataToEncKeyLevel_1.isEmpty()))
      {
        cat.fatal(new StringBuffer().append("internal Parse with specified Id is fail. Id:").append(strEncTypeId).toString());
        return null;
      }

      // The map has one entry, so this loop runs once; bEncKeyInTemplate turns false when the
      // EncryptedData found no keys, and only then is the key-wrapping step skipped.
      Iterator it = mapEncDataToEncKeyLevel_1.values().iterator();
      boolean bEncKeyInTemplate = true;

      HashMap mapEncKeyToEncKey = new HashMap();
      while (it.hasNext())
      {
        ArrayList aryObjListLevel1 = (ArrayList)it.next();
        if ((aryObjListLevel1 == null) || (aryObjListLevel1.size() == 0)) {
          bEncKeyInTemplate = false;
        }
        else
        {
          Object[] objAllKeys = aryObjListLevel1.toArray();
          mapEncKeyToEncKey = BuildProcessEncKeyChainMap(objAllKeys);
        }

      }

      Iterator itKeySet = mapEncDataToEncKeyLevel_1.keySet().iterator();
      CGEncryptedDataHandle hThisEncData = null;

      if (itKeySet.hasNext()) {
        hThisEncData = (CGEncryptedDataHandle)itKeySet.next();
      }
      byte[] baXMLSerialization = null;

      // Type decides what is serialized: Element serializes the target element, Content its
      // children, and otherwise a text/xml MimeType serializes the whole document; a missing Type
      // reads as "" and falls through to the MimeType test.
      if (hThisEncData.strType.equals(strCG_XMLENC_EncryptedData_ELEMENT))
        baXMLSerialization = CGXML_XMLGetSerialization(doc, strXMLId, CGXML_ALGORITHM_TRANSFORM_C14N_OMITCOMMENT, false, false);
      else if (hThisEncData.strType.equals(strCG_XMLENC_EncryptedData_CONTENT))
        baXMLSerialization = CGXML_XMLGetSerialization(doc, strXMLId, CGXML_ALGORITHM_TRANSFORM_C14N_OMITCOMMENT, true, false);
      else if (hThisEncData.strMimeType.equals(strCG_XMLENC_EncryptedData_ENTIREXML))
        baXMLSerialization = CGXML_XMLGetSerialization(doc, null, CGXML_ALGORITHM_TRANSFORM_C14N_OMITCOMMENT, true, true);
      else {
        cat.fatal(new StringBuffer().append("<EncryptedData> Type :").append(hThisEncData.strType).append(" , is not valid").toString());

        this.strErrorMessage = new StringBuffer().append("<EncryptedData> Type :").append(hThisEncData.strType).append(" , is not valid").toString();
        return null;
      }

      if ((baXMLSerialization == null) || (baXMLSerialization.length == 0)) {
        return null;
      }

      byte[] baFinalEncingSymKey = null;
      byte[] baCipher = null;
      // The working key both encrypts the content and is the value the first key of each chain
      // wraps.
      byte[] baRealSetWorkingKey = hCrypt.getSymWorkingKeyValue();
      if ((baRealSetWorkingKey == null) || (baRealSetWorkingKey.length == 0))
      {
        cat.fatal("Working-Key Value is null or empty");
        this.strErrorMessage = "Working-Key Value is null or empty";
        this.iErrorCode = CGXML_RTN_INVALID_ENCRYPTION_ALG;
        return null;
      }

      if (hThisEncData.hEncryptionMethod.iEncryptionMethod == CGXML_METHOD_ENC_TRIPLEDES_CBC)
      {
        // No IV is passed, so its handling is left to the callback.
        baCipher = hCrypt.pureSymEncrypt(baXMLSerialization, baRealSetWorkingKey, null, CGXML_METHOD_ENC_TRIPLEDES_CBC);

        if (baCipher == null)
        {
          cat.fatal("pureSymEncrypt fail");
          return null;
        }

        // The ciphertext goes into the template's cached CipherValue, so it travels with the
        // EncryptedData when that element is imported into doc.
        Text txtCipher = docTmpl.createTextNode(Base64Utils.encodeChunked(baCipher));
        hThisEncData.elemCachedCipherValue.appendChild(txtCipher);

        if (bEncKeyInTemplate)
        {
          // Fetched once; every chainless root and the last key of every chain wrap under it.
          baFinalEncingSymKey = hCrypt.getSymFinalTransportKeyValue();

          ArrayList aryInsertObjs = new ArrayList();

          ArrayList aryLevel1EncKeys = (ArrayList)mapEncDataToEncKeyLevel_1.get(hThisEncData);

          Object[] objAllKeys = aryLevel1EncKeys.toArray();

          for (int i = 0; i < objAllKeys.length; i++)
          {
            CGEncryptedKeyHandle hTmpEncKeyRoot = (CGEncryptedKeyHandle)objAllKeys[i];

            ArrayList aryTmpKeyChain = (ArrayList)mapEncKeyToEncKey.get(hTmpEncKeyRoot);

            // A private copy of the working key, used as the value wrapped by the first key of
            // each chain.
            byte[] baWorkingKey = new byte[baRealSetWorkingKey.length];
            System.arraycopy(baRealSetWorkingKey, 0, baWorkingKey, 0, baRealSetWorkingKey.length);

            // Without a chain, the root key wraps the working key directly under the final
            // transport key.
            if ((aryTmpKeyChain == null) || (aryTmpKeyChain.size() == 0)) {
              CGEncryptedKeyHandle htmpEncKey = doProcessEncryptKeyValue(hTmpEncKeyRoot, baRealSetWorkingKey, baFinalEncingSymKey, hCrypt);
              if (htmpEncKey == null) {
                return null;
              }

              // Keys whose parent is not KeyInfo live outside the EncryptedData, so they are
              // collected to be appended next to it; inner keys travel inside the EncryptedData
              // copy.
              if (!htmpEncKey.elemCachedEncType.getParentNode().getLocalName().equals("KeyInfo")) {
                aryInsertObjs.add(htmpEncKey);
              }

            }
            else
            {
              // Each key in the chain wraps the previous temporary key; the last one uses the final transport key
              CGEncryptedKeyHandle h_Now = hTmpEncKeyRoot;
              // Example with root R and chain [K1, K2]: R wraps the working key under temporary
              // key T1, K1 wraps T1 under a new T2, and K2, the last, wraps T2 under the final
              // transport key.
              byte[] baTempKey = hCrypt.genTemporyaryKeyValue();
              CGEncryptedKeyHandle hTmpEncKey = doProcessEncryptKeyValue(h_Now, baWorkingKey, baTempKey, hCrypt);
              if (hTmpEncKey == null) {
                return null;
              }

              if (!hTmpEncKey.elemCachedEncType.getParentNode().getLocalName().equals("KeyInfo")) {
                aryInsertObjs.add(hTmpEncKey);
              }
              Object[] objchain = aryTmpKeyChain.toArray();
              for (int j = 0; j < aryTmpKeyChain.size(); j++)
              {
                if (j != aryTmpKeyChain.size() - 1) {
                  h_Now = (CGEncryptedKeyHandle)objchain[j];
                  byte[] baTempTransportKey = hCrypt.genTemporyaryKeyValue();

                  if (doProcessEncryptKeyValue(h_Now, baTempKey, baTempTransportKey, hCrypt) == null) {
                    return null;
                  }

                  // T2 overwrites T1 in place; for TripleDES keys both are 24 bytes by now, since
                  // doProcessEncryptKeyValue accepted each as an encrypting key.
                  System.arraycopy(baTempTransportKey, 0, baTempKey, 0, baTempTransportKey.length);
                  if (!h_Now.elemCachedEncType.getParentNode().getLocalName().equals("KeyInfo")) {
                    aryInsertObjs.add(h_Now);
                  }

                }
                else
                {
                  h_Now = (CGEncryptedKeyHandle)objchain[j];
                  byte[] baTempTransportKey = hCrypt.getSymFinalTransportKeyValue();

                  if (doProcessEncryptKeyValue(h_Now, baTempKey, baTempTransportKey, hCrypt) == null) {
                    return null;
                  }
                  if (!h_Now.elemCachedEncType.getParentNode().getLocalName().equals("KeyInfo")) {
                    aryInsertObjs.add(h_Now);
                  }

                }

              }

            }

          }

          // Appends the collected standalone keys next to the EncryptedData and returns the
          // document as UTF-8.
          return CGXML_ReplaceEncryptToString(doc, strXMLId, hThisEncData, aryInsertObjs);
        }

        return CGXML_ReplaceEncryptToString(doc, strXMLId, hThisEncData, null);
      }if (hThisEncData.hEncryptionMethod.iEncryptionMethod == CGXML_METHOD_ENC_RSAES_PKCS1_V1_5)
      {
        cat.fatal("not support now");
        this.iErrorCode = CGXML_RTN_INVALID_ENCRYPTION_ALG;
        this.strErrorMessage = "Not support  EncryptionMethod Algorithm now";
        return null;
      }
      cat.fatal("<EncryptedData> EncryptionMethod  is not valid");
      this.strErrorMessage = "Incorrect EncryptionMethod Algorithm";
      this.iErrorCode = CGXML_RTN_INVALID_ENCRYPTION_ALG;
      return null;
    }
    catch (ParserConfigurationException e)
    {
      this.strErrorMessage = new StringBuffer().append("Parser Error: ").append(e.getMessage()).toString();
      this.iErrorCode = CGXML_RTN_PARSER_ERROR;
      cat.fatal(new StringBuffer().append("[").append(this.iErrorCode).append("]").append(this.strErrorMessage).toString(), e);
    }
    catch (SAXException e)
    {
      this.strErrorMessage = new StringBuffer().append("XML Format Error: ").append(e.getMessage()).toString();
      this.iErrorCode = CGXML_RTN_PARSER_ERROR;
      cat.fatal(new StringBuffer().append("[").append(this.iErrorCode).append("]").append(this.strErrorMessage).toString(), e);
    }
    catch (IOException e)
    {
      this.strErrorMessage = new StringBuffer().append("Input XML Error: ").append(e.getMessage()).toString();
      this.iErrorCode = CGXML_RTN_PARSER_ERROR;
      cat.fatal(new StringBuffer().append("[").append(this.iErrorCode).append("]").append(this.strErrorMessage).toString(), e);
    }
    catch (IllegalArgumentException e) {
      this.strErrorMessage = e.getMessage();
      cat.fatal(new StringBuffer().append("[").append(this.iErrorCode).append("]").append(this.strErrorMessage).toString(), e);
    }

    return null;
  }

  /**
   * Encrypts baValue for one EncryptedKey and appends the chunked Base64 ciphertext as a new text
   * node of its cached CipherValue. TripleDES needs a 24-byte baEncingSymKey; RSA 1.5 uses the
   * first certificate of the key's first X509Data through the callback. Returns the same handle,
   * or null with the error fields set.
   */
  private CGEncryptedKeyHandle doProcessEncryptKeyValue(CGEncryptedKeyHandle hEncKey, byte[] baValue, byte[] baEncingSymKey, CGXML_SecureCB hCrypt)
  {
    byte[] baenckey = null;
    int iEncMethod = hEncKey.hEncryptionMethod.iEncryptionMethod;
    switch (iEncMethod) {
    case CGXML_METHOD_ENC_TRIPLEDES_CBC:
      // 24 bytes is the TripleDES key length, three 8-byte DES keys, so a 16-byte key is rejected
      // here.
      if ((baEncingSymKey == null) || (baEncingSymKey.length != 24))
      {
        this.iErrorCode = CGXML_RTN_LOSE_TRANSPORTKEY;
        this.strErrorMessage = "Must provide Symmetric Transport-Key Value";
        cat.fatal(new StringBuffer().append("encrypt fail.").append(this.strErrorMessage).toString());
        return null;
      }
      baenckey = hCrypt.pureSymEncrypt(baValue, baEncingSymKey, null, iEncMethod);

      break;
    case CGXML_METHOD_ENC_RSAES_PKCS1_V1_5:
      if ((hEncKey.hKeyInfo == null) || (hEncKey.hKeyInfo.hX509s == null)
          || (hEncKey.hKeyInfo.hX509s[0] == null) || (hEncKey.hKeyInfo.hX509s[0].strCerts == null))
      {
        this.iErrorCode = CGXML_RTN_LOSE_TRANSPORTKEY;
        this.strErrorMessage = "Must provide RSA Transport-Key Value";
        cat.fatal(new StringBuffer().append("encrypt fail.").append(this.strErrorMessage).toString());
        return null;
      }
      baenckey = hCrypt.getPublicEncryptSymKeyValue(hEncKey.hKeyInfo.hX509s[0].strCerts[0], baValue);
      break;
    default:
      this.iErrorCode = CGXML_RTN_INVALID_ENCRYPTION_ALG;
      this.strErrorMessage = "Incorrect EncryptionMethod Algorithm";
      cat.fatal(new StringBuffer().append("encrypt fail.").append(this.strErrorMessage).toString());
      return null;
    }

    if (baenckey == null)
    {
      this.iErrorCode = hCrypt.getErrorCode();
      this.strErrorMessage = hCrypt.getErrorMessage();
      cat.fatal("encrypt fail.");
      return null;
    }

    Text txtCipher = hEncKey.elemCachedEncType.getOwnerDocument().createTextNode(Base64Utils.encodeChunked(baenckey));
    // Appended, not replaced, so the template's CipherValue should be empty beforehand.
    hEncKey.elemCachedCipherValue.appendChild(txtCipher);

    return hEncKey;
  }
  /**
   * Logs each EncryptedData Id and its level-one key Ids at warn level.
   */
  private void printDebugInformation(HashMap mapEncDatatoEncKeys, HashMap mapEncKeysToENcKeys) {
    Iterator itKeySet = mapEncDatatoEncKeys.keySet().iterator();

    while (itKeySet.hasNext()) {
      CGEncryptedDataHandle hEncData = (CGEncryptedDataHandle)itKeySet.next();

      cat.warn(new StringBuffer().append("EncData Id:").append(hEncData.strId).toString());

      ArrayList aryLevel1EncKeys = (ArrayList)mapEncDatatoEncKeys.get(hEncData);

      if ((aryLevel1EncKeys == null) || (aryLevel1EncKeys.size() == 0)) continue;
      Object[] objs = aryLevel1EncKeys.toArray();

      for (int i = 0; i < objs.length; i++) {
        CGEncryptedKeyHandle hEncKeyRoot = (CGEncryptedKeyHandle)objs[i];
        cat.warn(new StringBuffer().append("Root ").append(i).append(", ").append(hEncKeyRoot.strId).toString());

        ArrayList aryKeyChain = (ArrayList)mapEncKeysToENcKeys.get(hEncKeyRoot);

        if ((aryKeyChain == null) || (aryKeyChain.size() == 0)) continue;
        Object[] objKeyChain = aryKeyChain.toArray();

        for (int j = 0; j < objKeyChain.length; j++) {
          CGEncryptedKeyHandle handle = (CGEncryptedKeyHandle)objKeyChain[j];
        }
      }
    }
  }


    /**
     * Canonicalizes the part of doc to encrypt with inclusive C14N, with or without comments by
     * code; any other code returns null. bEntireXML takes the document root, otherwise the element
     * found by Id is canonicalized itself or, in content mode, each of its element and text
     * children is written through the with-comments serializer whatever iC14NMethod says.
     */
    @SuppressWarnings({"ConstantConditions", "CharsetObjectCanBeUsed"})
    public byte[] CGXML_XMLGetSerialization(Document doc, String strXMLId, int iC14NMethod, boolean bContentMode, boolean bEntireXML) {

        byte[] output = null;
        String strC14NAlgo = "";

        switch (iC14NMethod) {
            case CGXML_ALGORITHM_TRANSFORM_C14N_OMITCOMMENT: {

                strC14NAlgo = strCG_XMLSIG_TRANSFORM_C14N;
                break;
            }
            case CGXML_ALGORITHM_TRANSFORM_C14N_WITHCOMMENT: {

                strC14NAlgo = strCG_XMLSIG_TRANSFORM_C14N_COMMENT;
                break;
            }
            default: {

                strC14NAlgo = "";
                break;
            }
        }

        if (!strC14NAlgo.equalsIgnoreCase("")) {

            try {
                Canonicalizer c14nizer = Canonicalizer.getInstance(strC14NAlgo);
                if (!bEntireXML) {

                    Element elemFindNode = IdResolver.getElementById(doc, strXMLId);

                    if (elemFindNode == null) {

                        iErrorCode = CGXML_RTN_INVALID_PARAM;
                        strErrorMessage = "No XML Element found with Id : " + strXMLId;

                        cat.fatal("XML Serialization fail, " + strErrorMessage);
                        return null;
                    }

                    if (bContentMode) {

                        NodeList nlstChildren = elemFindNode.getChildNodes();

                        if (nlstChildren == null) {

                            cat.fatal("Content Mode, but Element has no content with Id:" + strXMLId);
                            return null;
                        }

                        ByteArrayOutputStream osByte = new ByteArrayOutputStream();

                        for (int i = 0; i < nlstChildren.getLength(); i++) {

                            Node node = nlstChildren.item(i);

                            // Only element and text children are written; comments, processing
                            // instructions and CDATA sections directly under the target are
                            // skipped.
                            if (node.getNodeType() == Node.ELEMENT_NODE || node.getNodeType() == Node.TEXT_NODE) {

                                cat.warn(i + ", c14n node: " + node.getLocalName());
                                XMLUtils.outputDOMc14nWithComments(node, osByte);
                            }
                        }
                        output = osByte.toByteArray();
                    } else {

                        output = c14nizer.canonicalizeSubtree(elemFindNode);
                    }
                } else {
                    output = c14nizer.canonicalizeSubtree(doc.getDocumentElement());
                }
            }catch (CGXMLC14NException e) {
                // A canonicalization error is printed and output stays null, which the encryption
                // caller treats as failure.
                e.printStackTrace();
            }
        }

        if (output != null) {
            cat.debug("----Begin XML Serialization ----");
            cat.debug(new String(output));
            cat.debug("----END XML Serialization----");
        }

        return output;
    }

    /**
     * Removes children one at a time from the front until none remain; returns false only when the
     * DOM throws, e.g. for a read-only node, and the error is printed.
     */
    @SuppressWarnings({"deprecation"})
    private boolean removeAllChildNodes(Element elem){
        boolean removed = false;
        NodeList nlChildren;
        try {
            while(elem.hasChildNodes()){
                nlChildren = elem.getChildNodes();
                elem.removeChild(nlChildren.item(0));
            }
            removed = true;
        }catch (Exception e){
            removed = false;
            e.printStackTrace();
        }
        return removed;
    }

    /**
     * Places the filled EncryptedData copy into doc: Content replaces the target's children,
     * Element replaces the target, and a text/xml MimeType starts a new document whose root is the
     * EncryptedData. Listed keys are appended as last children of the insertion parent (the target
     * for Content, its parent for Element) and are not added in whole-document mode. Returns the
     * document as UTF-8.
     */
    @SuppressWarnings({"MismatchedReadAndWriteOfArray", "CharsetObjectCanBeUsed"})
    private String CGXML_ReplaceEncryptToString(Document doc, String strId, CGEncryptedDataHandle hEncData, ArrayList aryKeyChain) {

        Element elemFindNode = IdResolver.getElementById(doc, strId);
        Element elemInsetParent = elemFindNode;
        String strType = hEncData.strType;
        String strMimeType = hEncData.strMimeType;

        if (strType.equals(strCG_XMLENC_EncryptedData_CONTENT)) {

            elemInsetParent = elemFindNode;
            Element elemImport = (Element) doc.importNode(hEncData.elemCachedEncType, true);

            // The EncryptedData is inserted only if clearing the children succeeded.
            if (removeAllChildNodes(elemInsetParent)){
                elemInsetParent.appendChild(elemImport);
            }

        } else if (strType.equals(strCG_XMLENC_EncryptedData_ELEMENT)) {

            elemInsetParent = (Element) elemFindNode.getParentNode();
            Element elemImport = (Element) doc.importNode(hEncData.elemCachedEncType, true);
            elemInsetParent.replaceChild(elemImport, elemFindNode);

        } else if (strMimeType.equals(strCG_XMLENC_EncryptedData_ENTIREXML)) {

            // Create a new Document
            try {
                doc = createDocument();
            } catch (Exception e) {

                e.printStackTrace();
                return null;
            }

            Element elemImport = (Element) doc.importNode(hEncData.elemCachedEncType, true);
            doc.appendChild(elemImport);

            elemInsetParent = doc.getDocumentElement();
        } else {
            iErrorCode = CGXML_RTN_INVALID_ENCRYPTION_PARM;
            strErrorMessage = "Type or MimeType is invalid.";

            cat.warn("Error EncryptedData Type or MimeType.");
            return null;
        }

        if (aryKeyChain != null && !strMimeType.equals(strCG_XMLENC_EncryptedData_ENTIREXML)) {

            Object[] aryKeyobjs = aryKeyChain.toArray();
            for (int i = 0; i < aryKeyobjs.length; i++) {

                CGEncryptedKeyHandle hTmp = (CGEncryptedKeyHandle) aryKeyobjs[i];
                Element elemImport = (Element) doc.importNode(hTmp.elemCachedEncType, true);
                elemInsetParent.appendChild(elemImport);
            }
        }

        ByteArrayOutputStream osByte = new ByteArrayOutputStream();
        XMLUtils.outputDOM(elemInsetParent.getOwnerDocument(), osByte);

        try {

            return new String(osByte.toByteArray(), "UTF-8");

        } catch (UnsupportedEncodingException e) {

            e.printStackTrace();
            return null;
        }
    }

    /**
     * Builds the handle that the public CGXML_AddReferenceList writes: one DataReference per data
     * string and one KeyReference per key string; a null or empty array leaves that list null.
     */
    public CGReferenceListHandle CGXML_NewReferenceList(String[] strDataReference, String[] strKeyReference) {

        CGReferenceListHandle hRefList = new CGReferenceListHandle();

        if (strDataReference != null && strDataReference.length != 0) {

            hRefList.hRefDataReferences = new CGRefDataReferenceHandle[strDataReference.length];

            for (int i = 0; i < strDataReference.length; i++) {

                hRefList.hRefDataReferences[i] = new CGRefDataReferenceHandle();
                hRefList.hRefDataReferences[i].strURI = strDataReference[i];
            }
        }

        if (strKeyReference != null && strKeyReference.length != 0) {

            hRefList.hRefKeyReferences = new CGRefKeyReferenceHandle[strKeyReference.length];

            for (int i = 0; i < strKeyReference.length; i++) {

                hRefList.hRefKeyReferences[i] = new CGRefKeyReferenceHandle();
                hRefList.hRefKeyReferences[i].strURI = new String(strKeyReference[i]);
            }
            return hRefList;
        } else {

            return hRefList;
        }
    }

    @SuppressWarnings({"ConstantConditions", "CharsetObjectCanBeUsed"})
    public String CGXML_AddReferenceList(InputStream isXML,
                                         String strEncKeyKeyId,
                                         CGReferenceListHandle hRefList) {

        // Appends DataReference and KeyReference elements with the given URIs, verbatim, to the
        // first ReferenceList of the EncryptedKey with strEncKeyKeyId, creating the list at the
        // end of the key when missing, and returns the whole document as UTF-8. Unlike the private
        // overloads, no '#' is added.
        try {

            Document doc = createDocument(isXML);

            CGEncryptedKeyHandle hEncKey = internalParseEncryptedKey(doc, strEncKeyKeyId);

            if (hEncKey == null)
                return null;

            @SuppressWarnings({"rawtypes", "unused"}) Element elemRefList = (Element)
                    hEncKey.elemCachedEncType.getElementsByTagNameNS(CG_NAMESPACE_XMLENCNS, "ReferenceList").item(0);

            // create <ReferenceList>
            if (elemRefList == null) {

                elemRefList = hEncKey.elemCachedEncType.getOwnerDocument().createElementNS(
                        CG_NAMESPACE_XMLENCNS, "ReferenceList");

                // declared, so that the serialized element stays in the xenc namespace

                elemRefList.setAttributeNS(CG_NAMESPACE_XMLNS, "xmlns", CG_NAMESPACE_XMLENCNS);

                hEncKey.elemCachedEncType.appendChild(elemRefList);
            }

            // create <DataReference>
            if (hRefList.hRefDataReferences != null && hRefList.hRefDataReferences.length != 0) {

                Element elemDataRef = null;
                String strURI = "";

                for (int i = 0; i < hRefList.hRefDataReferences.length; i++) {

                    strURI = hRefList.hRefDataReferences[i].strURI;

                    elemDataRef = elemRefList.getOwnerDocument().createElementNS(
                            CG_NAMESPACE_XMLENCNS, "DataReference");

                    elemDataRef.setAttribute("URI", strURI);

                    elemRefList.appendChild(elemDataRef);
                }
            }

            // create <KeyReference>
            if (hRefList.hRefKeyReferences != null && hRefList.hRefKeyReferences.length != 0) {

                Element elemKeyRef = null;
                String strURI = "";
                for (int i = 0; i < hRefList.hRefKeyReferences.length; i++) {

                    strURI = hRefList.hRefKeyReferences[i].strURI;

                    elemKeyRef = elemRefList.getOwnerDocument().createElementNS(
                            CG_NAMESPACE_XMLENCNS, "KeyReference");

                    elemKeyRef.setAttribute("URI", strURI);
                    elemRefList.appendChild(elemKeyRef);
                }
            }
            ByteArrayOutputStream osByte = new ByteArrayOutputStream();
            XMLUtils.outputDOM(hEncKey.elemCachedEncType.getOwnerDocument(), osByte);
            try {

                return new String(osByte.toByteArray(), "UTF-8");

            } catch (UnsupportedEncodingException e) {

                e.printStackTrace();
                return null;
            }

        } catch (ParserConfigurationException e) {

            strErrorMessage = "Parser Error: " + e.getMessage();
            iErrorCode = CGXML_RTN_PARSER_ERROR;

            cat.fatal("[" + iErrorCode + "]" + strErrorMessage, e);
            return null;
        } catch (SAXException e) {

            strErrorMessage = "XML Format Error: " + e.getMessage();
            iErrorCode = CGXML_RTN_PARSER_ERROR;

            cat.fatal("[" + iErrorCode + "]" + strErrorMessage, e);
            return null;
        } catch (IOException e) {

            strErrorMessage = "Input XML Error: " + e.getMessage();
            iErrorCode = CGXML_RTN_PARSER_ERROR;

            cat.fatal("[" + iErrorCode + "]" + strErrorMessage, e);
            return null;
        }
    }

    /**
     * Adds a DataReference pointing at the EncryptedData, "#" plus its Id, e.g. "#ed1", to the
     * key's ReferenceList; repeated calls add duplicate entries.
     */
    private Element CGXML_AddReferenceList(CGEncryptedDataHandle hEncData,
                                           CGEncryptedKeyHandle hEncKey) {

        String strId = hEncData.strId;

        @SuppressWarnings({"rawtypes", "unused"}) Element elemRefList = (Element)
                hEncKey.elemCachedEncType.getElementsByTagNameNS(CG_NAMESPACE_XMLENCNS, "ReferenceList").item(0);

        // create <ReferenceList>
        if (elemRefList == null) {

            elemRefList = hEncKey.elemCachedEncType.getOwnerDocument().createElementNS(
                    CG_NAMESPACE_XMLENCNS, "ReferenceList");

            // declared, so that the serialized element stays in the xenc namespace

            elemRefList.setAttributeNS(CG_NAMESPACE_XMLNS, "xmlns", CG_NAMESPACE_XMLENCNS);

            hEncKey.elemCachedEncType.appendChild(elemRefList);
        }

        Element elemDataRef = elemRefList.getOwnerDocument().createElementNS(
                CG_NAMESPACE_XMLENCNS, "DataReference");

        elemDataRef.setAttribute("URI", "#" + strId);
        elemRefList.appendChild(elemDataRef);

        return hEncKey.elemCachedEncType;
    }

    /**
     * Adds to hDstEncKey a KeyReference "#" plus hSrcEncKey's Id, linking each key in a chain back
     * to the one before it.
     */
    private Element CGXML_AddReferenceList(CGEncryptedKeyHandle hSrcEncKey,
                                           CGEncryptedKeyHandle hDstEncKey) {

        String strId = hSrcEncKey.strId;

        @SuppressWarnings({"rawtypes", "unused"}) Element elemRefList = (Element)
                hDstEncKey.elemCachedEncType.getElementsByTagNameNS(CG_NAMESPACE_XMLENCNS, "ReferenceList").item(0);

        // create <ReferenceList>
        if (elemRefList == null) {

            elemRefList = hDstEncKey.elemCachedEncType.getOwnerDocument().createElementNS(
                    CG_NAMESPACE_XMLENCNS, "ReferenceList");

            // declared, so that the serialized element stays in the xenc namespace

            elemRefList.setAttributeNS(CG_NAMESPACE_XMLNS, "xmlns", CG_NAMESPACE_XMLENCNS);

            hDstEncKey.elemCachedEncType.appendChild(elemRefList);
        }

        Element elemKeyRef = elemRefList.getOwnerDocument().createElementNS(
                CG_NAMESPACE_XMLENCNS, "KeyReference");

        elemKeyRef.setAttribute("URI", "#" + strId);
        elemRefList.appendChild(elemKeyRef);

        return hDstEncKey.elemCachedEncType;
    }

    /**
     * Removes reference entries whose URI minus its first character equals strRefId, e.g. "#ed1"
     * for "ed1". An entry that is its list's only child node, or a list left empty after removal,
     * makes the element holding the ReferenceList be removed too, and the same cleanup then runs
     * recursively for that element's Id, cascading up a key chain. Entries are collected before
     * any removal, so the live node lists are not changed while being scanned.
     */
    private void CGXML_DelReferenceList(Document doc, String strRefId) {

        ArrayList aryRemove = new ArrayList();
        ArrayList aryDelURI = new ArrayList();

        NodeList nReflst = doc.getElementsByTagNameNS(
                CG_NAMESPACE_XMLENCNS, "ReferenceList");

        for (int i = 0; i < nReflst.getLength(); i++) {

            Element elemRefList = (Element) nReflst.item(i);
            NodeList nlstAll = elemRefList.getChildNodes();
            // The count includes text nodes, e.g. a list with one DataReference and indentation
            // has three children, so it takes the per-entry branch; after removal the whitespace
            // remains, hasChildNodes stays true, and the holding key is kept.
            int iNowRefCount = nlstAll.getLength();

            for (int j = 0; j < iNowRefCount; j++) {   // DataReference OR KeyReference

                Node node = nlstAll.item(j);

                if (node.getNodeType() == Node.ELEMENT_NODE) {

                    String strRefUri = ((Element) node).getAttribute("URI");

                    if (strRefUri.substring(1).equals(strRefId)) {

                        if (iNowRefCount == 1) {    // only child of <ReferenceList>, remove the element holding the list
                            aryRemove.add(elemRefList.getParentNode());
                        } else {
                            aryDelURI.add(node);
                        }
                    }
                }
            }
        }

        for (int i = 0; i < aryDelURI.size(); i++) {

            Element elemRemove = (Element) aryDelURI.get(i);

            Element elemParent = (Element) elemRemove.getParentNode();
            elemParent.removeChild(elemRemove);

            if (!elemParent.hasChildNodes()) {  // empty <ReferenceList>, remove the element holding it

                aryRemove.add(elemParent.getParentNode());
            }
        }

        for (int i = 0; i < aryRemove.size(); i++) {

            Element elemRemove = (Element) aryRemove.get(i);

            String strNextRefId = elemRemove.getAttribute("Id");

            if (strNextRefId == null || strNextRefId.length() == 0)
                strNextRefId = elemRemove.getAttribute("id");

            elemRemove.getParentNode().removeChild(elemRemove);

            // The removed key's Id is cleaned up next, so keys referring only to it are removed in
            // turn.
            CGXML_DelReferenceList(doc, strNextRefId);
        }
    }

    /**
     * Read-only counterpart of doProcessResolveEncData: it collects the same keys in the same
     * order with the same fallback but leaves ReferenceLists untouched, marking each key with
     * strVirtualParentId set to the EncryptedData Id for the path search.
     */
    private ArrayList doProcessEncDataFindEncKey(CGEncryptedDataHandle hEncData) {

        ArrayList aryObjs = new ArrayList();
        CGEncryptedKeyHandle hTmpInnerEncKey = KeyInfoRetrieveInnerEncKey(hEncData.hKeyInfo, hEncData.elemCachedEncType);

        if (hTmpInnerEncKey != null) {
            hTmpInnerEncKey.strVirtualParentId = hEncData.strId;
            aryObjs.add(hTmpInnerEncKey);
        }

        CGEncryptedKeyHandle hTmpEncKeysByKeyName[] = KeyInfoRetrieveEncKeyByKeyName(hEncData.hKeyInfo, hEncData.elemCachedEncType);

        if (hTmpEncKeysByKeyName != null) {

            for (int i = 0; i < hTmpEncKeysByKeyName.length; i++) {

                if (!EncKeyListContainEncKey(aryObjs, hTmpEncKeysByKeyName[i])) {
                    hTmpEncKeysByKeyName[i].strVirtualParentId = hEncData.strId;
                    aryObjs.add(hTmpEncKeysByKeyName[i]);
                }
            }
        }

        CGEncryptedKeyHandle hTmpRetrievalKey = KeyInfoRetrieveEncKeyByRetrievalMethod(hEncData.hKeyInfo, hEncData.elemCachedEncType);

        if (hTmpRetrievalKey != null) {

            if (!EncKeyListContainEncKey(aryObjs, hTmpRetrievalKey)) {
                hTmpRetrievalKey.strVirtualParentId = hEncData.strId;
                aryObjs.add(hTmpRetrievalKey);
            }
        }

        if (aryObjs == null || aryObjs.size() == 0) {

            CGEncryptedKeyHandle hTmpKeyReferences[] = KeyInfoRetrieveEncKeyByNextKeyReference(hEncData.strId, hEncData.elemCachedEncType);
            if (hTmpKeyReferences != null) {

                for (int i = 0; i < hTmpKeyReferences.length; i++) {

                    if (!EncKeyListContainEncKey(aryObjs, hTmpKeyReferences[i])) {
                        hTmpKeyReferences[i].strVirtualParentId = hEncData.strId;
                        aryObjs.add(hTmpKeyReferences[i]);
                    }
                }
            }
        }

        if (aryObjs == null || aryObjs.size() == 0) {
            return null;
        } else
            return aryObjs;
    }

    /**
     * The same search starting from a key, marking each found key with that key's Id as its
     * virtual parent.
     */
    private ArrayList doProcessEncKeyFindEncKey(CGEncryptedKeyHandle hEncKey) {

        ArrayList aryObjs = new ArrayList();
        CGEncryptedKeyHandle hTmpInnerEncKey = KeyInfoRetrieveInnerEncKey(hEncKey.hKeyInfo, hEncKey.elemCachedEncType);

        if (hTmpInnerEncKey != null) {
            hTmpInnerEncKey.strVirtualParentId = hEncKey.strId;
            aryObjs.add(hTmpInnerEncKey);
        }

        CGEncryptedKeyHandle hTmpEncKeysByKeyName[] = KeyInfoRetrieveEncKeyByKeyName(hEncKey.hKeyInfo, hEncKey.elemCachedEncType);
        if (hTmpEncKeysByKeyName != null) {

            for (int i = 0; i < hTmpEncKeysByKeyName.length; i++) {

                if (!EncKeyListContainEncKey(aryObjs, hTmpEncKeysByKeyName[i])) {

                    hTmpEncKeysByKeyName[i].strVirtualParentId = hEncKey.strId;
                    aryObjs.add(hTmpEncKeysByKeyName[i]);
                }
            }
        }

        CGEncryptedKeyHandle hTmpRetrievalKey = KeyInfoRetrieveEncKeyByRetrievalMethod(hEncKey.hKeyInfo, hEncKey.elemCachedEncType);

        if (hTmpRetrievalKey != null) {

            if (!EncKeyListContainEncKey(aryObjs, hTmpRetrievalKey)) {

                hTmpRetrievalKey.strVirtualParentId = hEncKey.strId;
                aryObjs.add(hTmpRetrievalKey);
            }
        }

        if (aryObjs == null || aryObjs.size() == 0) {

            CGEncryptedKeyHandle hTmpKeyReferences[] = KeyInfoRetrieveEncKeyByNextKeyReference(hEncKey.strId, hEncKey.elemCachedEncType);
            if (hTmpKeyReferences != null) {

                for (int i = 0; i < hTmpKeyReferences.length; i++) {

                    if (!EncKeyListContainEncKey(aryObjs, hTmpKeyReferences[i])) {

                        hTmpKeyReferences[i].strVirtualParentId = hEncKey.strId;
                        aryObjs.add(hTmpKeyReferences[i]);
                    }
                }
            }
        }

        if (aryObjs == null || aryObjs.size() == 0) {
            return null;
        } else
            return aryObjs;
    }

    /**
     * Logs when the EncryptedData has no keys; both overloads return null for an empty result.
     */
    private ArrayList internalSearchChildKey(CGEncryptedDataHandle hObjEncData) {

        ArrayList aryList = doProcessEncDataFindEncKey(
                hObjEncData);

        if (aryList == null || aryList.size() == 0) {

            cat.fatal("<EncryptedData> has no <EncryptedKey> for decrypt.");
            return null;
        }

        return aryList;
    }

    private ArrayList internalSearchChildKey(CGEncryptedKeyHandle hObjEncKey) {

        ArrayList aryList = doProcessEncKeyFindEncKey(hObjEncKey);

        if (aryList == null || aryList.size() == 0) {

            return null;
        }

        return aryList;
    }

    // Breadth-first walk over the queued keys until the target key is found, then the
    // path from that key back up to the encrypted data is built via strVirtualParentId.
    private ArrayList BFSLikeSearch(String strEncDataId,
                                    ArrayList aryTravelHistoryQueue,
                                    String strChildEncKeyId) {

        // The queue grows while it is iterated, so keys found at one level are searched after the
        // current ones; a child whose Id is already queued is not added again. Example: ED with
        // level-one K1 whose child K2 is the target gives the path [K2, K1], target first.
        CGEncryptedKeyHandle hFinalEncKey = null;
        CGEncryptedKeyHandle hParentKey = null;

        for (int i = 0; i < aryTravelHistoryQueue.size(); i++) {

            hParentKey = (CGEncryptedKeyHandle) aryTravelHistoryQueue.get(i);
            ArrayList aryEncKeyChildEncKey = internalSearchChildKey(hParentKey);

            if (aryEncKeyChildEncKey != null && aryEncKeyChildEncKey.size() != 0) {

                CGEncryptedKeyHandle hMatchEncKey = EncKeyListContainEncKey(aryEncKeyChildEncKey, strChildEncKeyId);  // find targetKey

                if (hMatchEncKey != null) {    // found targetKey

                    hFinalEncKey = hMatchEncKey; // target
                    aryTravelHistoryQueue.add(hMatchEncKey);
                    break;
                } else {                        // not found, continue searching child keys

                    Object[] aryobj = aryEncKeyChildEncKey.toArray();

                    for (int iAdd = 0; iAdd < aryobj.length; iAdd++) {

                        CGEncryptedKeyHandle hTmp = (CGEncryptedKeyHandle) aryobj[iAdd];

                        if (!EncKeyListContainEncKey(aryTravelHistoryQueue, hTmp)) {
                            aryTravelHistoryQueue.add(hTmp);
                        }
                    }
                }
            }
        }

        if (hFinalEncKey == null) {

            cat.fatal("can't search any more, stop search ...");
            return null;
        }

        ArrayList aryRtnPath = new ArrayList();
        CGEncryptedKeyHandle hTmp = hFinalEncKey;

        for (;;) {

            aryRtnPath.add(hTmp);

            // A key without a virtual parent ends the walk without reaching the EncryptedData, and
            // null is returned.
            if (hTmp.strVirtualParentId == null || hTmp.strVirtualParentId.length() == 0) {

                break;
            } else if (hTmp.strVirtualParentId.equals(strEncDataId)) {

                return aryRtnPath;
            } else {
                hTmp = EncKeyListContainEncKey(aryTravelHistoryQueue, hTmp.strVirtualParentId);
                continue;
            }
        }

        cat.fatal("Not Valid stop search !");
        return null;
    }
	
	/*------------------------------------------------------------------
	//
	//	public function
	//
	-------------------------------------------------------------------*/
	public ArrayList CGXML_EncryptSearchChainPath(InputStream isXML,
			String strEncDataId,
			String strChildEncKeyId,
			byte[] baClearKey)
	{
		// Returns the chain of keys leading from the key with strChildEncKeyId to a level-one key
		// of the EncryptedData, target first; a level-one match gives a one-element list. Null
		// arguments return null without setting an error.
		if(strEncDataId==null
				||strChildEncKeyId==null
				||baClearKey==null)
			return null;
		
		try
		{	
			Document doc = createDocument(isXML);

			//find EncryptedData
			CGEncryptedDataHandle hObjEncData = internalParseEncryptedData(doc, strEncDataId);
			if(hObjEncData==null)
			{
				// internalParseEncryptedData already set this code with a longer message; only the
				// message changes.
				iErrorCode=CGXML_RTN_NO_ENCRYPTEDDATA;
				strErrorMessage = new StringBuffer("No EncryptedData Found with id:").append(strEncDataId).toString();
				return null;
			}
			if(hObjEncData.hCipherData==null 
					|| hObjEncData.hCipherData.strCipherVal==null
					|| hObjEncData.hCipherData.strCipherVal.length()==0)
			{
				iErrorCode=CGXML_RTN_NO_CIPHERVALUE;
				strErrorMessage = new StringBuffer("No EncryptedData's CipherValue Found with Id:").append(strEncDataId).toString();
				return null;
			}
		
			//找出所有的 child
			ArrayList aryChild = internalSearchChildKey(hObjEncData);
			if(aryChild==null || aryChild.size()==0)
			{
				iErrorCode=CGXML_RTN_NO_ENCRYPTEDKEY;
				strErrorMessage ="No EncryptedKey. <EncryptedData> has no <EncryptedKey> for decrypt.";
				return null;
			}
			//===============================================
			//比對是否該加解密的EncKey 在這串 chain裡面
			//===============================================
			ArrayList aryRtnTravelPath = null;			
			// A direct match needs no search; the level-one handle already has its virtual parent
			// set.
			CGEncryptedKeyHandle hMatchEncKey =  EncKeyListContainEncKey(aryChild, strChildEncKeyId);			
			if(hMatchEncKey!=null)
			{	
				aryRtnTravelPath = new ArrayList();
				aryRtnTravelPath.add(hMatchEncKey);
				return aryRtnTravelPath;
			}	
			
		
			//===============================================
			//找出存在的路径
			//===============================================
			ArrayList aryTravelHistoryQueue = new ArrayList();
			Object[] aryobj = aryChild.toArray();
			for(int i=0;i<aryobj.length;i++)
			{
				CGEncryptedKeyHandle hTmp = (CGEncryptedKeyHandle)aryobj[i];
				aryTravelHistoryQueue.add(hTmp);
			}
			aryRtnTravelPath = BFSLikeSearch(hObjEncData.strId, aryTravelHistoryQueue, strChildEncKeyId);
			if(aryRtnTravelPath ==null) {
			iErrorCode=CGXML_RTN_NO_ENCRYPTEDKEY;
			strErrorMessage="No releation path between Matched EncryptedKey and EncryptedData";
			return null;
			}
			return aryRtnTravelPath;
						
		}
		//ParserConfigurationException
		catch(ParserConfigurationException e)
		{
			strErrorMessage = new StringBuffer("Parser Error: ").append(e.getMessage()).toString();
			iErrorCode = CGXML_RTN_PARSER_ERROR;
			cat.fatal(new StringBuffer("[").append(iErrorCode).append("]").append(strErrorMessage).toString(), e);
			return null;	
		}
		//SAXException
		catch(SAXException e)
		{
			strErrorMessage = new StringBuffer("XML Format Error: ").append(e.getMessage()).toString();
			iErrorCode = CGXML_RTN_PARSER_ERROR;
			cat.fatal(new StringBuffer("[").append(iErrorCode).append("]").append(strErrorMessage).toString(), e);
			return null;	
		}
		catch(IOException e)
		{
			strErrorMessage = new StringBuffer("Input XML Error: ").append(e.getMessage()).toString();
			iErrorCode = CGXML_RTN_PARSER_ERROR;
			cat.fatal(new StringBuffer("[").append(iErrorCode).append("]").append(strErrorMessage).toString(), e);
			return null;
		}		
		catch(IllegalArgumentException e)
		{
			strErrorMessage = e.getMessage();
			cat.fatal(new StringBuffer("[").append(iErrorCode).append("]").append(strErrorMessage).toString(), e);
			return null;
		}
		
	}
	
	/**
	 * Deletes reference entries for each key in aryPath starting from the last element, cascading
	 * through CGXML_DelReferenceList, and returns the edited document as UTF-8, or null on error.
	 */
	public String CGXML_RemoveKeyReferenceList(InputStream isXML, ArrayList aryPath, int iFlags)
	{
		try
		{
			Document doc = createDocument(isXML);
			
			//===========================================================
			//	Remove ReferenceList 
			//	EncryptedData->keyinfo->EncryptedKey->ReferenceList
			//===========================================================
			//由內而外做
			for(int i=aryPath.size();i>0;i--)
			{				
				CGEncryptedKeyHandle hEncKey = (CGEncryptedKeyHandle)aryPath.get(i-1);				
				CGXML_DelReferenceList(doc, hEncKey.strId);			
			}
			
			//	Write the source out
			ByteArrayOutputStream osByte = new ByteArrayOutputStream();				
			XMLUtils.outputDOM(doc,  osByte);
			
			try 
			{
				return new String(osByte.toByteArray(),"UTF-8");
			} 
			catch (UnsupportedEncodingException e)
			{
				e.printStackTrace();
			}
			
		}
		//	ParserConfigurationException
		catch(ParserConfigurationException e)
		{
			strErrorMessage = new StringBuffer("Parser Error: ").append(e.getMessage()).toString();
			iErrorCode = CGXML_RTN_PARSER_ERROR;
			cat.fatal(new StringBuffer("[").append(iErrorCode).append("]").append(strErrorMessage).toString(), e);			
		}
		//	SAXException
		catch(SAXException e)
		{
			strErrorMessage = new StringBuffer("XML Format Error: ").append(e.getMessage()).toString();
			iErrorCode = CGXML_RTN_PARSER_ERROR;
			cat.fatal(new StringBuffer("[").append(iErrorCode).append("]").append(strErrorMessage).toString(), e);	
		}
		catch(IOException e)
		{
			strErrorMessage = new StringBuffer("Input XML Error: ").append(e.getMessage()).toString();
			iErrorCode = CGXML_RTN_PARSER_ERROR;
			cat.fatal(new StringBuffer("[").append(iErrorCode).append("]").append(strErrorMessage).toString(), e);
		}		
		catch(IllegalArgumentException e)
		{
			strErrorMessage = e.getMessage();
			cat.fatal(new StringBuffer("[").append(iErrorCode).append("]").append(strErrorMessage).toString(), e);
		}
		return null;
	}
	
	/**
	 * Decrypts along aryPath from index 1, each plaintext becoming the key for the next
	 * CipherValue; index 0 is skipped, so baClearKey stands for the plaintext of the first listed
	 * key. Returns the last plaintext, or null with the error fields set.
	 */
	public byte[] CGXML_GetWorkingKeyFromKeyChain(ArrayList aryPath, byte[] baClearKey, CGXML_SecureCB hCrypt) 
	{    	
		byte[] baDecryptingKey = new byte[baClearKey.length];
		System.arraycopy(baClearKey, 0, baDecryptingKey, 0, baClearKey.length);		
		int iKeyStart = 1;    	
		for(int i=iKeyStart;i<aryPath.size(); i++)
		{			 
			CGEncryptedKeyHandle hEncKey = (CGEncryptedKeyHandle)aryPath.get(i);			
			cat.fatal(new StringBuffer("[KeyChain] ").append(i).append(" , ").append(hEncKey.strId).toString());						
			switch(hEncKey.hEncryptionMethod.iEncryptionMethod)
			{    			
				//**** public key ****//    			
				case CGXML_METHOD_ENC_RSAES_PKCS1_V1_5:    				
					iErrorCode=CGXML_RTN_INVALID_ENCRYPTION_ALG;
					strErrorMessage="Not Support RSA V1-5!";
					cat.fatal("Not Support RSA V1-5!");
					baDecryptingKey = null;
					break;
    		    //**** symmetrical key ****//
				case CGXML_METHOD_ENC_TRIPLEDES_CBC:    							
					byte[] baCipher = Base64Utils.decode(hEncKey.hCipherData.strCipherVal);
					byte[] baNextKey = hCrypt.pureSymDecrypt(baCipher, baDecryptingKey, null, CGXML_METHOD_ENC_TRIPLEDES_CBC);
					if(baNextKey==null || baNextKey.length==0)
					{
						iErrorCode=hCrypt.getErrorCode();
						strErrorMessage=new StringBuffer(String.valueOf(hCrypt.getErrorMessage())).append(", Working Key Value is incorrect for Id:").append(hEncKey.strId).toString();
						cat.fatal(strErrorMessage);
						return null;
					}
					else			
					{
						// The plaintext is copied over the start of the buffer, so a shorter
						// result keeps old trailing bytes, e.g. 16 bytes into a 24-byte buffer
						// leave the last 8 from the previous key.
						System.arraycopy(baNextKey, 0, baDecryptingKey, 0, baNextKey.length);
					}
					break;    				
				default:    				
					iErrorCode=CGXML_RTN_INVALID_ENCRYPTION_ALG;
					strErrorMessage="Incorrect EncryptionMethod Algorithm";
					baDecryptingKey = null;
					return null;   				
			}    			
		}
		return baDecryptingKey;	    	
	}
	
	/**
	 * Decrypts one EncryptedData by Id, with RSA through the callback's private key or TripleDES
	 * with the callback's working key, puts the plaintext back according to Type or MimeType, and
	 * then removes ReferenceList entries pointing at this EncryptedData before returning the
	 * document as UTF-8.
	 */
	public String CGXML_DecryptEncDataWithId(InputStream isEncXML, String strEncDataId, int iFlags, CGXML_SecureCB hCrypt)
	{
		try
		{
			Document doc = createDocument(isEncXML);
			
			//-----------------------------------------------------
			//step  Parser <EncryptedData> and relative information			
			//-----------------------------------------------------				
			CGEncryptedDataHandle hObjEncData = internalParseEncryptedData(doc, strEncDataId);															
			if(hObjEncData==null)
			{
				iErrorCode=CGXML_RTN_NO_ENCRYPTEDDATA;
				strErrorMessage="No EncryptedData Found with id:" + strEncDataId;
				return null;
			}
			if(hObjEncData.hCipherData==null || hObjEncData.hCipherData.strCipherVal==null
					|| hObjEncData.hCipherData.strCipherVal.length()==0)
			{
				iErrorCode=CGXML_RTN_NO_CIPHERVALUE;
				strErrorMessage="No EncryptedData's CipherValue Found with Id:" + strEncDataId;
				return null;
			}	
			
			byte[] bacipher	= Base64Utils.decode(hObjEncData.hCipherData.strCipherVal);					
			byte[] baclear=null;	
		
			//=============================================
			//  Get Decrypting Key	(可能使用public key或symmetric key)
			//=============================================			
			switch(hObjEncData.hEncryptionMethod.iEncryptionMethod)    	    		
			{    		 	    			
				// **** public key ****//    			
				case CGXML_METHOD_ENC_RSAES_PKCS1_V1_5:	    			
						baclear = hCrypt.purePrivateDecrypt(bacipher);    				
    				break;   	    				    		    		
    			// **** symmetrical key ****//
				case CGXML_METHOD_ENC_TRIPLEDES_CBC:    		
		    		// The callback's working key decrypts the EncryptedData directly; no key chain
		    		// is followed here.
		    		byte[] baWorkingKey  = hCrypt.getSymWorkingKeyValue();
		    		baclear = hCrypt.pureSymDecrypt(bacipher, baWorkingKey, null, CGXML_METHOD_ENC_TRIPLEDES_CBC);    								 				
    				break;    				
    			default:    				
    				cat.fatal("not support now");
    				iErrorCode=CGXML_RTN_INVALID_ENCRYPTION_ALG;
    				strErrorMessage="Incorrect EncryptionMethod Algorithm";
    				return null;    				    				
		  }
			
		  if(baclear==null || baclear.length==0)
		  {
			  iErrorCode=hCrypt.getErrorCode();
			  strErrorMessage=hCrypt.getErrorMessage();
			  return null;
		  }
									
		String strType = hObjEncData.strType;
		
		String strMimeType = hObjEncData.strMimeType;				
		if(strType.equals(strCG_XMLENC_EncryptedData_ELEMENT))
		{
			// The plaintext must parse as a full XML document, and only its root element replaces
			// the EncryptedData.
			Document docNew = createDocument(baclear);
			cat.warn(new StringBuffer("import new node : ")
					.append(docNew.getDocumentElement().getNodeName()).toString());
			Node nodeInsert = doc.importNode(docNew.getDocumentElement(), true);
			//
			//	Replace original node with resovered xml
			//
			hObjEncData.elemCachedEncType.getParentNode().replaceChild(nodeInsert,
					hObjEncData.elemCachedEncType);				
		}
		else if(strType.equals(strCG_XMLENC_EncryptedData_CONTENT))
		{			
			// Content may hold several top-level nodes, so it is wrapped before parsing, e.g.
			// "a<b/>c" becomes "<XMLEncRoot>a<b/>c</XMLEncRoot>", and its three children are
			// inserted in order where the EncryptedData was.
			String strRootBegin = "<XMLEncRoot>";
			String strRootEnd = "</XMLEncRoot>";					
			byte[] baTemp = new byte[strRootBegin.getBytes().length 
			                         + baclear.length 
			                         + strRootEnd.getBytes().length];
			System.arraycopy(strRootBegin.getBytes(), 0, baTemp, 0, strRootBegin.getBytes().length);
			System.arraycopy(baclear, 0,baTemp, strRootBegin.getBytes().length, baclear.length);
			System.arraycopy(strRootEnd.getBytes(), 0, baTemp, 
					strRootBegin.getBytes().length 
					+ baclear.length, strRootEnd.getBytes().length);
			Document docNew = createDocument(baTemp);
			//
			//	Replace original node with resovered xml
			//				
			Node nodeParent = hObjEncData.elemCachedEncType.getParentNode();
			Node nodeNext = hObjEncData.elemCachedEncType.getNextSibling();
			nodeParent.removeChild(hObjEncData.elemCachedEncType);					
			Element elemNewRoot = docNew.getDocumentElement();
			NodeList nlChild = elemNewRoot.getChildNodes();
	
			// importNode copies rather than moves, so nlChild keeps its length while looping. The
			// copies go where the EncryptedData was, before its following siblings.
			for(int j=0;j<nlChild.getLength();j++)
			{
				Node nodeInsert = doc.importNode(nlChild.item(j), true);
				nodeParent.insertBefore(nodeInsert, nodeNext);
			}	
		}
		//	Now use MimeType
		else if(strMimeType.equals(strCG_XMLENC_EncryptedData_ENTIREXML))
		{
			Document docNew = createDocument(baclear);
			// The decrypted document replaces the input; the ReferenceList cleanup below then runs
			// on the new document.
			doc=docNew;				
		}
		else
		{
			iErrorCode=CGXML_RTN_INVALID_ENCRYPTION_PARM;
			strErrorMessage="Type or MimeType is invalid.";
			cat.warn("Error EncryptedData Type or MimeType.");
			return null;
		}
			
		//--刪除EncryptedData的 EncryptionList
		//	EncryptedData->KeyInfo->EncryptedKey->ReferenceList
		CGXML_DelReferenceList(doc, strEncDataId);		
			
		//	將document全部輸出成文字検
		ByteArrayOutputStream osByte = new ByteArrayOutputStream();				
		XMLUtils.outputDOM(doc,  osByte);
			
		try 
		{
			
			return new String(osByte.toByteArray(),"UTF-8");
		} 
		catch (UnsupportedEncodingException e)
		{
			e.printStackTrace();
		}
			
		}
		//	ParserConfigurationException
		catch(ParserConfigurationException e)
		{
			strErrorMessage = new StringBuffer("Parser Error: ").append(e.getMessage()).toString();
			iErrorCode = CGXML_RTN_PARSER_ERROR;
			cat.fatal(new StringBuffer("[").append(iErrorCode).append("]").append(strErrorMessage).toString(), e);			
		}
		//	SAXException
		catch(SAXException e)
		{
			strErrorMessage = new StringBuffer("XML Format Error: ").append(e.getMessage()).toString();
			iErrorCode = CGXML_RTN_PARSER_ERROR;
			cat.fatal(new StringBuffer("[").append(iErrorCode).append("]").append(strErrorMessage).toString(), e);	
		}
		catch(IOException e)
		{
			strErrorMessage = new StringBuffer("Input XML Error: ").append(e.getMessage()).toString();
			iErrorCode = CGXML_RTN_PARSER_ERROR;
			cat.fatal(new StringBuffer("[").append(iErrorCode).append("]").append(strErrorMessage).toString(), e);
		}		
		catch(IllegalArgumentException e)
		{
			strErrorMessage = e.getMessage();
			cat.fatal(new StringBuffer("[").append(iErrorCode).append("]").append(strErrorMessage).toString(), e);
		}
		return null;
	}
	
	/**
	 * Decrypts one EncryptedKey by Id and returns the raw key bytes, with RSA through the
	 * callback's private key or TripleDES with the callback's final transport key.
	 */
	public byte[] CGXML_DecryptEncKeyWithId(InputStream isEncXML, String strEncKeyId, int iFlags, CGXML_SecureCB hCrypt)
	{
		try
		{
			Document doc = createDocument(isEncXML);
			
			//-----------------------------------------------------
			//step  Parser <EncryptedKey>
			//-----------------------------------------------------
			CGEncryptedKeyHandle hEncKey = internalParseEncryptedKey(doc, strEncKeyId);
			if(hEncKey==null)
			{
				cat.fatal("internalParseEncryptedKey fail. Id:" + strEncKeyId);
				return null;
			}
			if(hEncKey.hCipherData==null || hEncKey.hCipherData.strCipherVal==null
					|| hEncKey.hCipherData.strCipherVal.length()==0)
			{
				iErrorCode=CGXML_RTN_NO_ENCRYPTEDKEY;
				strErrorMessage="No EncryptedKey's CipherValue Found with Id:" + strEncKeyId;
				return null;
			}
			
			byte[] bacipher	= Base64Utils.decode(hEncKey.hCipherData.strCipherVal);
			byte[] baclear=null;
			
			switch(hEncKey.hEncryptionMethod.iEncryptionMethod)
			{
				// **** public key ****//
				case CGXML_METHOD_ENC_RSAES_PKCS1_V1_5:
					baclear = hCrypt.purePrivateDecrypt(bacipher);
					break;
				// **** symmetrical key ****//
				case CGXML_METHOD_ENC_TRIPLEDES_CBC:
					// The final transport key decrypts the key directly, matching how a chainless
					// root or a chain's last key is wrapped during encryption.
					byte[] baEncryptingKey = hCrypt.getSymFinalTransportKeyValue();
					if(baEncryptingKey==null || baEncryptingKey.length==0)
					{
						cat.fatal("Must provide Encrypting-Key value for decrypting");
						return null;
					}
					baclear = hCrypt.pureSymDecrypt(bacipher, baEncryptingKey, null, CGXML_METHOD_ENC_TRIPLEDES_CBC);
					break;
				default:
					iErrorCode=CGXML_RTN_INVALID_ENCRYPTION_ALG;
					strErrorMessage="Incorrect EncryptionMethod Algorithm";
					return null;
			}
			
			if(baclear==null || baclear.length==0)
			{
				iErrorCode=hCrypt.getErrorCode();
				strErrorMessage=hCrypt.getErrorMessage();
				return null;
			}
			return baclear;
		}
		//	ParserConfigurationException
		catch(ParserConfigurationException e)
		{
			strErrorMessage = new StringBuffer("Parser Error: ").append(e.getMessage()).toString();
			iErrorCode = CGXML_RTN_PARSER_ERROR;
			cat.fatal(new StringBuffer("[").append(iErrorCode).append("]").append(strErrorMessage).toString(), e);
		}
		//	SAXException
		catch(SAXException e)
		{
			strErrorMessage = new StringBuffer("XML Format Error: ").append(e.getMessage()).toString();
			iErrorCode = CGXML_RTN_PARSER_ERROR;
			cat.fatal(new StringBuffer("[").append(iErrorCode).append("]").append(strErrorMessage).toString(), e);
		}
		catch(IOException e)
		{
			strErrorMessage = new StringBuffer("Input XML Error: ").append(e.getMessage()).toString();
			iErrorCode = CGXML_RTN_PARSER_ERROR;
			cat.fatal(new StringBuffer("[").append(iErrorCode).append("]").append(strErrorMessage).toString(), e);
		}
		catch(IllegalArgumentException e)
		{
			strErrorMessage = e.getMessage();
			cat.fatal(new StringBuffer("[").append(iErrorCode).append("]").append(strErrorMessage).toString(), e);
		}
		return null;
	}
	
	/*==================================================================
	//
	//	private function
	//
	===================================================================*/
	private static String DocToString(Document doc, String strEncoding)
	{		
		// Serializes with a JAXP identity transformer using the given output encoding; a transform
		// error is printed and whatever was written so far is returned.
		StringWriter sw = new StringWriter();
	    
	    try 
	    {
	        TransformerFactory tfFac = TransformerFactory.newInstance();
	        Transformer tf = tfFac.newTransformer();
	        tf.setOutputProperty(OutputKeys.ENCODING, strEncoding);
	        tf.transform(new DOMSource(doc), new StreamResult(sw));
	    } 
	    catch (TransformerException e)
	    {
	        e.printStackTrace();
	    }

	    
	    return sw.toString();
	}	
	
	/**
	 * Wraps a new Signature built from hSig in a root element named by hSig.strParentTagName that
	 * declares the xsi prefix, and returns the document decoded with the platform default charset.
	 * Returns null when the SignedInfo's reference vector is null; no digest or signature is
	 * computed, so DigestValue and SignatureValue show only values already on the handles.
	 */
	public String CGXML_DetachSIGToString(CGSignatureHandle hSig)			
				throws SAXException, ParserConfigurationException, IOException
	{
		// The tag name is inserted into the markup unescaped, so it must be a valid XML name for
		// the parse to succeed.
		String strXML = new StringBuffer().append("<").append(hSig.strParentTagName).append(" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instances\"></").append(hSig.strParentTagName).append(">").toString();
		ByteArrayInputStream isXML = new ByteArrayInputStream(strXML.getBytes());    	
		Document doc = createDocument(isXML);
	
		if(hSig.hSignedInfo.getVecsReferencesHandle()==null)
			return null;
		//========================================
		//	Create Signature Data Structure
		//========================================		
		Element elemSignature = buildSignature(doc, hSig);

		//========================================
		//	Append to Document
		//========================================				
		doc.getDocumentElement().appendChild(elemSignature );		
		
		ByteArrayOutputStream osByte = new ByteArrayOutputStream();
		XMLUtils.outputDOM(doc,  osByte);		
		return new String(osByte.toByteArray());
	}
	
	/**
	 * Same wrapper, then stores the new Signature in hSig.elemSig, appends hKeyInfo through
	 * buildKeyInfo, canonicalizes SignedInfo and signs it. DigestValues are not computed, so
	 * reference handles must already carry strDigestValue. buildSignature has already written
	 * hSig's previous KeyInfo into the same element, so both sets of children appear when both are
	 * non-null.
	 */
	public String CGXML_DetachSIGSign(CGSignatureHandle hSig, 
    		int iFlags, 
    		CGKeyInfoHandle hKeyInfo, 
    		CGXML_SecureCB hCrypt)
	throws SAXException, ParserConfigurationException, IOException
    {
		String strXML = new StringBuffer().append("<").append(hSig.strParentTagName).append(" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instances\"></").append(hSig.strParentTagName).append(">").toString();
    	ByteArrayInputStream isXML = new ByteArrayInputStream(strXML.getBytes());    	
    	Document doc = createDocument(isXML);
    	    		
    	if(hSig.hSignedInfo.getVecsReferencesHandle()==null)
    		return null;
    		
    	//========================================
    	//	Create Signature Data Structure
    	//========================================
    	Element elemSignature = buildSignature(doc, hSig);
    	//========================================
    	//	Append to Document
    	//========================================
    	Element elemNewSignature = (Element)doc.getDocumentElement().appendChild(elemSignature);
    	hSig.elemSig = elemNewSignature;
    	hSig.hKeyInfo = hKeyInfo;
    		
    	//========================================
    	//	build KeyInfo
    	//========================================
    	buildKeyInfo(hSig.elemSig, hKeyInfo);
            
    	//=============================================
    	//	Sign <SignedInfo>
    	//=============================================
    	byte[] c14n = CGXML_SignedInfoGetC14N(hSig, false);    		
    	cat.debug("------ C14N BEGIN------");    	    		
    	cat.debug(new String(c14n));
    	cat.debug("------ C14N END------");
    		hSig.hSignedInfo.baC14NofSignedInfo = c14n;
    		byte[] sig = hCrypt.pureSign(hSig.hSignedInfo.iSignatureMethod, c14n);
    		if(sig==null)
    		{
    			iErrorCode = hCrypt.getErrorCode();
    			strErrorMessage ="Sign <SignedInfo> Fail. " + hCrypt.getErrorMessage();
    			return null;
    		}
    		
    		//finally, set sig value into element
    		Element elemSigVal=(Element)hSig.elemSig.
                getElementsByTagNameNS(CG_NAMESPACE_XMLSIG, "SignatureValue").item(0);
    		Text txtSigVal = hSig.elemSig.getOwnerDocument().createTextNode(Base64Utils.encodeChunked(sig));
    		elemSigVal.appendChild(txtSigVal);
    		
    		//set to memory
            hSig.strSigValue = Base64Utils.encodeChunked(sig);
    		
    		//把整份 xml doument 重新產生一份出來
    		ByteArrayOutputStream osByte = new ByteArrayOutputStream();
    		XMLUtils.outputDOM(doc,  osByte);
    		return new String(osByte.toByteArray());
    }

	// Throws any Throwable without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		// The cast to T is unchecked and erased, so the original Throwable propagates unchanged
		// and the method never returns normally; callers write "throw rethrow(ex)" only to satisfy
		// the compiler.
		throw (T) thrown;
	}


}
