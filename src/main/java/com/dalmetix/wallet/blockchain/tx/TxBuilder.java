package com.dalmetix.wallet.blockchain.tx;

import com.dalmetix.wallet.blockchain.bitcoin.BitcoinCodec;

/**
 * Litecoin addresses: P2PKH 0x30 ("L"), P2SH 0x05 ("3") and 0x32 ("M").
 */
public class TxBuilder {

    public static boolean isValid(String address) {
        byte[] decoded = BitcoinCodec.decodeAddress(address);
        return decoded != null && (decoded[0] == 0x30 || decoded[0] == 0x05 || decoded[0] == 0x32);
    }
}
