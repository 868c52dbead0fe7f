package com.miterio.applet;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import stubs.AppletHost;

/**
 * 010's applet (its own CHBWebATMLet leads the class path): the jobs of 008's CHBWebATMLetTest,
 * its allow-list, and its limit of 250 characters of transaction data.
 */
class CHBWebATMLet010Test extends CHBWebATMLetTest {

	@Override
	String allowedSite() {
		return "https://user@shop.other.example:443/atm?x=1";
	}

	@Test
	void transactionDataOver250CharactersIsRefused() throws Exception {
		assertEquals(0, call("ConnectCard " + PLAIN));
		StringBuilder id = new StringBuilder();
		for (int i = 0; i < 227; i++)
			id.append('9');
		assertEquals(5003, call("DoInquiryTAC 123456 1234567890 12345678901234 " + id));
		assertEquals(0, call("DoInquiryTAC 123456 1234567890 12345678901234 " + id.substring(1)));
	}

	@Test
	void wildcardEntryStandsForOneLabel() throws Exception {
		assertEquals(0, verifyCodeBase("http://www.second.example/"));
		assertEquals(5907, verifyCodeBase("http://evil-second.example/"));
		assertEquals(5907, verifyCodeBase("http://a.b.second.example/"));
	}

	static Object verifyCodeBase(String codeBase) throws Exception {
		return AppletHost.call(AppletHost.start("com.miterio.applet.CHBWebATMLet", codeBase), "VerifyURL " + codeBase + " 0");
	}
}
