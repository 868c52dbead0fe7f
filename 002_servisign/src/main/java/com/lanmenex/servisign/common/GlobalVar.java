/*
 * Holds fixed values shared across the program: server and library version strings, the install
 * directory, two port numbers, and a semicolon-separated list of allowed host patterns.
 */
package com.lanmenex.servisign.common;

public class GlobalVar {
	public final static String SERVER_VERSION	= "1.0.20.1221";
	public final static String LIB_VERSION		= "2.5.12.1212";
	public final static String INSTALL_DIR		= "/Library/CHB/ServiSign/";

	/**
	 * PORT2 is PORT1 plus 10 (56352 + 10 = 56362).
	 */
	public final static int PORT1					= 56352;
	public final static int PORT2					= 56362;
	// allowed hosts, separated by ';'
	public final static String gServiSignVerifyUrl = "127.0.0.1;" +
													"10.100.7.*;" +
													"203.0.113.*;" +
													"*.portal-a.example;" +
													"*.portal-b.example;" +
													"*.portal-c.example";
}
