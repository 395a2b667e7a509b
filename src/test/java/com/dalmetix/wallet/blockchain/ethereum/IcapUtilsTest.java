/*
 * Converts an Ethereum address to an ICAP string and back, then checks that the ICAP stops being
 * valid when its character at index 10 becomes 7, or 8 when it already is 7.
 */
package com.dalmetix.wallet.blockchain.ethereum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class IcapUtilsTest {

    @Test
    public void icapRoundTripsAndRefusesAChangedCharacter() {
        String address = "0x9858effd232b4033e47d90003d41ec34ecaeda94";
        String icap = IcapUtils.addressToIcap(address);

        assertTrue(icap.startsWith("XE"));
        assertTrue(IcapUtils.isValidIcap(icap));
        assertEquals(address, IcapUtils.icapToAddress(icap));
        char c = icap.charAt(10);
        assertFalse(IcapUtils.isValidIcap(icap.substring(0, 10) + (c == '7' ? '8' : '7') + icap.substring(11)));
    }
}
