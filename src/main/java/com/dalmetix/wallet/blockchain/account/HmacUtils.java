/*
 * Computes HMAC-SHA512 of the whole data array under the key, with a fresh MAC for each call, and
 * returns the tag.
 */
package com.dalmetix.wallet.blockchain.account;

import org.spongycastle.crypto.digests.SHA512Digest;
import org.spongycastle.crypto.macs.HMac;
import org.spongycastle.crypto.params.KeyParameter;

public class HmacUtils {

    public static byte[] hmacSha512(byte[] key, byte[] data) {
        HMac hmac = new HMac(new SHA512Digest());
        hmac.init(new KeyParameter(key));
        hmac.update(data, 0, data.length);
        // 64 bytes is the SHA-512 output size that doFinal writes.
        byte[] out = new byte[64];
        hmac.doFinal(out, 0);
        return out;
    }
}
