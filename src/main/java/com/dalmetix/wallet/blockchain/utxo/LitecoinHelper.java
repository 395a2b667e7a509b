package com.dalmetix.wallet.blockchain.utxo;

import com.dalmetix.wallet.blockchain.bitcoin.BTCException;
import com.dalmetix.wallet.blockchain.bitcoin.BitcoinAddressChecker;
import com.dalmetix.wallet.blockchain.bitcoin.BitcoinCodec;
import com.dalmetix.wallet.blockchain.bitcoin.BitcoinKey;
import com.dalmetix.wallet.blockchain.bitcoin.CoinUtils;
import com.dalmetix.wallet.blockchain.bitcoin.Script;
import com.dalmetix.wallet.blockchain.bitcoin.Transaction;
import com.dalmetix.wallet.blockchain.bitcoin.UnspentOutput;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Bitcoin Cash transfers (TransferACTActivity calls it for BCH): legacy addresses, inputs
 * signed with SIGHASH_ALL|FORKID over the BIP143 digest, a flat fee of 0.0001.
 */
public class LitecoinHelper {

    /**
     * 0.0001 gives 10000 satoshi.
     */
    private static final long FEE = CoinUtils.toSatoshi("0.0001");

    /**
     * Every output of the JSON array [{txid, output_no, script_hex, value, confirmations}];
     * null when it doesn't parse.
     */
    public static ArrayList<UnspentOutput> parseUnspent(String json) {
        try {
            JSONArray array = new JSONArray(json);
            ArrayList<UnspentOutput> list = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                JSONObject item = array.getJSONObject(i);
                // The value is read as a string so toSatoshi stays exact; more than 8 decimals
                // throws ArithmeticException, which the JSONException catch below does not handle.
                list.add(new UnspentOutput(CoinUtils.hexToBytes(item.getString("txid")),
                        new Script(CoinUtils.hexToBytes(item.getString("script_hex"))),
                        CoinUtils.toSatoshi(item.getString("value")), item.getInt("output_no"),
                        item.optLong("confirmations")));
            }
            return list;
        } catch (JSONException e) {
            e.printStackTrace();
            // Null rather than an empty list, so callers can tell a parse failure from no outputs.
            return null;
        }
    }

    /**
     * The signed transaction in hex; null when the address is not a legacy one or the outputs
     * don't cover amount + fee.
     */
    public static String buildTx(ArrayList<UnspentOutput> utxos, long amountSat, String to, BitcoinKey key) {
        // A non-legacy address returns null before anything is signed.
        if (!BitcoinAddressChecker.isValidAddress(to)) {
            return null;
        }
        try {
            // Flat fee with feePerByte 0; true signs every input with hash type 0x41.
            return BitcoinCodec.encode(Transaction.build(utxos, amountSat, to, key, FEE, 0, true).getRaw());
        } catch (BTCException e) {
            e.printStackTrace();
            return null;
        }
    }
}
