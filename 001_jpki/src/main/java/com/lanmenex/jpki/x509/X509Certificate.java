/*
 * Parses a DER certificate with the platform's X.509 CertificateFactory. It then reads the issuer
 * and subject again from their principal encodings into X500Name objects. The serial number is
 * taken straight from the platform certificate.
 */
package com.lanmenex.jpki.x509;

import com.lanmenex.jpki.asn1.ASN1ParseException;
import com.lanmenex.jpki.asn1.DERInputStream;
import com.lanmenex.jpki.x500.X500Name;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;

/**
 * An X.509 certificate read from its DER encoding.
 */
public class X509Certificate {

	private java.security.cert.X509Certificate cert;
	private X500Name issuer;
	private X500Name subject;

	public X509Certificate(byte[] der) throws IOException, ASN1ParseException{
		try{
			CertificateFactory cf = CertificateFactory.getInstance("X.509");
			cert = (java.security.cert.X509Certificate) cf.generateCertificate(new ByteArrayInputStream(der));
		}catch(CertificateException e){
			// Any failure from the factory becomes an ASN1ParseException at offset 0, since the
			// factory reports no byte position.
			throw new ASN1ParseException("Not an X.509 certificate: " + e.getMessage(), 0);
		}
		// getEncoded of each principal gives a DER Name, which DERInputStream feeds to X500Name
		// for parsing.
		issuer = new X500Name(new DERInputStream(cert.getIssuerX500Principal().getEncoded()));
		subject = new X500Name(new DERInputStream(cert.getSubjectX500Principal().getEncoded()));
	}

	public X500Name getIssuer(){
		return issuer;
	}

	public X500Name getSubject(){
		return subject;
	}

	public BigInteger getSerialNumber(){
		return cert.getSerialNumber();
	}
}
