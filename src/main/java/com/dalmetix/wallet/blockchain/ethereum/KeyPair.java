package com.dalmetix.wallet.blockchain.ethereum;

import com.dalmetix.wallet.blockchain.bitcoin.BitcoinCodec;

import java.math.BigInteger;
import java.util.Arrays;

/**
 * An Ethereum key: the address is the last 20 bytes of the Keccak-256 of the uncompressed
 * public key (without its 0x04 prefix).
 */
public class KeyPair {

    private final byte[] privateKey;
    private final byte[] publicKey;
    private final String address;

    public KeyPair(byte[] privateKey) {
        this.privateKey = privateKey;
        // false gives the 65-byte form: 0x04, then X and Y.
        this.publicKey = BitcoinCodec.publicKeyFromPrivate(new BigInteger(1, privateKey), false);
        // Hashes the 64 bytes of X and Y only.
        byte[] hash = EthUtils.keccak256(Arrays.copyOfRange(publicKey, 1, publicKey.length));
        // The last 20 of the 32 hash bytes.
        this.address = "0x" + BitcoinCodec.encode(Arrays.copyOfRange(hash, 12, 32));
    }

    public byte[] getPrivateKey() {
        return privateKey;
    }

    /**
     * Uncompressed, 65 bytes.
     */
    public byte[] getPublicKey() {
        return publicKey;
    }

    public String getAddress() {
        return address;
    }
}
