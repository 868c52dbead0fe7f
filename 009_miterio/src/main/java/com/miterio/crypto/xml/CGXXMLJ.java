package com.miterio.crypto.xml;
import com.miterio.crypto.xml.apache.xml.security.c14n.Canonicalizer;
import com.miterio.crypto.xml.apache.xml.security.exceptions.CGXMLC14NException;
import com.miterio.crypto.xml.apache.xml.security.exceptions.CGXMLTransformException;
import com.miterio.crypto.xml.apache.xml.security.transforms.Transform;
import com.miterio.crypto.xml.apache.xml.security.transforms.implementations.FuncHere;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;

import org.apache.log4j.Logger;
import org.apache.xpath.compiler.FuncLoader;
import org.apache.xpath.compiler.FunctionTable;
import org.apache.xpath.functions.Function;

public class CGXXMLJ {
	protected static Logger cat = Logger.getLogger(CGXXMLJ.class);

	/**
	 * Loader that always hands out a fresh FuncHere. It is named after the FuncHere class so the
	 * static block can match it against entries in the XPath function table.
	 */
	public static class FuncHereLoader extends FuncLoader {

		public FuncHereLoader() throws ClassNotFoundException {
			// The class name passed here must match what getName returns.
			super(FuncHere.class.getName(), 0);
		}

		public Function getFunction() {
			return new FuncHere();
		}

		public String getName() {
			return FuncHere.class.getName();
		}
	}

	/**
	 * Each flag is a single distinct bit (bit 27, bit 0, bit 10), so they can be ORed together:
	 * 0x08000000 | 0x00000001 = 0x08000001.
	 */
	public static final int CG_XML_FLAG_IGNORE_DIGESTVALUE = 0x08000000;
	public static final int CGXML_FLAG_DUMMY_SIGN = 0x00000001;
	public static final int CG_FLAG_ECK_RFC2253 = 0x00000400;

	// error code 
	public static final int CGXML_RTN_SUCCESS = 0x0000;
	/**
	 * Error codes must stay distinct. 0x1E16 and 0x1E17 are not assigned, and 0x1E61 stands apart
	 * from the run that ends at 0x1E2E.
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

	int iErrorCode;
	String strErrorMessage;
	int iErrorRefPart;
	CGReferenceHandle hErrorRef;

	// initial CanonicalizationMethod algorithm.
	static {
		String str = null;
		boolean fgRet = true;
		try {
			// A missing DESede provider only ends up in this swallowed exception, so class loading
			// goes on without it. The constant is a compile-time constant, so it already holds its
			// value here even though it is declared further down.
			Cipher.getInstance(CGXXMLJ.strCipher_CBC_PKCS5Padding);
		} catch (GeneralSecurityException ex) {
			// only probes for the TripleDES cipher
		}
		// Runs before any Canonicalizer.register call below. Keep that order when adding URIs.
		Canonicalizer.init();
		// now canonicalization
		str = "http://www.w3.org/TR/2001/REC-xml-c14n-20010315#WithComments";
		String canonClass =
				"com.miterio.crypto.xml.apache.xml.security.c14n.implementations.Canonicalizer20010315WithComments";
		// Each canonicalizer has its own try, so one failed registration does not skip the URIs
		// after it.
		try {
			// Loading the class first makes a missing implementation fail with
			// ClassNotFoundException, which gets its own log message.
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

		// Runs before any Transform.register call in the block that follows.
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

		boolean installed = false;
		try {
			// first try the static installFunction method
			FunctionTable.installFunction("here", new FuncHere());
			installed = true;
			cat.info("using the static FunctionTable");
		} catch (Throwable t) {
			cat.debug("Error installing function using the static installFunction method", t);
		}

		// The instance method is tried only when the static call threw. If both fail, the errors
		// show up only at debug level.
		if (!installed) {
			try {
				// otherwise use the instance installFunction method through reflection
				FunctionTable ft = new FunctionTable();
				Class[] args = new Class[] {String.class, Class.class};
				// The signature looked up is installFunction(String, Class). Any other shape
				// throws NoSuchMethodException, and that is logged at debug level.
				Method m = FunctionTable.class.getMethod("installFunction", args);
				Object[] params = new Object[] {"here", FuncHere.class};
				m.invoke(ft, params);
				cat.info("using the object FunctionTable");
			} catch (Throwable t) {
				cat.debug("Error installing function using the object installFunction method", t);
			}
		}

		// This is logged whether or not either install attempt succeeded.
		if (cat.isDebugEnabled()) {
			cat.debug("Registered class " + FuncHere.class.getName()
					+ " for XPath function 'here()' function in internal table");
		}


		//Replace the loader of the xpath function here() in the table of registered
		//xpath functions with our own loader
		try {
			FuncLoader fl = new FuncHereLoader();
			String name = fl.getName();
			//The table is reached through reflection on the public field of FunctionTable
			try {
				// getField finds public fields only. If m_functions is absent or not public, the
				// exception is ignored and the built-in here() loader stays in place.
				Field undef =
						FunctionTable.class.getField("m_functions");
				//static field, so no instance is needed
				Object objTable = null;
				// The field is static, so the null instance is accepted. The array is changed in
				// place, so every later lookup through FunctionTable sees the replacement.
				FuncLoader[] funcs = (FuncLoader[]) undef.get(objTable);
				// Null slots are skipped. Every slot whose loader name matches is replaced, not
				// just the first one.
				for (int i = 0; i < funcs.length; i++) {
					FuncLoader f = funcs[i];
					if (f != null) {
						if (cat.isDebugEnabled()) {
							cat.debug("Func " + i + " " + f.getName());
						}
						// Only entries already named after the FuncHere class are swapped. A table
						// with no such entry is left unchanged.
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
			// caller only through what rethrow$ returns.
			throw rethrow$(ex);
		}
	}

public static final int CGXML_RESOLVER_MEMORY = 1;
public static final int CGXML_RESOLVER_FILE = 2;

public static final String CG_NAMESPACE_XMLSIG = "http://www.w3.org/2000/09/xmldsig#";
public static final String CG_NAMESPACE_XMLNS = "http://www.w3.org/2000/xmlns/";

//ReferenceType constans
public static final int CGXML_TYPE_REFERENCE_NULL = 0;
public static final int CGXML_TYPE_REFERENCE_MANIFEST = 1;
public static final int CGXML_TYPE_REFERENCE_OBJECT = 2;
public static final int CGXML_TYPE_REFERENCE_SIGNATURE_PROPERTIES = 3;

public static final String CG_XMLSIG_REFERENCE_NULL = "";
public static final String CG_XMLSIG_REFTYPE_MANIFEST ="http://www.w3.org/2000/09/xmldsig#Manifest";
public static final String CG_XMLSIG_REFTYPE_OBJECT ="http://www.w3.org/2000/09/xmldsig#Object";
public static final String CG_XMLSIG_REFTYPE_SIGNATURE_PROPERTIES ="http://www.w3.org/2000/09/xmldsig#SignatureProperties";

//Transform Algorithm Constants
public static final int CGXML_ALGORITHM_TRANSFORM_BASE64 = 0x10;
public static final int CGXML_ALGORITHM_TRANSFORM_C14N_OMITCOMMENT = 0x33;
public static final int CGXML_ALGORITHM_TRANSFORM_C14N_WITHCOMMENT = 0x34;
public static final int CGXML_ALGORITHM_TRANSFORM_EXCLC14N_OMITCOMMENT = 0x35;
public static final int CGXML_ALGORITHM_TRANSFORM_EXCLC14N_WITHCOMMENT = 0x36;
public static final int CGXML_ALGORITHM_TRANSFORM_ENVELOPED = 0x3D;
public static final int CGXML_ALGORITHM_TRANSFORM_XPATH = 0x3E;
public static final int CGXML_ALGORITHM_TRANSFORM_XSLT = 0x3F;

/**
 * These strings must stay identical to the URIs registered as transforms in the static block, or
 * lookups by these constants will not find a registered class.
 */
public static final String strCG_XMLSIG_TRANSFORM_BASE64 = "http://www.w3.org/2000/09/xmldsig#base64";
public static final String strCG_XMLSIG_TRANSFORM_C14N = "http://www.w3.org/TR/2001/REC-xml-c14n-20010315";
public static final String strCG_XMLSIG_TRANSFORM_C14N_COMMENT = "http://www.w3.org/TR/2001/REC-xml-c14n-20010315#WithComments";
public static final String strCG_XMLSIG_TRANSFORM_EXCLC14N_OMIT_COMMENT = "http://www.w3.org/2001/10/xml-exc-c14n#";
public static final String strCG_XMLSIG_TRANSFORM_EXCLC14N_WITH_COMMENT = "http://www.w3.org/2001/10/xml-exc-c14n#WithComments";
public static final String strCG_XMLSIG_TRANSFORM_XPATH = "http://www.w3.org/TR/1999/REC-xpath-19991116";
public static final String strCG_XMLSIG_TRANSFORM_ENVELOPED = "http://www.w3.org/2000/09/xmldsig#enveloped-signature";
public static final String strCG_XMLSIG_TRANSFORM_XSLT = "http://www.w3.org/TR/1999/REC-xslt-19991116";
/**
 * No transform is registered for this URI and it has no int code.
 */
public static final String strCG_XMLSIG_TRANSFORM_XPTR = "http://www.w3.org/TR/2001/WD-xptr-20010108";

//Signature Algorithm Constants
public static final int CGXML_METHOD_SIGNATURE_RSASHA224 = 0x29;
/**
 * Each RSA method has two URI spellings, with and without the hyphen, and both share one int code.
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
public static final String strCG_XMLSIG_DIGEST_SHA1 = "http://www.w3.org/2000/09/xmldsig#sha1";
/**
 * MD5 has an int code but no URI constant.
 */
public static final int CGXML_METHOD_DIGEST_MD5 = 0x0C;
public static final int CGXML_METHOD_DIGEST_SHA256 = 0x0D;
public static final String strCG_XMLSIG_DIGEST_SHA256 = "http://www.w3.org/2001/04/xmlenc#sha256";
public static final int CGXML_METHOD_DIGEST_SHA384 = 0x0E;
public static final String strCG_XMLSIG_DIGEST_SHA384 = "http://www.w3.org/2001/04/xmldsig-more#sha384";
public static final int CGXML_METHOD_DIGEST_SHA512 = 0x0F;
public static final String strCG_XMLSIG_DIGEST_SHA512 = "http://www.w3.org/2001/04/xmlenc#sha512";

//Constants from XMLENC
public static final String CG_NAMESPACE_XMLENCNS = "http://www.w3.org/2001/04/xmlenc#";

public static final int CGXML_METHOD_ENC_RSAES_PKCS1_V1_5 = 0x4A;
public static final int CGXML_METHOD_ENC_TRIPLEDES_CBC = 0x4B;

public static final String strCG_XMLENC_ALGORITHM_RSA_PKCS1_1_5 = "http://www.w3.org/2001/04/xmlenc#rsa-1_5";
public static final String strCG_XMLENC_TRIPLEDES_CBC = "http://www.w3.org/2001/04/xmlenc#tripledes-cbc";

public static final String strCG_XMLENC_EncryptedData_ENTIREXML = "text/xml";
public static final String strCG_XMLENC_EncryptedData_ELEMENT = "http://www.w3.org/2001/04/xmlenc#Element";
public static final String strCG_XMLENC_EncryptedData_CONTENT = "http://www.w3.org/2001/04/xmlenc#Content";


/**
 * Also probed by the static initializer, which relies on this being a compile-time constant.
 */
final static public String strCipher_CBC_PKCS5Padding = "DESede/CBC/PKCS5Padding";
public static final String strCG_Type_EncryptedKey = "http://www.w3.org/2001/04/xmlenc#EncryptedKey";
/**
 * Follows the encryption method codes 0x4A and 0x4B, so it must not reuse either value.
 */
public static final int iCG_Type_EncryptedKey = 0x4C;
}
