/*
 * Loads the WebATM adapter and checks that its methods are not all allowed and that its URL verify
 * list holds 36 entries.
 */
package com.lanmenex.servisign.adapter.custom;

import static org.junit.jupiter.api.Assertions.*;

import com.lanmenex.servisign.adapter.BaseAdapter;
import java.util.Arrays;
import java.util.List;
import org.junit.jupiter.api.Test;
import stubs.ServiSignHost;

class CHBWebATMAppletMacADPTTest {

    @Test
    void hostSeesTheVerifyListWithoutAllWhite() throws Exception {
        BaseAdapter adapter = ServiSignHost.load(CHBWebATMAppletMacADPT.class.getName());
        assertEquals("CHB/CHBWebATMAppletMac.jar", adapter.getJarPath());
        assertFalse(adapter.isAllWhite());
        // The list is one string split on ";", entries may be wildcards, and the last entry, at
        // index 35, is checked by position.
        List<String> urls = Arrays.asList(adapter.getServiSignVerifyUrl().split(";"));
        assertEquals(36, urls.size());
        assertTrue(urls.contains("127.0.0.1"));
        assertTrue(urls.contains("*.portal.example"));
        assertEquals("cpap.portal.example", urls.get(35));
    }
}
