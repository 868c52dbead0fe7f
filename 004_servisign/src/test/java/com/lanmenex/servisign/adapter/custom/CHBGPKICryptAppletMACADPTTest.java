/*
 * Loads the GPKI crypt adapter through the host and checks its jar path, that all methods are
 * allowed and that URL checking applies with no excluded methods.
 */
package com.lanmenex.servisign.adapter.custom;

import static org.junit.jupiter.api.Assertions.*;

import com.lanmenex.servisign.adapter.BaseAdapter;
import org.junit.jupiter.api.Test;
import stubs.ServiSignHost;

class CHBGPKICryptAppletMACADPTTest {

    @Test
    void hostSeesTheGPKIJarWithUrlCheckAndEveryMethodAllowed() throws Exception {
        BaseAdapter adapter = ServiSignHost.load(CHBGPKICryptAppletMACADPT.class.getName());
        assertEquals("CHB/CHBGPKICryptAppletMAC.jar", adapter.getJarPath());
        assertTrue(adapter.isAllWhite());
        assertTrue(adapter.isVerifyUrl());
        assertNull(adapter.getExcludeVerifyUrlMethods());
    }
}
