/*
 * Supplies one shared adapter for the bundled CHB applet jar, created on the first getAdapter call
 * with setAllWhite(true) and returned on later calls.
 */
package com.lanmenex.servisign.adapter.custom;

import com.lanmenex.servisign.adapter.BaseAdapter;

public class CHBWebATMAppletMacADPT extends BaseAdapter {
	
	private static CHBWebATMAppletMacADPT instance;
	
	private CHBWebATMAppletMacADPT () {
		super ("CHB/CHBWebATMAppletMac.jar");
		this.setAllWhite(true);
	}
	
	public static BaseAdapter getAdapter () {
		if (null == instance) {
			instance = new CHBWebATMAppletMacADPT ();
		}
		return instance;
	}
	
}
