package com.dalmetix.wallet.blockchain.bitcoin;

import com.dalmetix.wallet.blockchain.achain.HashUtils;

import java.math.BigInteger;

/**
 * A private key with its compressed public key and P2PKH address (version 0x00 for Bitcoin).
 */
public class BitcoinKey {

    private final byte[] privateKey;
    private final byte[] publicKey;
    private final byte[] hash;
    private final String address;

    public BitcoinKey(byte[] privateKey) {
        this(privateKey, 0x00);
    }

    protected BitcoinKey(byte[] privateKey, int version) {
        this.privateKey = privateKey;
        // Sign 1 reads the key bytes as unsigned, so a first byte of 0x80 or more still gives a
        // positive scalar; true asks for the 33-byte compressed point.
        this.publicKey = BitcoinCodec.publicKeyFromPrivate(new BigInteger(1, privateKey), true);
        // The address commits to this compressed encoding, so changing the flag above changes
        // every derived address.
        this.hash = HashUtils.ripemd160(HashUtils.sha256(publicKey));
        this.address = BitcoinCodec.toBase58Check(version, hash);
    }

    public byte[] getPrivateKey() {
        return privateKey;
    }

    public byte[] getPublicKey() {
        return publicKey;
    }

    /**
     * RIPEMD-160 of the SHA-256 of the public key.
     */
    public byte[] getHash() {
        return hash;
    }

    public String getAddress() {
        return address;
    }
}
