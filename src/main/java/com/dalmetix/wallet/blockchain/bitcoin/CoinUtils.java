package com.dalmetix.wallet.blockchain.bitcoin;

import java.math.BigDecimal;

public class CoinUtils {

    /**
     * A decimal coin amount in satoshi (1e-8): "0.0005" gives 50000.
     */
    public static long toSatoshi(String amount) {
        // longValueExact throws ArithmeticException when a fraction of a satoshi remains or the
        // result exceeds a long; "0.000000001" throws.
        return new BigDecimal(amount).movePointRight(8).longValueExact();
    }

    /**
     * Hex text to bytes.
     */
    public static byte[] hexToBytes(String hex) {
        byte[] out = new byte[hex.length() / 2];
        for (int i = 0; i < out.length; i++) {
            // Digits only; callers strip "0x" first, since "x" makes parseInt throw.
            out[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
        }
        return out;
    }
}
