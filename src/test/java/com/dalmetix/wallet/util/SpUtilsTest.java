package com.dalmetix.wallet.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dalmetix.wallet.common.AppHolder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class SpUtilsTest {

    @Before
    public void setUp() {
        AppHolder.setApp(RuntimeEnvironment.getApplication());
    }

    @Test
    public void defaultFileKeepsTypedValues() {
        assertTrue(SpUtils.put("saveNonce", "7"));
        assertTrue(SpUtils.put("LastSaveNonceTime", 1234L));
        assertTrue(SpUtils.put("isFirst", false));
        assertEquals("7", SpUtils.get("saveNonce", ""));
        assertEquals(1234L, (long) SpUtils.get("LastSaveNonceTime", 0L));
        assertEquals(false, SpUtils.get("isFirst", true));
        assertEquals(3, (int) SpUtils.get("missing", 3));

        Map<String, String> addresses = new HashMap<>();
        addresses.put("btcAddress", "1abc");
        assertTrue(SpUtils.putAll(addresses));
        assertTrue(SpUtils.putStrings("walletPwd", "md5", "mnemonicWord", "cipher"));
        assertEquals("1abc", SpUtils.get("btcAddress", ""));
        assertEquals("cipher", SpUtils.get("mnemonicWord", ""));
        assertTrue(SpUtils.remove(RuntimeEnvironment.getApplication(), "mnemonicWord"));
        assertEquals("", SpUtils.get("mnemonicWord", ""));
    }

    @Test
    public void namedFileIsSeparate() {
        assertTrue(SpUtils.put("selectedMonetaryUnit", "USD", "forever_spfile"));
        assertEquals("USD", SpUtils.get("selectedMonetaryUnit", "CNY", "forever_spfile"));
        assertEquals("CNY", SpUtils.get("selectedMonetaryUnit", "CNY"));
    }
}
