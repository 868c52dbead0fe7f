/*
 * Supplies test inputs: files from the test classpath, the certificate and private key of the
 * PKCS12 store, and DER built by hand through DEROutputStream. Each call to cert or key loads the
 * store afresh, so tests share no KeyStore object.
 */
package com.lanmenex.jpki;

import com.lanmenex.jpki.asn1.ASN1Tag;
import com.lanmenex.jpki.asn1.DEROutputStream;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;

/** Test data: the kept key store (password "secret", alias "test") and DER building. */
public class TestData {

	public static byte[] resource(String name) {
		try {
			return Files.readAllBytes(Paths.get(TestData.class.getResource("/" + name).toURI()));
		} catch (Exception e) {
			// Any failure ends here with the resource name attached, including a missing resource,
			// where getResource gives null.
			throw new IllegalStateException(name, e);
		}
	}

	static KeyStore store() throws Exception {
		KeyStore ks = KeyStore.getInstance("PKCS12");
		ks.load(TestData.class.getResourceAsStream("/jpki.p12"), "secret".toCharArray());
		return ks;
	}

	public static X509Certificate cert() throws Exception {
		return (X509Certificate) store().getCertificate("test");
	}

	public static PrivateKey key() throws Exception {
		return (PrivateKey) store().getKey("test", "secret".toCharArray());
	}

	/** tag, length and the parts joined, written by the project's DEROutputStream. */
	public static byte[] tlv(ASN1Tag tag, byte[]... parts) throws IOException {
		// The content is gathered first so its total length is known before the tag and length are
		// written.
		ByteArrayOutputStream content = new ByteArrayOutputStream();
		for (byte[] p : parts)
			content.write(p);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		DEROutputStream dos = new DEROutputStream(out);
		dos.writeTag(tag);
		dos.writeLength(content.size());
		dos.write(content.toByteArray());
		return out.toByteArray();
	}

	public static byte[] hex(String s) {
		s = s.replace(" ", "");
		// Only spaces are stripped. An odd trailing digit is dropped by the halving, and a non-hex
		// pair throws NumberFormatException. For example, "01 ff" gives 0x01, (byte) 0xff.
		byte[] b = new byte[s.length() / 2];
		for (int i = 0; i < b.length; i++)
			b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
		return b;
	}
}
