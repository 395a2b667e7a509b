package com.dalmetix.wallet.blockchain.ethereum;

import com.dalmetix.wallet.blockchain.account.HdExtendedKey;

import org.spongycastle.crypto.digests.KeccakDigest;

public class EthUtils {

    /**
     * A null key yields a null key pair.
     */
    public static KeyPair createKeyPair(HdExtendedKey key) {
        return key == null ? null : new KeyPair(key.getPrivateKey());
    }

    /**
     * "0x" and 40 hex digits, either case.
     */
    public static boolean isValidAddress(String address) {
        return address != null && address.matches("^0x[0-9a-fA-F]{40}$");
    }

    public static byte[] keccak256(byte[] data) {
        KeccakDigest digest = new KeccakDigest(256);
        digest.update(data, 0, data.length);
        byte[] out = new byte[32];
        digest.doFinal(out, 0);
        return out;
    }
}
