package com.dalmetix.wallet.blockchain.ethereum;

/**
 * What the user sends: amount (in ether, or in whole tokens), recipient, nonce and gas.
 */
public class TxRequest {

    String unit;
    /**
     * A double, turned into BigDecimal through its decimal string.
     */
    double amount;
    long gasLimit;
    long gasPrice;
    /**
     * RLP-encoded as given, so it must match the account's next nonce.
     */
    long nonce;
    /**
     * The first two characters are dropped unread.
     */
    String to;

    public void setUnit(String unit) {
        this.unit = unit;
    }

    public void setAmount(double amount) {
        this.amount = amount;
    }

    public void setGasLimit(long gasLimit) {
        this.gasLimit = gasLimit;
    }

    public void setGasPrice(long gasPrice) {
        this.gasPrice = gasPrice;
    }

    public void setNonce(long nonce) {
        this.nonce = nonce;
    }

    public void setTo(String to) {
        this.to = to;
    }
}
