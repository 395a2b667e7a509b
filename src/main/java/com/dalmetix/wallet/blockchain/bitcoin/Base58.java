/*
 * encode reads the bytes as one unsigned number and emits base-58 digits from least significant
 * up, adds a '1' per leading zero byte, then reverses the result. decode counts the leading '1's
 * as zero bytes and rebuilds the number digit by digit.
 */
package com.dalmetix.wallet.blockchain.bitcoin;

import java.math.BigInteger;

/**
 * Base58 with the Bitcoin alphabet; each leading zero byte is a leading '1'.
 */
public class Base58 {

    private static final String ALPHABET = "123456789ABCDEFGHJKLMNPQRSTUVWXYZabcdefghijkmnopqrstuvwxyz";
    private static final BigInteger BASE = BigInteger.valueOf(58);

    public static String encode(byte[] input) {
        StringBuilder sb = new StringBuilder();
        BigInteger value = new BigInteger(1, input);
        while (value.signum() > 0) {
            BigInteger[] divRem = value.divideAndRemainder(BASE);
            sb.append(ALPHABET.charAt(divRem[1].intValue()));
            value = divRem[0];
        }
        for (int i = 0; i < input.length && input[i] == 0; i++) {
            sb.append('1');
        }
        return sb.reverse().toString();
    }

    /**
     * Returns null when the input holds a character outside the alphabet.
     */
    public static byte[] decode(String input) {
        BigInteger value = BigInteger.ZERO;
        int zeros = 0;
        boolean leading = true;
        for (int i = 0; i < input.length(); i++) {
            int digit = ALPHABET.indexOf(input.charAt(i));
            if (digit < 0) {
                return null;
            }
            if (leading && digit == 0) {
                zeros++;
            } else {
                leading = false;
            }
            value = value.multiply(BASE).add(BigInteger.valueOf(digit));
        }
        byte[] bytes = value.toByteArray();
        // BigInteger.toByteArray adds a 0x00 sign byte when the top bit is set; it is dropped here
        // so it isn't taken for data.
        int start = bytes.length > 1 && bytes[0] == 0 ? 1 : 0;
        // For zero, toByteArray yields one 0x00 byte that the '1' count already covers, so
        // decode("11") gives two zero bytes, not three.
        if (value.signum() == 0) {
            start = bytes.length;
        }
        byte[] out = new byte[zeros + bytes.length - start];
        System.arraycopy(bytes, start, out, zeros, bytes.length - start);
        return out;
    }
}
