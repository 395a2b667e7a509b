/*
 * Holds a transfer recipient: the address string, a memo, and the first 20 bytes of the
 * Base58-decoded address, computed once in the constructor. setAddress changes only the string and
 * leaves addressBytes as it was decoded at construction.
 */
package com.dalmetix.wallet.blockchain.achain;

import java.math.BigDecimal;

import com.dalmetix.wallet.blockchain.bitcoin.Base58;

public class ACTRecipient {
    public static final String TRANSFER_TO = "transfer_to";

    private static final int DECIMALS = 6;
    /**
     * The divisor is 10^5 (100000) while the result scale is 6, so the quotient never needs more
     * than five places and ROUND_DOWN never actually drops a digit.
     */
    private static final BigDecimal DIVISOR = new BigDecimal(Math.pow(10, DECIMALS - 1));

    public static String formatWithAmount(String address, long amount) {
        // For example, 123450 / 100000 gives 1.234500, which prints as "address|1.2345"; 1000000
        // gives 10.000000, which stripTrailingZeros turns into 1E+1, printed as "address|1E+1".
        BigDecimal bigAmount = new BigDecimal(amount).divide(DIVISOR, DECIMALS, BigDecimal.ROUND_DOWN);
        return address + "|" + bigAmount.stripTrailingZeros();
    }

    private String address;
    private byte[] addressBytes;
    private String memo;

    public ACTRecipient(String address, String memo) {
        this.address = address;
        this.memo = memo;
        addressBytes = decodeAddress(this.address);
    }

    // first 20 bytes of the Base58-decoded address
    private byte[] decodeAddress(String address) {
        byte[] hash = Base58.decode(address);
        byte[] rawAddr = new byte[20];
        System.arraycopy(hash, 0, rawAddr, 0, 20);
        return rawAddr;
    }

    public String getMemo() {
        return memo;
    }

    public void setMemo(String memo) {
        this.memo = memo;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public byte[] getAddressBytes() {
        return addressBytes;
    }

    public void setAddressBytes(byte[] addressBytes) {
        this.addressBytes = addressBytes;
    }
}
