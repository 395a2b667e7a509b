/*
 * Checks NumberUtils' decimal arithmetic, plain amount strings and display formats against exact
 * expected values.
 */
package com.dalmetix.wallet.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class NumberUtilsTest {

    @Test
    public void arithmeticHasNoBinaryError() {
        // Delta 0 demands exact doubles. Plain double addition gives 0.30000000000000004, so an
        // exact 0.3 shows the sum is done in decimal.
        assertEquals(0.3, NumberUtils.add(0.1, 0.2), 0);
        assertEquals(0.99, NumberUtils.subtract(1.0, 0.01), 0);
        assertEquals(400.5, NumberUtils.multiply(2.0025, 200, 2), 0);
        assertEquals(1.5, NumberUtils.multiply(150000000, 1.0E-8), 0);
        // milliseconds to seconds, rounded (TxRecordUtil, TransferACTActivity)
        assertEquals(1700000000L, NumberUtils.divide(1699999999600L, 1000, 10));
        assertEquals(0.333333, NumberUtils.divide(1.0, 3, 6), 0);
    }

    @Test
    public void amountsArePlainAndParseBack() {
        // Plain digits, never scientific notation; Double.toString would give 1.0E-5 here.
        assertEquals("0.00001", NumberUtils.formatAmount(0.00001));
        assertEquals("1234567.5", NumberUtils.formatAmount(1234567.5));
        assertEquals("0", NumberUtils.formatAmount(0));
        // a float fee (TransferACTActivity) prints without its binary tail
        assertEquals("0.0005", NumberUtils.formatAmount(0.0005f));
        // FillRedPacketActivity parses the text back
        assertEquals(12.34, Double.valueOf(NumberUtils.formatAmount(12.34)), 0);
    }

    @Test
    public void displayFormats() {
        // Rounded to two places, so 12.345 becomes 12.35.
        assertEquals("12.35", NumberUtils.formatMoney(12.345));
        assertEquals("0.012346", NumberUtils.formatSmallPrice(0.0123456));
        assertEquals("12,345.6 ACT", NumberUtils.formatDisplay("12345.6 ACT"));
        assertEquals("123", NumberUtils.formatDisplay("123"));
        // Keeps the first eight and the last eight of the 24 characters, with three dots between
        // them.
        assertEquals("AbCdEfGh...12345678", NumberUtils.shortAddress("AbCdEfGhXXXXXXXX12345678"));
    }
}
