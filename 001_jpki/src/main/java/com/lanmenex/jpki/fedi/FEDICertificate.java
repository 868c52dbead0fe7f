/*
 * A signed FEDI certificate made of a body (FEDICertInfo), a signature algorithm identifier and a
 * signature bit string, parsed and encoded in that order. verify maps the algorithm OID to a JCA
 * name and checks the signature over the re-encoded body, using the issuer's public key supplied
 * by the caller. The remaining accessors read fields of the body: serial number, names with their
 * O and CN values, and validity dates.
 */
package com.lanmenex.jpki.fedi;

import com.lanmenex.jpki.asn1.ASN1BitString;
import com.lanmenex.jpki.asn1.ASN1InputStream;
import com.lanmenex.jpki.asn1.ASN1OutputStream;
import com.lanmenex.jpki.asn1.ASN1ParseException;
import com.lanmenex.jpki.asn1.ASN1Sequence;
import com.lanmenex.jpki.asn1.ASN1Tag;
import com.lanmenex.jpki.oid.OIDFactory;
import com.lanmenex.jpki.util.JCAAlgorithm;
import com.lanmenex.jpki.x509.X509Algorithm;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.util.Date;

public class FEDICertificate extends ASN1Sequence {

	public FEDICertInfo certInfo;
	private X509Algorithm signAlgor;
	private ASN1BitString signature;
	
	public FEDICertificate(ASN1InputStream ais) throws IOException, ASN1ParseException {
		super(ais, TAG);
	}
	public FEDICertificate(ASN1InputStream ais, ASN1Tag tag) throws IOException, ASN1ParseException {
		super(ais, tag);
	}
	@Override
	protected void getEncodedContent(ASN1OutputStream aos) throws IOException {
		certInfo.getEncoded(aos);
		signAlgor.getEncoded(aos);
		signature.getEncoded(aos);
	}
	@Override
	protected void parseContent(ASN1InputStream ais) throws IOException, ASN1ParseException {
		certInfo = new FEDICertInfo(ais);
		signAlgor = new X509Algorithm(ais);
		signature = new ASN1BitString(ais);
	}
	
	/**
	 *  验证下级证书的署名(多层信任链时使用)
	 * @param pubkey			公钥
	 * @return 					证书是否有效
	 * @throws NoSuchAlgorithmException 
	 * @throws InvalidKeyException 
	 * @throws NoSuchProviderException 
	 * @throws SignatureException 
	 */
	public boolean verify(PublicKey pubkey) throws NoSuchAlgorithmException, InvalidKeyException, SignatureException, NoSuchProviderException {
		String algorName = JCAAlgorithm.getAlgorithm(signAlgor.getAlgorithm());
		// A null name means the OID has no JCA mapping; it is reported with the OID text instead
		// of reaching Signature.getInstance.
		if(algorName==null)
			throw new NoSuchAlgorithmException(signAlgor.getAlgorithm().getObjectID());
		return verify(pubkey,algorName);
	}
	public boolean verify(PublicKey pubkey,String algorName) throws NoSuchAlgorithmException, InvalidKeyException, SignatureException, NoSuchProviderException {
		// Looks up the algorithm through the installed providers in preference order; failures
		// propagate as NoSuchAlgorithmException.
		Signature sig = Signature.getInstance(algorName);
		sig.initVerify(pubkey);
		// The signed data is the DER encoding of the body as produced by
		// FEDICertInfo.getEncodedContent, not the original input bytes.
		sig.update(certInfo.getEncoded());
		// Returns false when the signature does not match; malformed signature bytes can instead
		// raise SignatureException.
		return sig.verify(signature.getBitString());
	}
	public String getCSN() {
		// The serial is printed in lowercase hex without padding, for example 255 gives "ff".
		return certInfo.serial.getInteger().toString(16);
	}
	public String getSubject() {
		return certInfo.subject.getName(0);
	}
	/** 联行号 */
	public String getSubjectOrgID() {
		// The O attribute is located by the OID that OIDFactory maps to the short name.
		return certInfo.subject.getValueByOID(OIDFactory.getObjectIdentifierByName("O"));
	}
	/** 用户卡号 */
	public String getSubjectUserID() {
		return certInfo.subject.getValueByOID(OIDFactory.getObjectIdentifierByName("CN"));
	}
	public String getIssuer() {
		return certInfo.issuer.getName(0);
	}
	public String getIssuerOrgID() {
		// Same lookups as the subject methods, applied to the issuer name.
		return certInfo.issuer.getValueByOID(OIDFactory.getObjectIdentifierByName("O"));
	}
	public String getIssuerUserID() {
		return certInfo.issuer.getValueByOID(OIDFactory.getObjectIdentifierByName("CN"));
	}
	public Date notBefore() {
		// Both dates come straight from the validity field; nothing here compares them with the
		// current time.
		return certInfo.validity.getNotBefore();
	}
	public Date notAfter() {
		return certInfo.validity.getNotAfter();
	}
	
}
