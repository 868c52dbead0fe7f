/*
 * Reads an XML file from disk, decodes it as MS950 and verifies it with the IFX verify call of a
 * shared CGXMLP11CryptJ instance, printing success or the error code, message, failing signature
 * and reference. main first loads the native library and sets up log4j console and daily file
 * logging. A separate helper, not called by main, hex-decodes a file, hashes the bytes and prints
 * the digest as chunked Base64.
 */
package com.miterio.crypto.test;

import com.lanmenex.util.codec.Base64Utils;
import com.lanmenex.util.codec.DecoderException;
import com.lanmenex.util.codec.DigestUtils;
import com.lanmenex.util.codec.HexUtils;
import com.lanmenex.util.io.FileUtils;
import com.miterio.crypto.CGXMLP11CryptJ;

import java.io.IOException;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Category;
import org.apache.log4j.DailyRollingFileAppender;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.Priority;

public class TestIFXVerify
{
	/**
	 * One static instance serves every static method, and the error getters are read from this
	 * same object after its verify call.
	 */
	static CGXMLP11CryptJ fsxmlcryptj = new CGXMLP11CryptJ();
	public TestIFXVerify()
	{
	}
	
	public static void testIFXVerify_Only(String xmlsig)
	{
		// Only the XML string is supplied; every other argument is zero or null. Any nonzero
		// return is treated as failure.
		int rtn = fsxmlcryptj.CGXMLP11CryptJ_IFXVerify(0, xmlsig, null, 0, 0, null);
		if (rtn != 0)
		{
			System.out.println("Return:" + rtn);
			System.out.println("ErrorMsg: " + (fsxmlcryptj.GetErrorMessage() == null?"null": fsxmlcryptj.GetErrorMessage()));
			System.out.println("ErrorSignature: " + fsxmlcryptj.GetErrorSignature());
			System.out.println("ErrorReference: " + fsxmlcryptj.GetErrorReference());
		}else{
			System.out.println("-->Verification is successfull");
		}
	}

	public static void testDigest(String path) throws IOException{
		String hex = FileUtils.readFileToString(path);
		System.out.println("");
		try
		{
			// If the hex text cannot be decoded, the exception is caught below and only printed,
			// so no digest is output.
			byte[] bc14nxmlin = HexUtils.decodeHexString(hex);
			byte[] digest = DigestUtils.sha(bc14nxmlin);

			System.out.println("Base64Utils:"+Base64Utils.encodeChunked(digest));
		}catch (DecoderException e) {
			e.printStackTrace();
		}
		
	}

    public static void main(String[] args)
	throws IOException
    {
	System.loadLibrary("FSP11CryptJNI");
	//initialize log4j
		BasicConfigurator.configure();
		// Raises that category's threshold to FATAL, so only fatal messages from it reach the
		// appenders.
		Category.getInstance("com.formosoft.crypto.xml.apache").setPriority(Priority.FATAL);
		try{			
			// The date pattern makes the appender roll the log file daily. If the file cannot be
			// opened, the error is printed and console logging from BasicConfigurator still works.
			Category.getRoot().addAppender(new DailyRollingFileAppender(new PatternLayout(),"d:/temp/XMLSig.log","'.'yyyy-MM-dd "));
		}catch(IOException e){
			e.printStackTrace();
		}
		String xmlsigpath = "D:/\u516c\u53f8\u7a0b\u5f0f\u6587\u4ef6/[\u5c08\u6848] \u7bc4\u4f8b\u5ba2\u6236/\u65e5\u6587\u7248OS\u554f\u984c/big5.xml";
		byte[] bytexml = FileUtils.readFileToByteArray(xmlsigpath);
		// The file bytes are decoded as MS950. A different charset would change the text that is
		// handed to verification.
		String xml = new String(bytexml,"MS950");
		testIFXVerify_Only(xml);
    }
}
