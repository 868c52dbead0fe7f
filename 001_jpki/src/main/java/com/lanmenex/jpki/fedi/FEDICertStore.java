/*
 * Parses a certificate store: a header of logo, version, type, date and a declared certificate
 * count, followed by a list of FEDICertificate entries. Entry 0 is the certificate of the CA that
 * issued the file. verifyFirst checks that entry with a key obtained elsewhere, while
 * getPublicKeyFirst reads its key with no check. Other entries are reached by index through
 * getCert.
 */
package com.lanmenex.jpki.fedi;

import com.lanmenex.jpki.asn1.ASN1InputStream;
import com.lanmenex.jpki.asn1.ASN1Integer;
import com.lanmenex.jpki.asn1.ASN1OutputStream;
import com.lanmenex.jpki.asn1.ASN1ParseException;
import com.lanmenex.jpki.asn1.ASN1PrintableString;
import com.lanmenex.jpki.asn1.ASN1Sequence;
import com.lanmenex.jpki.asn1.ASN1Tag;
import com.lanmenex.jpki.asn1.ASN1UTCTime;
import com.lanmenex.jpki.asn1.DERInputStream;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PublicKey;
import java.security.SignatureException;

/**
 *  联行卡证书存储格式
 */
public class FEDICertStore extends ASN1Sequence {

	private ASN1PrintableString logo;
	private ASN1Integer version;
	private ASN1Integer type;
	private ASN1UTCTime date;
	private ASN1Integer certcount;
	private FEDICerts certs;
	
	public FEDICertStore(ASN1InputStream ais) throws IOException, ASN1ParseException {
		super(ais, TAG);
	}
	public FEDICertStore(ASN1InputStream ais, ASN1Tag tag) throws IOException, ASN1ParseException {
		super(ais, tag);
	}
	@Override
	protected void getEncodedContent(ASN1OutputStream aos) throws IOException {
	}
	@Override
	protected void parseContent(ASN1InputStream ais) throws IOException, ASN1ParseException {
		logo = new ASN1PrintableString(ais);
		version = new ASN1Integer(ais);
		type = new ASN1Integer(ais);
		date = new ASN1UTCTime(ais);
		// The count is kept exactly as read; nothing here compares it with the number of entries
		// actually parsed into certs.
		certcount = new ASN1Integer(ais);
		certs = new FEDICerts(ais);
	}
	
	/**
	 *  验证证书状态文件的第一护证(即发此文件的ＣＡ证书)
	 * @param pubkey			第一级证书中取出来的公钥
	 * @return 是否合法
	 * @throws InvalidKeyException
	 * @throws NoSuchAlgorithmException
	 * @throws SignatureException
	 * @throws NoSuchProviderException
	 */
	public boolean verifyFirst(PublicKey pubkey) throws InvalidKeyException, NoSuchAlgorithmException, SignatureException, NoSuchProviderException {
		// The cast relies on FEDICerts building every element as a FEDICertificate; the caller's
		// key should come from a trusted first-level certificate, not from getPublicKeyFirst.
		return ((FEDICertificate) certs.getObject(0)).verify(pubkey);
	}
	
	/**
	 *  取第一护证所带的公钥,不建议用此方法,因为是ＡＳＮ１解析的,信任链不可靠
	 * @return 公钥
	 */
	public PublicKey getPublicKeyFirst() {
		return ((FEDICertificate) certs.getObject(0)).certInfo.getPublicKey();
	}
	public int getCertCount() {
		// Returns the header's declared count, which getCert callers use as the loop bound.
		return certcount.getInteger().intValue();
	}
	public FEDICertificate getCert(int i) {
		// Zero-based index into the parsed list, so getCert(0) is the same entry used by
		// verifyFirst.
		return (FEDICertificate) certs.getObject(i);
	}
	/**
	 *  由DER编码构造
	 * @param data	DER编码字节数组
	 * @throws IOException
	 * @throws ASN1ParseException
	 */
	public FEDICertStore(byte[] data) throws IOException, ASN1ParseException {
		// Wraps the raw bytes in a DER stream and parses them with the default sequence tag.
		super(new DERInputStream(data),TAG);
	}
}
