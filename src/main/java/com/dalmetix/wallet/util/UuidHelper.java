/*
 * Returns one identifier kept under the key "uuid" in the forever_spfile preferences, and
 * generates and stores it only when none is stored yet.
 */
package com.dalmetix.wallet.util;

import android.text.TextUtils;

import com.dalmetix.wallet.blockchain.bitcoin.Base58;
import com.dalmetix.wallet.blockchain.bitcoin.BitcoinCodec;

import java.security.SecureRandom;

public class UuidHelper {

    public static String getUuid() {
        String uuid = SpUtils.get("uuid","","forever_spfile");
        // An empty stored value also triggers regeneration.
        if (TextUtils.isEmpty(uuid)) {
            uuid = generateId();
            SpUtils.put("uuid", uuid,"forever_spfile");
        }
        return uuid;
    }

    // 20个随机字节加上4字节校验和，再做Base58编码
    private static String generateId() {
        SecureRandom r = new SecureRandom();

        byte[] b_random = new byte[20];
        r.nextBytes(b_random);

        byte[] b_hash = BitcoinCodec.doubleSha256(b_random);

        // The array holds 24 bytes: indices 0–19 are the random bytes, and 20–23 are the first
        // four bytes of BitcoinCodec.doubleSha256 of them.
        byte[] b_data = new byte[b_random.length + 4];
        System.arraycopy(b_random, 0, b_data, 0, b_random.length);
        System.arraycopy(b_hash, 0, b_data, b_random.length, 4);

        return Base58.encode(b_data);
    }

}
