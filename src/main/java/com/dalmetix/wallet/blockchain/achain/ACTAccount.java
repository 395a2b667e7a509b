package com.dalmetix.wallet.blockchain.achain;

import java.math.BigInteger;

import com.dalmetix.wallet.blockchain.bitcoin.BitcoinCodec;

public class ACTAccount {
    private byte[] rawBytes;
    private String address;
    private String encodedAddress;
    private BigInteger value;
    private byte[] valueBytes;

    /**
     * All derived fields are computed once from the raw bytes; later changes to the encoded
     * address do not affect the others.
     */
    public ACTAccount(byte[] rawBytes) {
        this.rawBytes = rawBytes;
        this.address = ACTUtils.encodeWif(rawBytes);
        this.encodedAddress = ACTUtils.publicKeyToAddress(rawBytes);
        // Signum 1 keeps the value non-negative even when the top bit of the first byte is set.
        this.value = new BigInteger(1, this.rawBytes);
        // The true flag asks for the compressed public key form.
        this.valueBytes = BitcoinCodec.publicKeyFromPrivate(this.value, true);
    }

    public byte[] getRawBytes() {
        return rawBytes;
    }

    public String getAddress() {
        return address;
    }

    public String getEncodedAddress() {
        return encodedAddress;
    }

    public void setEncodedAddress(String address) {
        this.encodedAddress = address;
    }

    public BigInteger getValue() {
        return value;
    }

    public byte[] getValueBytes() {
        return valueBytes;
    }
}
