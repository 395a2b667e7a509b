package com.dalmetix.wallet.blockchain.tx;

import com.dalmetix.wallet.blockchain.bitcoin.BTCException;
import com.dalmetix.wallet.blockchain.bitcoin.BitcoinCodec;
import com.dalmetix.wallet.blockchain.bitcoin.Transaction;
import com.dalmetix.wallet.blockchain.bitcoin.UnspentOutput;

import java.util.List;

/**
 * Litecoin addresses: P2PKH 0x30 ("L"), P2SH 0x05 ("3") and 0x32 ("M").
 */
public class TxBuilder {

    public static boolean isValid(String address) {
        byte[] decoded = BitcoinCodec.decodeAddress(address);
        // A null decode is refused before its version byte is read.
        return decoded != null && (decoded[0] == 0x30 || decoded[0] == 0x05 || decoded[0] == 0x32);
    }

    /**
     * Pays amount to the address and the rest less the flat fee back to the sender, each input
     * signed with SIGHASH_ALL.
     */
    public static Transaction build(List<UnspentOutput> utxos, String to, long amount, long fee, Address from) throws BTCException {
        // feePerByte 0 keeps the fee flat; false means legacy SIGHASH_ALL without fork id.
        return Transaction.build(utxos, amount, to, from, fee, 0, false);
    }
}
