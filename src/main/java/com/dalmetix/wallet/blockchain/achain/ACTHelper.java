/*
 * Sends wallet work by destination: an address starting with "CON" is treated as a contract, and
 * anything else as an ordinary address, both when validating and when building a transfer's
 * transaction hex through ACTUtils.
 */
package com.dalmetix.wallet.blockchain.achain;

import com.dalmetix.wallet.blockchain.account.HdExtendedKey;

public class ACTHelper {

    public static ACTAccount toAccount(HdExtendedKey key) {
        return key == null ? null : new ACTAccount(key.getPrivateKey());
    }

    public static boolean isValidAddress(String address) {
        // A null address falls through to the ordinary-address check, because && binds tighter
        // than the conditional operator.
        return address != null && address.startsWith("CON") ?
                ACTUtils.isValidContractAddress(address) : ACTUtils.isValidAddress(address);
    }

    /**
     * Contract targets ignore the recipient entirely.
     */
    public static String transfer(ACTAccount from, String to, long amount, ACTRecipient recipient) {
        String txhex = null;
        // Other destinations pass both the address and the recipient to buildTransactionHex, with
        // null as the last argument.
        if(to != null && to.startsWith("CON")) {
            txhex = transferToContract(from, amount, to);
        } else {
            txhex = ACTUtils.buildTransactionHex(from, to, amount, recipient, null);
        }
        return txhex;
    }

    public static String transferToContract(ACTAccount from, long transferAmount, String to) {
        return ACTUtils.buildSimpleTransaction(from, transferAmount, to);
    }
}
