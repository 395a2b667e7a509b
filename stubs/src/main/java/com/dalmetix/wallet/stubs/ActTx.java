package com.dalmetix.wallet.stubs;

/**
 * The ACT-chain transaction, as the JSON that ACTTransaction.serialize() gives.
 */
class ActTx {

    static String apply(Ledger ledger, String token, String json) {
        throw new UnsupportedOperationException("ACT transactions are not read yet");
    }
}
