/*
 * Computes MD5 digests of a UTF-8 string or of a file's bytes as 32-character lowercase hex.
 */
package com.dalmetix.wallet.util;

import java.io.File;
import java.io.FileInputStream;
import java.math.BigInteger;
import java.security.MessageDigest;

public class Md5Util {

    public static String md5String(String str) throws Exception {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] b = md.digest(str.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder(b.length * 2);
            for (byte bb : b) {
                // Pads bytes below 0x10, e.g. 0x0a becomes "0a", so the result is always 32
                // characters.
                if ((bb & 0xff) < 0x10) {
                    sb.append("0");
                }
                sb.append(Integer.toHexString(bb & 0xFF));
            }
            return sb.toString();
        } catch (Exception e) {
            throw e;
        }
    }

    public static String md5File(File file) {
        try {
            // Returns "" when the path is not a regular file, and null if reading or hashing
            // fails.
            if (file.isFile()) {
                MessageDigest digest = MessageDigest.getInstance("MD5");
                try (FileInputStream in = new FileInputStream(file)) {
                    byte buffer[] = new byte[1024];
                    int len;
                    while ((len = in.read(buffer, 0, 1024)) != -1) {
                        digest.update(buffer, 0, len);
                    }
                }
                // Signum 1 keeps the digest positive, and %032x restores the leading zeros that
                // BigInteger drops, so a digest starting 0x00 still gives 32 digits.
                BigInteger bigInt = new BigInteger(1, digest.digest());
                return String.format("%1$032x", bigInt);
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        return "";
    }

}
