package com.dalmetix.wallet.stubs;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A legacy (non-segwit) Bitcoin-family raw transaction, read far enough for the ledger: each
 * input's previous output ("txid:index"), each output's value (whole coins), script and address.
 */
class BitcoinTx {

    private static final String ALPHABET = "123456789ABCDEFGHJKLMNPQRSTUVWXYZabcdefghijkmnopqrstuvwxyz";

    String txid;
    final List<String> inputs = new ArrayList<>();
    final List<BigDecimal> values = new ArrayList<>();
    final List<String> scripts = new ArrayList<>();
    final List<String> addresses = new ArrayList<>();

    private byte[] b;
    private int pos;

    static BitcoinTx parse(String hex, String coin) {
        BitcoinTx t = new BitcoinTx();
        t.b = new BigInteger("10" + hex, 16).toByteArray();
        t.b = Arrays.copyOfRange(t.b, 1, t.b.length);
        if (t.b.length * 2 != hex.length()) throw new IllegalArgumentException("not hex");
        t.read(4);
        long ins = t.varInt();
        if (ins == 0) throw new IllegalArgumentException("no inputs");
        for (long i = 0; i < ins; i++) {
            byte[] prev = reverse(t.read(32));
            long index = t.uint(4);
            // The input's signature script is read and dropped unchecked, so an input that names a
            // known unspent output is accepted by that alone, unlike Bitcoin, where each input's
            // script must satisfy the script of the output it spends.
            t.read((int) t.varInt());
            t.read(4);
            t.inputs.add(WalletStub.hex(prev) + ":" + index);
        }
        long outs = t.varInt();
        for (long i = 0; i < outs; i++) {
            t.values.add(new BigDecimal(t.uint(8)).movePointLeft(8));
            byte[] script = t.read((int) t.varInt());
            t.scripts.add(WalletStub.hex(script));
            t.addresses.add(addressOf(script, coin));
        }
        t.read(4);
        if (t.pos != t.b.length) throw new IllegalArgumentException("trailing bytes");
        t.txid = WalletStub.hex(reverse(WalletStub.digest("SHA-256", WalletStub.digest("SHA-256", t.b))));
        return t;
    }

    private byte[] read(int n) {
        if (n < 0 || pos + n > b.length) throw new IllegalArgumentException("truncated transaction");
        byte[] out = Arrays.copyOfRange(b, pos, pos + n);
        pos += n;
        return out;
    }

    private long uint(int n) {
        return new BigInteger(1, reverse(read(n))).longValue();
    }

    private long varInt() {
        int first = read(1)[0] & 0xff;
        return first < 0xfd ? first : uint(first == 0xfd ? 2 : first == 0xfe ? 4 : 8);
    }

    private static byte[] reverse(byte[] in) {
        byte[] out = new byte[in.length];
        for (int i = 0; i < in.length; i++) out[i] = in[in.length - 1 - i];
        return out;
    }

    /**
     * P2PKH or P2SH only; LTC uses its own version bytes (0x30, 0x32).
     */
    private static String addressOf(byte[] s, String coin) {
        boolean ltc = "LTC".equals(coin);
        if (s.length == 25 && s[0] == 0x76 && s[1] == (byte) 0xa9 && s[2] == 0x14 && s[23] == (byte) 0x88 && s[24] == (byte) 0xac) {
            return base58Check(ltc ? 0x30 : 0x00, Arrays.copyOfRange(s, 3, 23));
        }
        if (s.length == 23 && s[0] == (byte) 0xa9 && s[1] == 0x14 && s[22] == (byte) 0x87) {
            return base58Check(ltc ? 0x32 : 0x05, Arrays.copyOfRange(s, 2, 22));
        }
        // Outputs of any other form are refused here, unlike Bitcoin, whose consensus rules accept
        // any output script, such as segwit or OP_RETURN outputs.
        throw new IllegalArgumentException("unsupported output script");
    }

    /**
     * The output script paying an address (P2PKH, or P2SH for the 0x05/0x32 versions).
     */
    static String scriptFor(String address) {
        byte[] d = base58Decode(address);
        String hash = WalletStub.hex(Arrays.copyOfRange(d, 1, 21));
        int v = d[0] & 0xff;
        return v == 0x05 || v == 0x32 ? "a914" + hash + "87" : "76a914" + hash + "88ac";
    }

    private static String base58Check(int version, byte[] hash) {
        byte[] data = new byte[25];
        data[0] = (byte) version;
        System.arraycopy(hash, 0, data, 1, 20);
        byte[] check = WalletStub.digest("SHA-256", WalletStub.digest("SHA-256", Arrays.copyOf(data, 21)));
        System.arraycopy(check, 0, data, 21, 4);
        return base58(data);
    }

    static String base58(byte[] data) {
        StringBuilder sb = new StringBuilder();
        BigInteger n = new BigInteger(1, data);
        while (n.signum() > 0) {
            BigInteger[] qr = n.divideAndRemainder(BigInteger.valueOf(58));
            sb.append(ALPHABET.charAt(qr[1].intValue()));
            n = qr[0];
        }
        for (int i = 0; i < data.length && data[i] == 0; i++) sb.append('1');
        return sb.reverse().toString();
    }

    static byte[] base58Decode(String s) {
        BigInteger n = BigInteger.ZERO;
        int zeros = 0;
        for (int i = 0; i < s.length(); i++) {
            int d = ALPHABET.indexOf(s.charAt(i));
            if (d < 0) throw new IllegalArgumentException("bad address " + s);
            n = n.multiply(BigInteger.valueOf(58)).add(BigInteger.valueOf(d));
            if (n.signum() == 0) zeros++;
        }
        byte[] raw = n.toByteArray();
        int skip = raw.length > 1 && raw[0] == 0 ? 1 : 0;
        byte[] out = new byte[zeros + raw.length - skip];
        System.arraycopy(raw, skip, out, zeros, raw.length - skip);
        return out;
    }
}
