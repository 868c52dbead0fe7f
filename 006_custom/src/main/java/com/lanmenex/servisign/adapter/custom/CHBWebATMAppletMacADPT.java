/*
 * Provides one shared adapter for the Mac applet jar, set up with a list of hosts and IP patterns
 * for verification, with GetVersion excluded from that check and the all-white flag on.
 */
package com.lanmenex.servisign.adapter.custom;

import com.lanmenex.servisign.adapter.BaseAdapter;

/**
 * 網路ATM Applet (Mac) 的 adapter
 */
public class CHBWebATMAppletMacADPT extends BaseAdapter {
    /**
     * Holds the single adapter, assigned on the first getAdapter call.
     */
    private static CHBWebATMAppletMacADPT instance;

    private CHBWebATMAppletMacADPT() {
        super("CHB/CHBWebATMAppletMac.jar");
        // Exact addresses, hostnames and entries using * for an octet or subdomain label all go to
        // the base class as one semicolon-joined string.
        this.setServiSignVerifyUrl("10.100.7.*;203.0.113.*;10.100.7.210;10.100.7.171;10.100.7.130;10.100.7.129;10.100.7.37;"
                + "10.100.7.135;203.0.113.224;203.0.113.245;203.0.113.246;203.0.113.247;203.0.113.242;"
                + "203.0.113.206;203.0.113.216;127.0.0.1;www.portal-a.example;*.service-b.example;demo.service-c.example;stage.service-c.example;"
                + "netbank.service-c.example;www.service-c.example;www.echeck.service-c.example;elocallc.service-c.example;www.service-b.example;"
                + "echeck-t.service-c.example;ctest1.service-c.example;ibtst1.service-c.example;ibtst2.service-c.example;amstst.service-c.example;"
                + "elocallc-test.intra.service-c.example;test.service-c.example;ibtst.service-c.example;*.service-c.example;iwin.service-c.example;cpap.service-c.example");
        this.setExcludeVerifyUrlMethods("GetVersion");
        this.setAllWhite(true);
    }

    /**
     * Builds the adapter on the first call and returns that same object on later calls.
     */
    public static BaseAdapter getAdapter() {
        if (instance == null) {
            instance = new CHBWebATMAppletMacADPT();
        }
        return instance;
    }
}
