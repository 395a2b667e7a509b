/*
 * Builds every form of an Achain account once, at construction, from a raw private key: the WIF
 * string and address come from ACTUtils, and the public key comes from BitcoinCodec. Only the
 * address has a setter, so changing it leaves the key-derived fields as they were.
 */
package com.dalmetix.wallet.blockchain.achain;

import java.math.BigInteger;

import com.dalmetix.wallet.blockchain.bitcoin.BitcoinCodec;

public class ACTAccount {
    private byte[] privateKeyBytes;
    private String wif;
    private String encodedAddress;
    private BigInteger privateKeyValue;
    private byte[] publicKey;

    public ACTAccount(byte[] privateKeyBytes) {
        this.privateKeyBytes = privateKeyBytes;
        this.wif = ACTUtils.encodeWif(privateKeyBytes);
        this.encodedAddress = ACTUtils.privateKeyToAddress(privateKeyBytes);
        // Signum 1 reads the bytes as a positive magnitude, so a key whose top bit is set never
        // becomes a negative value.
        this.privateKeyValue = new BigInteger(1, this.privateKeyBytes);
        this.publicKey = BitcoinCodec.publicKeyFromPrivate(this.privateKeyValue, true);
    }

    public byte[] getPrivateKeyBytes() {
        return privateKeyBytes;
    }

    public String getWif() {
        return wif;
    }

    public String getEncodedAddress() {
        return encodedAddress;
    }

    public void setEncodedAddress(String address) {
        this.encodedAddress = address;
    }

    public BigInteger getPrivateKeyValue() {
        return privateKeyValue;
    }

    public byte[] getPublicKey() {
        return publicKey;
    }
}
