/*
 * Loads the WebATM adapter through the host and checks its jar path, that every method is allowed
 * and that no URL check or verify list is set. It also checks that the static getAdapter returns
 * the instance the host loaded.
 */
package com.lanmenex.servisign.adapter.custom;

import static org.junit.jupiter.api.Assertions.*;

import com.lanmenex.servisign.adapter.BaseAdapter;
import org.junit.jupiter.api.Test;
import stubs.ServiSignHost;

class CHBWebATMAppletMacADPTTest {

    @Test
    void hostSeesTheWebATMJarWithEveryMethodAllowed() throws Exception {
        BaseAdapter adapter = ServiSignHost.load(CHBWebATMAppletMacADPT.class.getName());
        assertEquals("CHB/CHBWebATMAppletMac.jar", adapter.getJarPath());
        assertTrue(adapter.isAllWhite());
        assertFalse(adapter.isVerifyUrl());
        assertNull(adapter.getServiSignVerifyUrl());
        assertSame(adapter, CHBWebATMAppletMacADPT.getAdapter());
    }
}
