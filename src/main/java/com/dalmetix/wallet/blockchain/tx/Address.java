package com.dalmetix.wallet.blockchain.tx;

import com.dalmetix.wallet.blockchain.bitcoin.BitcoinKey;

/**
 * A Litecoin P2PKH key: version 0x30, addresses starting with "L".
 */
public class Address extends BitcoinKey {

    public Address(byte[] privateKey) {
        // Version 0x30; the key and hash are the same as for Bitcoin.
        super(privateKey, 0x30);
    }
}
