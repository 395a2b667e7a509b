/*
 * Static digest helpers that return a new array per call: RIPEMD-160 (20 bytes) through Spongy
 * Castle, and SHA-512 or SHA-256 through MessageDigest.
 */
package com.dalmetix.wallet.blockchain.achain;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.spongycastle.crypto.digests.RIPEMD160Digest;

public class HashUtils {
    public static byte[] ripemd160(byte[] bytes) {
        RIPEMD160Digest ripemd160Digest = new RIPEMD160Digest();

        ripemd160Digest.update(bytes, 0, bytes.length);

        byte[] out = new byte[20];
        ripemd160Digest.doFinal(out, 0);

        return out;
    }

    public static byte[] sha512(byte[] bytes) {
        byte[] sha512Hash = null;
        try {
            MessageDigest sha512 = MessageDigest.getInstance("SHA-512");

            sha512Hash = sha512.digest(bytes);

        } catch (NoSuchAlgorithmException e) {
            // If the algorithm is unavailable the trace is printed and null is returned instead of
            // an exception, and sha256 does the same.
            e.printStackTrace();
        }

        return sha512Hash;
    }

    public static byte[] sha256(byte[] bytes) {

        byte[] sha256Hash = null;
        try {
            MessageDigest sha256 = null;

            sha256 = MessageDigest.getInstance("SHA-256");

            sha256Hash = sha256.digest(bytes);

        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }

        return sha256Hash;
    }


}
