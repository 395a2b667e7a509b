package com.dalmetix.wallet.blockchain.bitcoin;

/**
 * A transaction that can't be built, e.g. unspent outputs too small for the amount and fee.
 */
public class BTCException extends Exception {

    /**
     * Carries only the message; the callers shown print it and return null.
     */
    public BTCException(String message) {
        super(message);
    }
}
