package com.dalmetix.wallet.blockchain.ethereum;

import java.math.BigInteger;

/**
 * ICAP, the direct form: "XE", two IBAN check digits, then the address in base 36 (30 digits,
 * or 31 when the address does not fit in 30).
 */
public class IcapUtils {

    private static final BigInteger NINETY_SEVEN = BigInteger.valueOf(97);

    public static String addressToIcap(String address) {
        String bban = new BigInteger(address.substring(2), 16).toString(36).toUpperCase();
        // Pads to 30 digits; a 31-digit value is left as is.
        while (bban.length() < 30) {
            bban = "0" + bban;
        }
        // The check is computed with "XE00" moved to the end: 98 minus the remainder, written as
        // two digits.
        int check = 98 - mod97(bban + "XE00");
        return "XE" + (check < 10 ? "0" : "") + check + bban;
    }

    public static boolean isValidIcap(String icap) {
        if (icap == null || !icap.toUpperCase().matches("^XE[0-9]{2}[0-9A-Z]{30,31}$")) {
            return false;
        }
        String upper = icap.toUpperCase();
        // A valid code leaves remainder 1 once its first four characters move to the end; the
        // value must also fit in 160 bits.
        return mod97(upper.substring(4) + upper.substring(0, 4)) == 1
                && new BigInteger(upper.substring(4), 36).bitLength() <= 160;
    }

    public static String icapToAddress(String icap) {
        // Nothing is validated here; the hex comes out lowercase and left-padded to 40 digits.
        String hex = new BigInteger(icap.substring(4), 36).toString(16);
        while (hex.length() < 40) {
            hex = "0" + hex;
        }
        return "0x" + hex;
    }

    // ISO 7064 mod 97-10 over the text with each letter as its number (A = 10 ... Z = 35)
    private static int mod97(String text) {
        StringBuilder digits = new StringBuilder();
        for (char c : text.toCharArray()) {
            digits.append(Character.digit(c, 36));
        }
        return new BigInteger(digits.toString()).mod(NINETY_SEVEN).intValue();
    }
}
