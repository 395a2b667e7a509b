/*
 * Checks and rewrites Base58 addresses, turns a JSON list of unspent outputs into UnspentOutput
 * objects that pay a given key, and builds a transaction from such a list. The build step passes
 * the outputs, amount, fee and sender to TxBuilder and encodes the result's raw bytes with
 * BitcoinCodec. JSONException and BTCException are caught and logged, and come back as a null or
 * partial result.
 */
package com.dalmetix.wallet.blockchain.tx;

import android.text.TextUtils;

import com.dalmetix.wallet.blockchain.account.HdExtendedKey;
import com.dalmetix.wallet.blockchain.bitcoin.Base58;
import com.dalmetix.wallet.blockchain.bitcoin.BTCException;
import com.dalmetix.wallet.blockchain.bitcoin.BitcoinCodec;
import com.dalmetix.wallet.blockchain.bitcoin.BitcoinKey;
import com.dalmetix.wallet.blockchain.bitcoin.CoinUtils;
import com.dalmetix.wallet.blockchain.bitcoin.Script;
import com.dalmetix.wallet.blockchain.bitcoin.Transaction;
import com.dalmetix.wallet.blockchain.bitcoin.UnspentOutput;
import com.dalmetix.wallet.util.NumberUtils;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TransactionUtils {

    /**
     * Fee used by buildTx: 0.0005 LTC, what the transfer screen charges and checks.
     */
    public static final long DEFAULT_FEE = CoinUtils.toSatoshi("0.0005");

    public static Address toAddress(HdExtendedKey account) {
        if (account == null) return null;
        return new Address(account.getPrivateKey());
    }

    /**
     * An "M"-prefixed string is refused here whatever TxBuilder says; normalizeAddress and
     * buildTxWithFee check with TxBuilder.isValid alone, so they do not share this rule.
     */
    public static boolean isValidAddress(String address) {
        if (TextUtils.isEmpty(address) || address.startsWith("M")) {
            return false;
        }
        return TxBuilder.isValid(address);
    }

    /***
     * Parses unspent outputs from a JSON array, keeping only outputs whose script matches the address.
     */
    public static ArrayList<UnspentOutput> parseUnspent(String response, BitcoinKey address) {
        // Returns null for a missing key or empty text, or when the text is not a JSON array. The
        // expected script is built once from the key's hash and compared byte for byte with each
        // entry's script_hex, so outputs paying other scripts are skipped. A JSONException part
        // way, such as a missing confirmations field, ends the loop and returns the outputs
        // gathered so far.
        if (address == null || TextUtils.isEmpty(response)) return null;
        ArrayList<UnspentOutput> list = null;
        try {
            final byte[] scriptData = Script.forAddress(address.getHash()).program;
            JSONArray jsonArray = new JSONArray(response);
            JSONObject jsonObject = null;
            if (jsonArray != null) {
                list = new ArrayList<>();
                for (int i = 0; i < jsonArray.length(); i++) {
                    jsonObject = jsonArray.optJSONObject(i);
                    if (jsonObject == null) continue;
                    String txId = jsonObject.optString("txid");
                    String scriptHex = jsonObject.optString("script_hex");
                    byte[] txIdArray = CoinUtils.hexToBytes(txId);
                    Script script = new Script(CoinUtils.hexToBytes(scriptHex));
                    if (Arrays.equals(scriptData, script.program)) {
                        // The decimal value is scaled by 1E08 and truncated by the long cast, so
                        // "0.015" gives 1500000. A NumberFormatException from parseDouble is not
                        // caught here.
                        long valueInUnits = (long) NumberUtils.multiply(Double.parseDouble(jsonObject.optString("value")), 1E08);
                        long confirms = jsonObject.getLong("confirmations");
                        int outIndex = (int) jsonObject.getLong("output_no");
                        list.add(new UnspentOutput(txIdArray, script, valueInUnits, outIndex, confirms));
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return list;
    }

    /**
     * Builds a transaction with the default fee.
     *
     * @param unspent  : unspent outputs
     * @param amount   : amount to send
     * @param toAddr   : destination address
     * @param fromAddr : from address
     * @return raw transaction hex, or null
     */
    public static String buildTx(ArrayList<UnspentOutput> unspent, long amount, String toAddr, Address fromAddr) {
        return buildTxWithFee(unspent, amount, toAddr, fromAddr, DEFAULT_FEE);
    }

    /**
     * Returns null unless the list is non-empty, both addresses are given and toAddr passes
     * TxBuilder.isValid. A BTCException or a null transaction from TxBuilder.build also gives
     * null. Amount and fee are not checked against the outputs here.
     */
    public static String buildTxWithFee(ArrayList<UnspentOutput> unspent, long amount, String toAddr, Address fromAddr, long fee) {
        String hex = null;
        if (unspent != null && !unspent.isEmpty() && !TextUtils.isEmpty(toAddr) && fromAddr != null && TxBuilder.isValid(toAddr)) {
            Transaction rawTx;
            try {
                rawTx = TxBuilder.build(unspent, toAddr, amount, fee, fromAddr);
            } catch (BTCException e) {
                e.printStackTrace();
                return hex;
            }
            if (rawTx != null) {
                hex = BitcoinCodec.encode(rawTx.getRaw());
            }
        }
        return hex;
    }

    /**
     * Returns null for input that TxBuilder rejects. A decoded first byte of 50 or 5 is set to 5;
     * any other address is returned exactly as given.
     */
    public static String normalizeAddress(String addr) {
        if (!TxBuilder.isValid(addr)) {
            //invalid address.
            return null;
        }
        byte[] bytes = Base58.decode(addr);
        if (bytes[0] == 50 || bytes[0] == 5) {
            bytes[0] = 5;

            // re-calculate checksum
            byte[] checksum = BitcoinCodec.doubleSha256(Arrays.copyOf(bytes, bytes.length - 4));
            // Writes the first four bytes of the double SHA-256 of everything before the checksum
            // over the old one, so the string decodes with its new first byte.
            System.arraycopy(checksum, 0, bytes, bytes.length - 4, 4);
            return Base58.encode(bytes);
        } else {
            // other prefixes are left unchanged
            return addr;
        }
    }
}
