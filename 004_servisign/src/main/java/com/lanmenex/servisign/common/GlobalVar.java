/*
 * Holds constants shared across the server: the server and library version strings, the install
 * directory, two listen ports and the whitelist of login verification URLs.
 */
package com.lanmenex.servisign.common;

public class GlobalVar {
    /**
     * 此版本的ServiSign Server。
     */
	public static final String SERVER_VERSION="1,0,19,0821";
    /**
     * 此版本的ServiSign Library。
     */
	public static final String LIB_VERSION="2.5.12.1212";

    /**
     * Servisign 目錄。
     */
    public static final String INSTALL_DIR = "/Library/CHB/ServiSign/";

    /**
     * Listen Port。
     */
    public final static int PORT1 = 56352;
    /**
     * 第二個 Listen Port。
     */
    public final static int PORT2 = 56362;


    /**
     * ServiSign登入驗證用的網址白名單,以分號分隔。
     */
    public static final String gServiSignVerifyUrl="10.100.7.*;" +
            
            "203.0.113.*;10.100.7.210;10.100.7.171;10.100.7.130;10.100.7.129;10.100.7.37;10.100.7.135;" +
       
            "203.0.113.224;203.0.113.245;203.0.113.246;203.0.113.247;203.0.113.242;203.0.113.206;203.0.113.216;" +
            "127.0.0.1;" +
            "www.portal-a.example;" +
            "*.online-b.example;" +

            "demo.corp.example;" +

            "stage.corp.example;" +

            "netbank.corp.example;" +
            "www.corp.example;" +
            "www.echeck.corp.example;" +
            "elocallc.corp.example;" +
            
            "www.online-b.example;" +
            
            "echeck-t.corp.example;" +
            "ctest1.corp.example;" +
            "ibtst1.corp.example;" +
            "ibtst2.corp.example;" +
            "amstst.corp.example;" +
            "elocallc-test.intra.corp.example;" +
            "test.corp.example;" +
            "ibtst.corp.example;" +
            
            "*.corp.example;" +
            
            "iwin.corp.example;" +
            "cpap.corp.example";

}
