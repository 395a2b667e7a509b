package com.dalmetix.wallet.stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.bouncycastle.crypto.digests.RIPEMD160Digest;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * The ACT-chain transaction, as the JSON that ACTTransaction.serialize() gives: a withdraw from
 * the sender's balance and a deposit to the receiver (ACT), a call of a token contract's
 * transfer_to (ACT-chain tokens), or a transfer to a contract. Amounts are in units of 1e-5. The
 * sender is the known address whose balance id the transaction names; signatures are not checked.
 */
class ActTx {

    private static final int UNIT_DIGITS = 5;

    static String apply(Ledger ledger, String token, String json) {
        JsonObject tx = JsonParser.parseString(json).getAsJsonObject();
        JsonArray ops = tx.getAsJsonArray("operations");
        if (ops == null || ops.size() == 0 || tx.getAsJsonArray("signatures").size() == 0) {
            throw new IllegalArgumentException("no operations or no signature");
        }
        String hash = WalletStub.hex(WalletStub.digest("SHA-256", json.getBytes(StandardCharsets.UTF_8))).substring(0, 40);
        String from = null, to = null;
        BigDecimal withdrawn = null, amount = null, fee = null;
        for (JsonElement e : ops) {
            String type = e.getAsJsonObject().get("type").getAsString();
            JsonObject d = e.getAsJsonObject().getAsJsonObject("data");
            switch (type) {
                case "withdraw_op_type":
                    from = owner(ledger, d.get("balance_id").getAsString());
                    withdrawn = units(d.get("amount"));
                    break;
                case "deposit_op_type":
                    to = d.getAsJsonObject("condition").getAsJsonObject("data").get("owner").getAsString();
                    amount = units(d.get("amount"));
                    break;
                case "call_contract_op_type":
                    if (!"transfer_to".equals(d.get("method").getAsString())) throw new IllegalArgumentException("unknown method");
                    from = owner(ledger, d.getAsJsonArray("balances").get(0).getAsJsonArray().get(0).getAsString());
                    String[] args = d.get("args").getAsString().split("\\|");
                    to = args[0];
                    amount = new BigDecimal(args[1]);
                    // the caller's balance entry (cost limit + fee) is what the call withdraws
                    fee = units(d.getAsJsonArray("balances").get(0).getAsJsonArray().get(1));
                    return ledger.transfer(token, from, to, amount, "ACT", fee, hash);
                case "transfer_contract_op_type":
                    from = owner(ledger, d.getAsJsonArray("balances").get(0).getAsJsonArray().get(0).getAsString());
                    return ledger.transfer("ACT", from, d.get("contract_id").getAsString(),
                            units(d.getAsJsonObject("transfer_amount").get("amount")), "ACT",
                            units(d.getAsJsonObject("transaction_fee").get("amount")), hash);
                case "imessage_memo_op_type":
                    break;
                default:
                    throw new IllegalArgumentException("unknown operation " + type);
            }
        }
        if (from == null || to == null || amount == null || withdrawn.compareTo(amount) < 0) {
            throw new IllegalArgumentException("not a transfer");
        }
        return ledger.transfer(token, from, to, amount, token, withdrawn.subtract(amount), hash);
    }

    private static BigDecimal units(JsonElement amount) {
        return amount.getAsBigDecimal().movePointLeft(UNIT_DIGITS);
    }

    /**
     * The known ACT address whose balance id is the one given.
     */
    private static String owner(Ledger ledger, String balanceId) {
        for (String address : ledger.accountAddresses("ACT")) {
            if (balanceIdOf(address).equals(balanceId)) return address;
        }
        throw new IllegalStateException("unknown balance " + balanceId);
    }

    /**
     * An address's balance: the RIPEMD-160 of the SHA-512 of its withdraw condition (asset 0, slate
     * 0, signature type, common balance, the owner's 20 bytes, no memo), written as an address.
     */
    static String balanceIdOf(String address) {
        byte[] owner = Arrays.copyOf(BitcoinTx.base58Decode(address.substring(3)), 20);
        byte[] condition = new byte[33];
        condition[9] = 1;
        condition[11] = 21;
        System.arraycopy(owner, 0, condition, 12, 20);
        byte[] id = ripemd160(WalletStub.digest("SHA-512", condition));
        byte[] out = Arrays.copyOf(id, 24);
        System.arraycopy(ripemd160(id), 0, out, 20, 4);
        return "ACT" + BitcoinTx.base58(out);
    }

    private static byte[] ripemd160(byte[] in) {
        RIPEMD160Digest d = new RIPEMD160Digest();
        d.update(in, 0, in.length);
        byte[] out = new byte[20];
        d.doFinal(out, 0);
        return out;
    }
}
