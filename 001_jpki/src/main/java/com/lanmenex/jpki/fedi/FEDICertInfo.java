/*
 * Holds the signed body of a FEDI certificate as an ASN.1 sequence of seven fields: version,
 * serial, signature algorithm, issuer, validity, subject and public key. parseContent reads them
 * in that fixed order, and getEncodedContent writes them back in the same order. FEDICertificate
 * verifies its signature over this encoding, and getPublicKey passes on the embedded key.
 */
package com.lanmenex.jpki.fedi;

import com.lanmenex.jpki.asn1.ASN1InputStream;
import com.lanmenex.jpki.asn1.ASN1Integer;
import com.lanmenex.jpki.asn1.ASN1OutputStream;
import com.lanmenex.jpki.asn1.ASN1ParseException;
import com.lanmenex.jpki.asn1.ASN1Sequence;
import com.lanmenex.jpki.asn1.ASN1Tag;
import com.lanmenex.jpki.x500.X500Name;
import com.lanmenex.jpki.x509.X509Algorithm;
import com.lanmenex.jpki.x509.X509Validity;

import java.io.IOException;
import java.security.PublicKey;

public class FEDICertInfo extends ASN1Sequence {

	public ASN1Integer version;
	public ASN1Integer serial;
	public X509Algorithm signAlgor;
	public X500Name issuer;
	public X509Validity validity;
	public X500Name subject;
	public FEDIPublicKey pubkey;
	
	public FEDICertInfo(ASN1InputStream ais) throws IOException, ASN1ParseException {
		super(ais, TAG);
	}
	public FEDICertInfo(ASN1InputStream ais, ASN1Tag tag) throws IOException, ASN1ParseException {
		super(ais, tag);
	}
	@Override
	protected void getEncodedContent(ASN1OutputStream aos) throws IOException {
		// The write order must mirror parseContent exactly, because FEDICertificate.verify checks
		// the signature against these re-encoded bytes; any reordering makes valid certificates
		// fail verification.
		version.getEncoded(aos);
		serial.getEncoded(aos);
		signAlgor.getEncoded(aos);
		issuer.getEncoded(aos);
		validity.getEncoded(aos);
		subject.getEncoded(aos);
		pubkey.getEncoded(aos);
	}
	@Override
	protected void parseContent(ASN1InputStream ais) throws IOException, ASN1ParseException {
		// Reading is strictly positional, with no optional or skipped elements, so each
		// constructor consumes the next element of the stream in turn.
		version = new ASN1Integer(ais);
		serial = new ASN1Integer(ais);
		signAlgor = new X509Algorithm(ais);
		issuer = new X500Name(ais);
		validity = new X509Validity(ais);
		subject = new X500Name(ais);
		pubkey = new FEDIPublicKey(ais);
	}
	
	/**
	 *  取署名类公钥,一般用作验证下级证书
	 * @return		签名类公钥
	 */
	public PublicKey getPublicKey() {
		// Delegates to FEDIPublicKey, which rebuilds the key on each call and wraps checked key
		// errors in JPKIRuntimeException.
		return pubkey.getPublicKey();
	}
	
}
