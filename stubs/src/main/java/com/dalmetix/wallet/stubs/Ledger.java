package com.dalmetix.wallet.stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.web3j.crypto.Hash;
import org.web3j.crypto.RawTransaction;
import org.web3j.crypto.SignedRawTransaction;
import org.web3j.crypto.TransactionDecoder;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * The stand-in's chains: balances of account chains (ACT chain, ETH, ETC, ERC-20) in whole coins,
 * unspent outputs of BTC, BCH and LTC, nonces, and one history of every transfer.
 */
class Ledger {

    static final String[] UTXO_COINS = {"BTC", "BCH", "LTC"};

    static class Utxo {
        String txid;
        int index;
        String address;
        String script;
        BigDecimal value;
    }

    static class Record {
        String token, hash, from, to;
        BigDecimal amount, fee;
        long time = System.currentTimeMillis() / 1000;
        long nonce;
        long block;
    }

    private final Map<String, BigDecimal> balances = new HashMap<>();   // token|address
    private final List<Utxo> utxos = new ArrayList<>();
    private final Map<String, String> utxoCoin = new HashMap<>();      // txid:index -> coin
    private final Map<String, Long> nonces = new HashMap<>();          // chain|address
    private final List<Record> records = new ArrayList<>();
    private final Map<String, JsonObject> tokens = new HashMap<>();    // symbol -> token config entry

    void load(JsonObject config) {
        for (JsonElement e : config.getAsJsonObject("tokenConfig").getAsJsonArray("tokens")) {
            tokens.put(e.getAsJsonObject().get("symbol").getAsString(), e.getAsJsonObject());
        }
        for (JsonElement e : config.getAsJsonArray("funded")) {
            JsonObject f = e.getAsJsonObject();
            credit(f.get("token").getAsString(), f.get("address").getAsString(), f.get("amount").getAsBigDecimal(), "funded");
        }
        // Past transfers into an address from outside the stand-in: credited and listed in its history.
        for (JsonElement e : config.has("history") ? config.getAsJsonArray("history") : new JsonArray()) {
            JsonObject h = e.getAsJsonObject();
            String token = h.get("token").getAsString();
            BigDecimal amount = h.get("amount").getAsBigDecimal();
            credit(token, h.get("to").getAsString(), amount, "history" + records.size());
            record(token, WalletStub.hex(WalletStub.digest("SHA-256", ("history:" + records.size()).getBytes(StandardCharsets.UTF_8))),
                    h.get("from").getAsString(), h.get("to").getAsString(), amount, h.has("fee") ? h.get("fee").getAsBigDecimal() : BigDecimal.ZERO, 0);
        }
    }

    // ---- tokens ----

    String chainOf(String token) {
        JsonObject t = tokens.get(token);
        return t == null ? token : t.get("blockChain").getAsString();
    }

    int decimals(String token) {
        return tokens.get(token).get("decimal").getAsInt();
    }

    String symbolOf(String contract) {
        for (JsonObject t : tokens.values()) {
            if (t.has("contractId") && contract.equalsIgnoreCase(t.get("contractId").getAsString())) {
                return t.get("symbol").getAsString();
            }
        }
        throw new IllegalArgumentException("unknown contract " + contract);
    }

    private static boolean isUtxo(String coin) {
        for (String c : UTXO_COINS) {
            if (c.equals(coin)) return true;
        }
        return false;
    }

    private static String norm(String address) {
        return address != null && address.startsWith("0x") ? address.toLowerCase() : address;
    }

    // ---- reads ----

    BigDecimal balance(String token, String address) {
        if (isUtxo(token)) {
            BigDecimal sum = BigDecimal.ZERO;
            for (Utxo u : utxos) {
                if (token.equals(utxoCoin.get(u.txid + ":" + u.index)) && u.address.equals(address)) sum = sum.add(u.value);
            }
            return sum;
        }
        BigDecimal b = balances.get(token + "|" + norm(address));
        return b == null ? BigDecimal.ZERO : b;
    }

    JsonArray unspent(String coin, String address) {
        JsonArray out = new JsonArray();
        for (Utxo u : utxos) {
            if (coin.equals(utxoCoin.get(u.txid + ":" + u.index)) && u.address.equals(address)) {
                JsonObject o = new JsonObject();
                o.addProperty("txid", u.txid);
                o.addProperty("output_no", u.index);
                o.addProperty("script_hex", u.script);
                o.addProperty("value", u.value.toPlainString());
                // Every output reports 6 confirmations, even one created by the transaction just
                // pushed, whereas on a real chain a new output starts at zero confirmations and
                // gains one per block.
                o.addProperty("confirmations", 6);
                out.add(o);
            }
        }
        return out;
    }

    long nonce(String chain, String address) {
        Long n = nonces.get(chain + "|" + norm(address));
        return n == null ? 0 : n;
    }

    /**
     * Newest first; page counts from 0.
     */
    List<Record> history(String token, String address, int page, int size) {
        String a = norm(address);
        List<Record> mine = new ArrayList<>();
        for (int i = records.size() - 1; i >= 0; i--) {
            Record r = records.get(i);
            if (r.token.equals(token) && (a.equals(norm(r.from)) || a.equals(norm(r.to)))) mine.add(r);
        }
        return mine.subList(Math.min(page * size, mine.size()), Math.min((page + 1) * size, mine.size()));
    }

    Record last() {
        return records.get(records.size() - 1);
    }

    // ---- writes ----

    private void add(String token, String address, BigDecimal amount) {
        String key = token + "|" + norm(address);
        BigDecimal now = balance(token, address).add(amount);
        if (now.signum() < 0) throw new IllegalStateException("insufficient " + token + " at " + address);
        balances.put(key, now);
    }

    /**
     * Credits from outside any chain (starting funds, redeem codes): a new output on UTXO chains.
     */
    void credit(String token, String address, BigDecimal amount, String tag) {
        if (isUtxo(token)) {
            String txid = WalletStub.hex(WalletStub.digest("SHA-256", (tag + ":" + token + ":" + address + ":" + utxos.size()).getBytes(StandardCharsets.UTF_8)));
            addUtxo(token, txid, 0, address, BitcoinTx.scriptFor(address), amount);
        } else {
            add(token, address, amount);
        }
    }

    /**
     * A transfer on an account chain made by the stand-in itself (red packet shares).
     */
    void move(String token, String from, String to, BigDecimal amount, String tag) {
        add(token, from, amount.negate());
        add(token, to, amount);
        record(token, WalletStub.hex(WalletStub.digest("SHA-256", tag.getBytes(StandardCharsets.UTF_8))), from, to, amount, BigDecimal.ZERO, 0);
    }

    private void addUtxo(String coin, String txid, int index, String address, String script, BigDecimal value) {
        Utxo u = new Utxo();
        u.txid = txid;
        u.index = index;
        u.address = address;
        u.script = script;
        u.value = value;
        utxos.add(u);
        utxoCoin.put(txid + ":" + index, coin);
    }

    private Record record(String token, String hash, String from, String to, BigDecimal amount, BigDecimal fee, long nonce) {
        Record r = new Record();
        r.token = token;
        r.hash = hash;
        r.from = from;
        r.to = to;
        r.amount = amount.stripTrailingZeros();
        r.fee = fee.stripTrailingZeros();
        r.nonce = nonce;
        r.block = records.size() + 1;
        records.add(r);
        return r;
    }

    /**
     * Decodes a signed transaction of the given type (refusing what doesn't decode or can't be
     * paid), applies it and returns its id.
     */
    String apply(String type, String tx) throws Exception {
        if (tx == null || tx.isEmpty()) throw new IllegalArgumentException("empty transaction");
        if (isUtxo(type)) return applyUtxo(type, tx);
        if ("ETH".equals(type) || "ETC".equals(type)) return applyEth(type, tx);
        if ("ACT".equals(chainOf(type))) return ActTx.apply(this, type, tx);
        throw new IllegalArgumentException("unknown type " + type);
    }

    private String applyUtxo(String coin, String hex) {
        BitcoinTx t = BitcoinTx.parse(hex, coin);
        BigDecimal in = BigDecimal.ZERO;
        List<Utxo> spent = new ArrayList<>();
        for (String prev : t.inputs) {
            Utxo u = null;
            for (Utxo c : utxos) {
                if (prev.equals(c.txid + ":" + c.index) && coin.equals(utxoCoin.get(prev))) u = c;
            }
            if (u == null || spent.contains(u)) throw new IllegalStateException("unknown or spent output " + prev);
            spent.add(u);
            in = in.add(u.value);
        }
        BigDecimal out = BigDecimal.ZERO;
        for (BigDecimal v : t.values) out = out.add(v);
        if (in.compareTo(out) < 0) throw new IllegalStateException("outputs exceed inputs");
        String from = spent.get(0).address;
        utxos.removeAll(spent);
        String to = from;
        BigDecimal sent = BigDecimal.ZERO;
        for (int i = 0; i < t.values.size(); i++) {
            addUtxo(coin, t.txid, i, t.addresses.get(i), t.scripts.get(i), t.values.get(i));
            if (!t.addresses.get(i).equals(from)) {
                if (to.equals(from)) to = t.addresses.get(i);
                sent = sent.add(t.values.get(i));
            }
        }
        record(coin, t.txid, from, to, sent, in.subtract(out), 0);
        return t.txid;
    }

    /**
     * Ether or ERC-20 transfer (a9059cbb), EIP-155 signed for chain 1 (ETH) or 61 (ETC); the nonce
     * must be the sender's next one; the fee charged is gasLimit * gasPrice.
     */
    private String applyEth(String chain, String hex) throws Exception {
        RawTransaction raw = TransactionDecoder.decode(hex);
        if (!(raw instanceof SignedRawTransaction)) throw new IllegalArgumentException("not signed");
        SignedRawTransaction signed = (SignedRawTransaction) raw;
        String from = signed.getFrom().toLowerCase();
        Long chainId = signed.getChainId();
        if (chainId == null || chainId != ("ETC".equals(chain) ? 61 : 1)) throw new IllegalArgumentException("wrong chain id " + chainId);
        long nonce = nonce(chain, from);
        // Only the exact next nonce is taken, and a higher one is refused, whereas an Ethereum
        // node keeps a transaction with a future nonce queued until the gap is filled.
        if (raw.getNonce().longValue() != nonce) throw new IllegalStateException("nonce " + raw.getNonce() + ", expected " + nonce);
        // The whole gas limit is charged, unlike Ethereum, which charges only the gas actually
        // used times the gas price and leaves the rest with the sender.
        BigDecimal fee = new BigDecimal(raw.getGasLimit().multiply(raw.getGasPrice())).movePointLeft(18);
        String data = raw.getData() == null ? "" : raw.getData().replaceFirst("^0x", "");
        String token = chain;
        String to = raw.getTo().toLowerCase();
        BigDecimal amount;
        if (data.startsWith("a9059cbb") && data.length() >= 136) {
            token = symbolOf(to);
            to = "0x" + data.substring(32, 72);
            amount = new BigDecimal(new BigInteger(data.substring(72, 136), 16)).movePointLeft(decimals(token));
        } else {
            amount = new BigDecimal(raw.getValue()).movePointLeft(18);
        }
        add(chain, from, fee.negate());
        try {
            add(token, from, amount.negate());
        } catch (IllegalStateException e) {
            add(chain, from, fee);
            throw e;
        }
        add(token, to, amount);
        nonces.put(chain + "|" + from, nonce + 1);
        String hash = Hash.sha3(hex.startsWith("0x") ? hex : "0x" + hex);
        record(token, hash, from, to, amount, fee, nonce);
        return hash;
    }

    /**
     * Used by the ACT decoder: debits from, credits to, records, returns the id.
     */
    String transfer(String token, String from, String to, BigDecimal amount, String feeToken, BigDecimal fee, String hash) {
        for (Record r : records) {
            if (r.hash.equals(hash)) throw new IllegalStateException("already applied");
        }
        add(feeToken, from, fee.negate());
        try {
            add(token, from, amount.negate());
        } catch (IllegalStateException e) {
            add(feeToken, from, fee);
            throw e;
        }
        add(token, to, amount);
        record(token, hash, from, to, amount, fee, 0);
        return hash;
    }

    Iterable<String> accountAddresses(String token) {
        List<String> out = new ArrayList<>();
        for (Iterator<String> it = balances.keySet().iterator(); it.hasNext(); ) {
            String k = it.next();
            if (k.startsWith(token + "|")) out.add(k.substring(token.length() + 1));
        }
        return out;
    }
}
