package com.dalmetix.wallet.stubs;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

/**
 * A STAND-IN for the wallet's backend, which can't be had here: a small HTTP server on 127.0.0.1
 * that answers every call of api.ApiService and api.ApiService2 from its own state and changes
 * that state from what the app sends. It is no part of the app.
 * <p>
 * Start: {@code WalletStub stub = WalletStub.start(0)} (0 = any free port), then point the app at
 * it with {@code System.setProperty("wallet.api.root", stub.root())} before the app's ApiClient2 is
 * first used. Its starting data is stubs/data/wallet_stub.json (prices, fiat rates, fees, token
 * config, funded addresses, redeem codes, red packets, app version). SMS codes are printed and
 * readable with {@link #smsCode(String)}.
 */
public class WalletStub {

    public static final String DATA_FILE = "wallet_stub.json";

    static final int OK = 200;
    static final int REDEEM_ERROR = 400005;
    static final int REDEEM_USED = 400007;
    static final int REFUSED = 500001;
    static final int CHECK_CODE_ERROR = 600003;
    static final int BAD_TOKEN = 600010;
    static final int PACKET_CLAIMED = 700006;
    static final int PACKET_CREATE_FAILED = 700007;
    /** A packet is PREPARING until its transaction to the escrow is confirmed: one block time later. */
    static final long PACKET_CONFIRM_MILLIS = 2000;

    private final Gson gson = new Gson();
    private final JsonObject config;
    private final HttpServer server;
    final Ledger ledger = new Ledger();

    private final Map<String, String> smsCodes = new HashMap<>();
    private final Map<String, JsonObject> users = new HashMap<>();      // phone -> {token, phone, nick, photo}
    private final Map<String, String> redeemUsed = new HashMap<>();     // code -> address
    private final List<JsonObject> redeemRecords = new ArrayList<>();
    private final List<JsonObject> packets = new ArrayList<>();
    private final byte[] apk;

    private WalletStub(int port) throws IOException {
        try (InputStream in = WalletStub.class.getClassLoader().getResourceAsStream(DATA_FILE)) {
            config = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        }
        ledger.load(config);
        for (JsonElement e : config.getAsJsonArray("redPackets")) {
            JsonObject pk = e.getAsJsonObject().deepCopy();
            pk.addProperty("id", String.valueOf(packets.size() + 1));
            pk.addProperty("createTime", System.currentTimeMillis() / 1000);
            pk.addProperty("status", "PREPARED");
            pk.add("shares", shares(pk.get("realAmount").getAsBigDecimal(), pk.get("totalCount").getAsInt(), false));
            pk.add("openedBy", new JsonObject());
            packets.add(pk);
        }
        apk = config.getAsJsonObject("version").get("file").getAsString().getBytes(StandardCharsets.UTF_8);
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /**
     * Starts a stand-in with fresh state from the data file on the given port (0: a free one).
     */
    public static WalletStub start(int port) throws IOException {
        return new WalletStub(port);
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /**
     * The root both services are pointed at, e.g. "http://127.0.0.1:8080/".
     */
    public String root() {
        return "http://127.0.0.1:" + port() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    /**
     * The last SMS code made for a phone (what the user would receive).
     */
    public synchronized String smsCode(String phone) {
        return smsCodes.get(phone);
    }

    // ---- dispatch ----

    private synchronized void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String[] p = path.substring(1).split("/");
        String method = ex.getRequestMethod();
        JsonObject body = readBody(ex);
        String token = ex.getRequestHeaders().getFirst("kcash-token");
        Object reply;
        try {
            reply = route(method, path, p, body, token, query(ex));
        } catch (RuntimeException e) {
            reply = fail(REFUSED, String.valueOf(e.getMessage()));
        }
        byte[] out = reply instanceof byte[] ? (byte[]) reply : gson.toJson((JsonElement) reply).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", reply instanceof byte[] ? "application/octet-stream" : "application/json; charset=utf-8");
        ex.sendResponseHeaders(reply == null ? 404 : 200, reply == null ? -1 : out.length);
        if (reply != null) {
            try (OutputStream os = ex.getResponseBody()) {
                os.write(out);
            }
        }
        ex.close();
    }

    private Object route(String method, String path, String[] p, JsonObject b, String token, Map<String, String> q) {
        boolean get = "GET".equals(method);
        if (get && path.startsWith("/api/prices/")) return ok(prices(p[2]));
        if (get && path.equals("/api/config/eth_token.json")) return config.get("ethTokens");
        if (get && path.startsWith("/wallet/v2/balance/")) return ok(balance(p[4], p[3], null));
        if (get && path.startsWith("/tx/unspent/")) return ok(ledger.unspent(p[3], p[2]));
        if (get && path.startsWith("/trade/v2/")) return ok(tradeList(p[2], Integer.parseInt(p[3]), Integer.parseInt(p[4]), p[5]));
        if (get && path.startsWith("/fee/")) return ok(config.getAsJsonObject("fees").get(p[1]));
        if (get && path.equals("/common/coins")) return ok(config.get("tokenConfig"));
        if (get && path.equals("/app/latest-version")) return ok(version());
        if (get && path.equals("/app/download/wallet.apk")) return apk;
        if (get && path.startsWith("/activity/")) return ok(config.get("announcement"));
        if (get && path.startsWith("/user/sendSMS/")) return sendSms(p[2]);
        if (get && p.length == 3 && p[0].equals("red-packets") && p[2].equals("status")) return packetStatus(p[1]);
        if (get && path.startsWith("/red-packets/")) return packetList(p[1], q);
        if (get) return null;
        switch (path) {
            case "/api/getbalance": return ok(balance(s(b, "tokentype"), s(b, "address"), s(b, "contractaddress")));
            case "/api/getunspent": return ok(ledger.unspent(s(b, "tokentype"), s(b, "address")));
            case "/api/gettransactioncount": return ok(obj("nonce", String.valueOf(ledger.nonce(s(b, "tokentype"), s(b, "address")))));
            case "/api/pushtxv2": return push(s(b, "tokentype"), s(b, "tx"));
            case "/trade/broadcast": return push(s(b, "type"), s(b, "tx"));
            case "/api/gettransactions": return ok(transactions(b));
            case "/user/loginOrRegister": return login(s(b, "phone"), s(b, "verifyCode"));
            case "/user/updateUserNickName": return updateNick(s(b, "token"), s(b, "nickName"));
            case "/conversion-code": return redeem(s(b, "code"), s(b, "address"));
            case "/conversion-records": return ok(redeemRecords(b));
            case "/red-packets/address": return user(token) == null ? fail(BAD_TOKEN, "bad token") : ok(obj("address", escrow()));
            case "/red-packets/create": return createPacket(token, b);
            case "/red-packets/open": return openPacket(token, b);
            default: return null;
        }
    }

    // ---- replies ----

    static JsonObject ok(JsonElement data) {
        JsonObject o = new JsonObject();
        o.addProperty("status", OK);
        o.addProperty("msg", "ok");
        o.addProperty("success", true);
        o.add("data", data == null ? JsonNull.INSTANCE : data);
        return o;
    }

    static JsonObject fail(int status, String msg) {
        JsonObject o = new JsonObject();
        o.addProperty("status", status);
        o.addProperty("msg", msg);
        o.addProperty("success", false);
        o.add("data", JsonNull.INSTANCE);
        return o;
    }

    static JsonObject obj(String key, Object value) {
        JsonObject o = new JsonObject();
        if (value instanceof JsonElement) o.add(key, (JsonElement) value);
        else if (value instanceof Number) o.addProperty(key, (Number) value);
        else if (value instanceof Boolean) o.addProperty(key, (Boolean) value);
        else o.addProperty(key, (String) value);
        return o;
    }

    private static String s(JsonObject b, String key) {
        return b == null || !b.has(key) || b.get(key).isJsonNull() ? null : b.get(key).getAsString();
    }

    // ---- prices, balances, histories ----

    private JsonObject prices(String unit) {
        BigDecimal rate = config.getAsJsonObject("fiatRates").get(unit).getAsBigDecimal();
        JsonObject out = new JsonObject();
        for (Map.Entry<String, JsonElement> e : config.getAsJsonObject("pricesUSD").entrySet()) {
            out.addProperty(e.getKey(), e.getValue().getAsBigDecimal().multiply(rate));
        }
        return out;
    }

    /**
     * BTC and BCH in satoshi, ERC-20 tokens as the raw integer, everything else in whole coins.
     */
    private JsonObject balance(String type, String address, String contract) {
        String token = contract == null ? type : ledger.symbolOf(contract);
        BigDecimal coins = ledger.balance(token, address);
        String shown;
        if ("BTC".equals(token) || "BCH".equals(token)) {
            shown = coins.movePointRight(8).toBigInteger().toString();
        } else if (contract != null) {
            shown = coins.movePointRight(ledger.decimals(token)).toBigInteger().toString();
        } else {
            shown = coins.stripTrailingZeros().toPlainString();
        }
        JsonObject o = obj("balance", shown);
        o.addProperty("balance_updated", true);
        return o;
    }

    private JsonObject transactions(JsonObject b) {
        String contract = s(b, "contractaddress");
        String token = contract == null ? s(b, "tokentype") : ledger.symbolOf(contract);
        boolean sat = "BTC".equals(token) || "BCH".equals(token);
        JsonArray txs = new JsonArray();
        for (Ledger.Record r : ledger.history(token, s(b, "address"), Math.max(Integer.parseInt(s(b, "page")) - 1, 0), Integer.parseInt(s(b, "pagesize")))) {
            JsonObject t = new JsonObject();
            t.addProperty("hash", r.hash);
            t.addProperty("from", r.from);
            t.addProperty("to", r.to);
            t.addProperty("value", sat ? r.amount.movePointRight(8) : r.amount);
            t.addProperty("timestamp", r.time);
            t.addProperty("nonce", String.valueOf(r.nonce));
            // A pushed transaction is applied to the ledger at once, so every history entry is
            // reported as successful and not pending, whereas on a chain a broadcast transaction
            // stays pending until it is mined.
            t.addProperty("success", true);
            t.addProperty("pending", false);
            txs.add(t);
        }
        return obj("txs", txs);
    }

    /**
     * pageNo counts from 1.
     */
    private JsonObject tradeList(String address, int pageSize, int pageNo, String type) {
        JsonArray list = new JsonArray();
        for (Ledger.Record r : ledger.history(type, address, Math.max(pageNo - 1, 0), pageSize)) {
            JsonObject t = new JsonObject();
            t.addProperty("tx_id", r.hash);
            t.addProperty("amount", r.from.equals(address) ? r.amount.negate() : r.amount);
            t.addProperty("time", r.time);
            t.addProperty("block_no", r.block);
            t.addProperty("fee", r.fee);
            t.addProperty("is_confirmed", true);
            t.add("froms", addressList(r.from));
            t.add("tos", addressList(r.to));
            list.add(t);
        }
        return obj("dataList", list);
    }

    private static JsonArray addressList(String address) {
        JsonArray a = new JsonArray();
        a.add(obj("address", address));
        return a;
    }

    private JsonObject push(String type, String tx) {
        try {
            JsonObject reply = ok(obj("result", ledger.apply(type, tx)));
            reply.addProperty("msg", "Transaction sent");   // the push screens show the reply's msg
            return reply;
        } catch (Exception e) {
            return fail(REFUSED, "transaction refused: " + e.getMessage());
        }
    }

    private JsonObject version() {
        JsonObject v = config.getAsJsonObject("version").deepCopy();
        v.remove("file");
        v.addProperty("url", root() + "app/download/wallet.apk");
        v.addProperty("md5", hex(digest("MD5", apk)));
        v.addProperty("fileSize", apk.length);
        return v;
    }

    // ---- users ----

    private JsonObject sendSms(String phone) {
        String code = String.format("%06d", new Random().nextInt(1000000));
        smsCodes.put(phone, code);
        System.out.println("[wallet stub] SMS code for " + phone + ": " + code);
        return ok(obj("isSend", true));
    }

    private JsonObject login(String phone, String code) {
        if (code == null || !code.equals(smsCodes.get(phone))) {
            return fail(CHECK_CODE_ERROR, "wrong verify code");
        }
        smsCodes.remove(phone);
        JsonObject u = users.get(phone);
        if (u == null) {
            u = obj("phone", phone);
            u.addProperty("nick", "");
            u.addProperty("photo", "");
            users.put(phone, u);
        }
        u.addProperty("token", UUID.randomUUID().toString());
        return ok(u.deepCopy());
    }

    private JsonObject user(String token) {
        for (JsonObject u : users.values()) {
            if (u.get("token").getAsString().equals(token)) return u;
        }
        return null;
    }

    private JsonObject updateNick(String token, String nick) {
        JsonObject u = user(token);
        if (u == null) return fail(BAD_TOKEN, "bad token");
        u.addProperty("nick", nick);
        return ok(null);
    }

    // ---- redeem codes ----

    private JsonObject redeem(String code, String address) {
        for (JsonElement e : config.getAsJsonArray("redeemCodes")) {
            JsonObject c = e.getAsJsonObject();
            if (c.get("code").getAsString().equals(code)) {
                if (redeemUsed.containsKey(code)) return fail(REDEEM_USED, "code already used");
                redeemUsed.put(code, address);
                String coin = c.get("coinType").getAsString();
                BigDecimal amount = c.get("amount").getAsBigDecimal();
                ledger.credit(coin, address, amount, "redeem:" + code);
                JsonObject r = obj("code", code);
                r.addProperty("amount", amount);
                r.addProperty("coinType", coin);
                r.addProperty("createTime", System.currentTimeMillis() / 1000);
                r.addProperty("address", address);
                redeemRecords.add(0, r);
                JsonObject data = obj("coinType", coin);
                data.addProperty("amount", amount);
                return ok(data);
            }
        }
        return fail(REDEEM_ERROR, "unknown code");
    }

    private JsonObject redeemRecords(JsonObject b) {
        List<String> addresses = new ArrayList<>();
        for (JsonElement e : b.getAsJsonArray("addresses")) addresses.add(e.getAsString());
        List<JsonObject> mine = new ArrayList<>();
        for (JsonObject r : redeemRecords) {
            if (addresses.contains(r.get("address").getAsString())) mine.add(r);
        }
        return obj("content", page(mine, b.get("page").getAsInt(), b.get("size").getAsInt()));
    }

    private static JsonArray page(List<JsonObject> all, int page, int size) {
        JsonArray out = new JsonArray();
        for (int i = page * size; i < all.size() && i < (page + 1) * size; i++) out.add(all.get(i));
        return out;
    }

    // ---- red packets ----

    private String escrow() {
        return config.get("redPacketEscrow").getAsString();
    }

    /**
     * The signed ACT transaction in "tx" must pay the escrow; the packet's shares are then fixed.
     */
    private JsonObject createPacket(String token, JsonObject b) {
        JsonObject u = user(token);
        if (u == null) return fail(BAD_TOKEN, "bad token");
        String coin = s(b, "coinType");
        Ledger.Record paid;
        try {
            ledger.apply(coin, s(b, "tx"));
            paid = ledger.last();
        } catch (Exception e) {
            return fail(PACKET_CREATE_FAILED, "transaction refused: " + e.getMessage());
        }
        if (!escrow().equals(paid.to)) return fail(PACKET_CREATE_FAILED, "not paid to the escrow");
        int count = Integer.parseInt(s(b, "totalCount"));
        BigDecimal real = new BigDecimal(s(b, "realAmount"));
        JsonObject pk = new JsonObject();
        pk.addProperty("id", String.valueOf(packets.size() + 1));
        pk.addProperty("phone", u.get("phone").getAsString());
        pk.addProperty("fromNickname", u.get("nick").getAsString());
        pk.addProperty("createTime", System.currentTimeMillis() / 1000);
        pk.addProperty("coinType", coin);
        pk.addProperty("realAmount", real);
        pk.addProperty("redPacketType", s(b, "redPacketType"));
        pk.addProperty("remark", s(b, "remark"));
        pk.addProperty("totalCount", count);
        pk.addProperty("status", "PREPARING");
        pk.addProperty("confirmAt", System.currentTimeMillis() + PACKET_CONFIRM_MILLIS);
        pk.add("shares", shares(real, count, "RANDOM".equals(s(b, "redPacketType"))));
        pk.add("openedBy", new JsonObject());
        packets.add(pk);
        return ok(obj("id", pk.get("id").getAsString()));
    }

    /**
     * EQUAL: the same share each; RANDOM: random shares of at least 0.00001 that add up.
     */
    private static JsonArray shares(BigDecimal total, int count, boolean random) {
        JsonArray out = new JsonArray();
        BigDecimal left = total;
        Random rnd = new Random();
        for (int i = 0; i < count; i++) {
            BigDecimal share;
            if (i == count - 1) share = left;
            else if (!random) share = total.divide(BigDecimal.valueOf(count), 5, BigDecimal.ROUND_DOWN);
            else {
                BigDecimal spare = left.subtract(new BigDecimal("0.00001").multiply(BigDecimal.valueOf(count - i)));
                share = new BigDecimal("0.00001").add(spare.multiply(BigDecimal.valueOf(rnd.nextDouble() * 2 / (count - i)))
                        .setScale(5, BigDecimal.ROUND_DOWN).min(spare.max(BigDecimal.ZERO)));
            }
            left = left.subtract(share);
            out.add(share);
        }
        return out;
    }

    private JsonObject packet(String id) {
        for (JsonObject pk : packets) {
            if (pk.get("id").getAsString().equals(id)) return confirm(pk);
        }
        return null;
    }

    private static JsonObject confirm(JsonObject pk) {
        if ("PREPARING".equals(pk.get("status").getAsString()) && System.currentTimeMillis() >= pk.get("confirmAt").getAsLong()) {
            pk.addProperty("status", "PREPARED");
        }
        return pk;
    }

    private JsonObject packetStatus(String id) {
        JsonObject pk = packet(id);
        return pk == null ? fail(REFUSED, "no such red packet") : ok(pk.get("status"));
    }

    private JsonObject openPacket(String token, JsonObject b) {
        if (user(token) == null) return fail(BAD_TOKEN, "bad token");
        JsonObject pk = packet(s(b, "redPacketId"));
        String phone = s(b, "phone");
        if (pk == null) return fail(REFUSED, "no such red packet");
        JsonObject opened = pk.getAsJsonObject("openedBy");
        int next = opened.size();
        if (opened.has(phone) || next >= pk.get("totalCount").getAsInt()) return fail(PACKET_CLAIMED, "already claimed");
        BigDecimal share = pk.getAsJsonArray("shares").get(next).getAsBigDecimal();
        ledger.move(pk.get("coinType").getAsString(), escrow(), s(b, "address"), share, "packet:" + pk.get("id").getAsString() + ":" + next);
        opened.add(phone, obj("amount", share));
        opened.getAsJsonObject(phone).addProperty("time", System.currentTimeMillis());
        if (opened.size() == pk.get("totalCount").getAsInt()) pk.addProperty("status", "OVER");
        return ok(obj("amount", share));
    }

    /**
     * "to-me": every packet of another user, WAITING until this phone opens it; "from-me": the
     * phone's own packets.
     */
    private JsonObject packetList(String type, Map<String, String> q) {
        String phone = q.get("phone");
        List<JsonObject> rows = new ArrayList<>();
        for (int i = packets.size() - 1; i >= 0; i--) {
            JsonObject pk = confirm(packets.get(i));
            boolean mine = pk.get("phone").getAsString().equals(phone);
            JsonObject opened = pk.getAsJsonObject("openedBy");
            JsonObject row = new JsonObject();
            for (String k : new String[]{"id", "phone", "fromNickname", "createTime", "coinType", "realAmount", "redPacketType", "remark", "totalCount"}) {
                row.add(k, pk.get(k));
            }
            row.addProperty("redPacketId", pk.get("id").getAsString());
            row.addProperty("remainingCount", pk.get("totalCount").getAsInt() - opened.size());
            if ("from-me".equals(type) && mine) {
                row.add("status", pk.get("status"));
                rows.add(row);
            } else if ("to-me".equals(type) && !mine) {
                boolean got = opened.has(phone);
                if (!got && !"PREPARED".equals(pk.get("status").getAsString())) continue;
                row.addProperty("status", got ? "RECEIVED" : "WAITING");
                row.add("amount", got ? opened.getAsJsonObject(phone).get("amount") : pk.getAsJsonArray("shares").get(opened.size()));
                rows.add(row);
            }
        }
        JsonObject data = obj("totalElements", rows.size());
        data.add("content", page(rows, Integer.parseInt(q.get("page")), Integer.parseInt(q.get("size"))));
        return ok(data);
    }

    // ---- plumbing ----

    private static JsonObject readBody(HttpExchange ex) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ex.getRequestBody().transferTo(bytes);
        String text = bytes.toString(StandardCharsets.UTF_8.name()).trim();
        return text.startsWith("{") ? JsonParser.parseString(text).getAsJsonObject() : null;
    }

    private static Map<String, String> query(HttpExchange ex) throws IOException {
        Map<String, String> q = new LinkedHashMap<>();
        String raw = ex.getRequestURI().getRawQuery();
        if (raw != null) {
            for (String kv : raw.split("&")) {
                int i = kv.indexOf('=');
                if (i > 0) q.put(kv.substring(0, i), URLDecoder.decode(kv.substring(i + 1), "UTF-8"));
            }
        }
        return q;
    }

    static byte[] digest(String algorithm, byte[] data) {
        try {
            return MessageDigest.getInstance(algorithm).digest(data);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static String hex(byte[] b) {
        return String.format("%0" + (b.length * 2) + "x", new BigInteger(1, b));
    }

    /**
     * Runs a stand-in on the port given as the first argument (default 8080) until killed.
     */
    public static void main(String[] args) throws IOException {
        WalletStub stub = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("[wallet stub] serving on " + stub.root());
    }
}
