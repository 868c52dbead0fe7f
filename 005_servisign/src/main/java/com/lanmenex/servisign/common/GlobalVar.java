/*
 * Holds fixed version strings, the install directory path and two port numbers as shared
 * constants.
 */
package com.lanmenex.servisign.common;

public class GlobalVar {
	
	public static final String SERVER_VERSION = "1,0,16,1227";
	public static final String LIB_VERSION = "2.5.12.1212";
	public static final String INSTALL_DIR = "/Library/CHB/ServiSign/";
	
	
	public static final int PORT1 = 56352;
	public static final int PORT2 = 56362;
	

}
