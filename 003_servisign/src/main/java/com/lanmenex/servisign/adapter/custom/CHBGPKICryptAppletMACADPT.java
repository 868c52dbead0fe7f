/*
 * Provides one lazily created shared adapter for the CHB/CHBGPKICryptAppletMAC.jar path, with the
 * setAllWhite and setVerifyUrl settings both turned on when it is first built.
 */
package com.lanmenex.servisign.adapter.custom;

import com.lanmenex.servisign.adapter.BaseAdapter;

public class CHBGPKICryptAppletMACADPT extends BaseAdapter {
    
    private static CHBGPKICryptAppletMACADPT instance;
    
    private CHBGPKICryptAppletMACADPT() {
        super("CHB/CHBGPKICryptAppletMAC.jar");
        setAllWhite(true);
        setVerifyUrl(true);
    }
    
    public static BaseAdapter getAdapter() {
        if (instance == null) {
            instance = new CHBGPKICryptAppletMACADPT();
        }
        return instance;
    }
    
}
