package com.dalmetix.wallet.blockchain.bitcoin;

import com.dalmetix.wallet.blockchain.account.HdExtendedKey;
import com.dalmetix.wallet.blockchain.tx.TransactionUtils;

import java.util.ArrayList;

/**
 * Bitcoin keys and addresses (P2PKH 0x00, P2SH 0x05), and the signed transfer.
 */
public class BitcoinAddressChecker {

    /**
     * A null key yields a null Bitcoin key.
     */
    public static BitcoinKey toBitcoinKey(HdExtendedKey key) {
        return key == null ? null : new BitcoinKey(key.getPrivateKey());
    }

    public static boolean isValidAddress(String address) {
        byte[] decoded = BitcoinCodec.decodeAddress(address);
        // Only version bytes 0x00 and 0x05 pass, so other chains' addresses with valid checksums
        // are refused.
        return decoded != null && (decoded[0] == 0x00 || decoded[0] == 0x05);
    }

    /**
     * The key's own outputs among the JSON array [{txid, output_no, script_hex, value,
     * confirmations}], as TransactionUtils.parseUnspent reads them.
     */
    public static ArrayList<UnspentOutput> parseUnspent(String json, BitcoinKey key) {
        return TransactionUtils.parseUnspent(json, key);
    }

    /**
     * The signed transaction in hex, the fee being satPerByte x its size; null when the address
     * is not a Bitcoin one or the outputs don't cover amount + fee.
     */
    public static String buildTxWithFee(ArrayList<UnspentOutput> utxos, long amountSat, String to,
                                        BitcoinKey key, long satPerByte) {
        // Checked first, so a bad address returns null before any building or signing.
        if (!isValidAddress(to)) {
            return null;
        }
        try {
            // E.g. 20 sat per byte on a 226-byte transaction is a fee of 4,520 sat.
            return BitcoinCodec.encode(Transaction.build(utxos, amountSat, to, key, 0, satPerByte, false).getRaw());
        } catch (BTCException e) {
            e.printStackTrace();
            return null;
        }
    }
}
