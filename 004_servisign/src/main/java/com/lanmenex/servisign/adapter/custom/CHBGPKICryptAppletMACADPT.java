/*
 * Supplies one lazily created adapter that is bound to the CHB applet jar path, with URL
 * verification and the all-white flag both switched on at construction.
 */
package com.lanmenex.servisign.adapter.custom;

import com.lanmenex.servisign.adapter.BaseAdapter;

public class CHBGPKICryptAppletMACADPT extends BaseAdapter {
    private static CHBGPKICryptAppletMACADPT instance = null;

    /**
     * Private, so the only instance comes from getAdapter.
     */
    private CHBGPKICryptAppletMACADPT() {
        super("CHB/CHBGPKICryptAppletMAC.jar");
        setVerifyUrl(true);
        setAllWhite(true);
    }

    public static BaseAdapter getAdapter() {
        if (instance == null) {
            instance = new CHBGPKICryptAppletMACADPT();
        }
        return instance;
    }
}
