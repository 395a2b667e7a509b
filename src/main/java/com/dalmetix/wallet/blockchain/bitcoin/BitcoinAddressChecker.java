package com.dalmetix.wallet.blockchain.bitcoin;

import com.dalmetix.wallet.blockchain.account.HdExtendedKey;

/**
 * Bitcoin keys and addresses (P2PKH 0x00, P2SH 0x05).
 */
public class BitcoinAddressChecker {

    /**
     * A null key yields a null Bitcoin key.
     */
    public static BitcoinKey toBitcoinKey(HdExtendedKey key) {
        return key == null ? null : new BitcoinKey(key.getPrivateKey());
    }

    public static boolean isValidAddress(String address) {
        byte[] decoded = BitcoinCodec.decodeAddress(address);
        return decoded != null && (decoded[0] == 0x00 || decoded[0] == 0x05);
    }
}
