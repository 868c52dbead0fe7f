/*
 * Builds one shared adapter for the CHB/CHBWebATMAppletMac.jar path, giving its base class a
 * semicolon-separated list of IP addresses and host names, some with * wildcards, and turning the
 * all-white setting off.
 */
package com.lanmenex.servisign.adapter.custom;

import com.lanmenex.servisign.adapter.BaseAdapter;

public class CHBWebATMAppletMacADPT extends BaseAdapter {
	
	/**
	 * Null until the first getAdapter call, then holds the only instance.
	 */
	private static CHBWebATMAppletMacADPT instance;
	
	private CHBWebATMAppletMacADPT(){
		super("CHB/CHBWebATMAppletMac.jar");
		// 驗證 IP List
		setServiSignVerifyUrl(
				"10.100.7.*;203.0.113.*;10.100.7.210;" +
				"10.100.7.171;10.100.7.130;10.100.7.129;10.100.7.37;10.100.7.135;" +
				"203.0.113.224;203.0.113.245;203.0.113.246;203.0.113.247;" +
				"203.0.113.242;203.0.113.206;203.0.113.216;" +
				"127.0.0.1;" +
				"www.alpha.example;*.beta.example;demo.portal.example;" +
				"stage.portal.example;netbank.portal.example;www.portal.example;" +
				"www.echeck.portal.example;elocallc.portal.example;www.beta.example;" +
				"echeck-t.portal.example;ctest1.portal.example;" +
				"ibtst1.portal.example;ibtst2.portal.example;amstst.portal.example;" +
				"elocallc-test.intra.portal.example;test.portal.example;ibtst.portal.example;" +
				"*.portal.example;iwin.portal.example;" +
				"cpap.portal.example"
				);
		setAllWhite(false);
	}
	
	/**
	 * Creates the instance on the first call and returns that same object on every later call.
	 */
	public static BaseAdapter getAdapter(){
		if( instance==null ){
			instance = new CHBWebATMAppletMacADPT();
		}
		return instance;
	}
}
