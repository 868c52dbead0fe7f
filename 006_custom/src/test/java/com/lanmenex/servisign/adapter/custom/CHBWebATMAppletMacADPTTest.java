/*
 * Loads the WebATM adapter and checks that every method is allowed, that GetVersion alone is
 * excluded from the URL check and that the verify list has 36 entries.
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
    void hostSeesTheVerifyListAndGetVersionExcluded() throws Exception {
        BaseAdapter adapter = ServiSignHost.load(CHBWebATMAppletMacADPT.class.getName());
        assertEquals("CHB/CHBWebATMAppletMac.jar", adapter.getJarPath());
        assertTrue(adapter.isAllWhite());
        assertEquals("GetVersion", adapter.getExcludeVerifyUrlMethods());
        // Split on ";", the list must end with cpap.service-c.example at index 35 and must include
        // a wildcard entry.
        List<String> urls = Arrays.asList(adapter.getServiSignVerifyUrl().split(";"));
        assertEquals(36, urls.size());
        assertTrue(urls.contains("*.service-b.example"));
        assertEquals("cpap.service-c.example", urls.get(35));
    }
}
