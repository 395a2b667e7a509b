package com.dalmetix.wallet.blockchain.ethereum;

import android.text.TextUtils;

import com.dalmetix.wallet.blockchain.account.HdExtendedKey;
import com.dalmetix.wallet.blockchain.bitcoin.BitcoinCodec;
import com.dalmetix.wallet.blockchain.bitcoin.ByteOutputStream;
import com.dalmetix.wallet.blockchain.bitcoin.CoinUtils;

import java.math.BigDecimal;
import java.math.BigInteger;

import org.spongycastle.crypto.digests.KeccakDigest;

public class EthUtils {

    /**
     * A null key yields a null key pair.
     */
    public static KeyPair createKeyPair(HdExtendedKey key) {
        return key == null ? null : new KeyPair(key.getPrivateKey());
    }

    /**
     * "0x" and 40 hex digits, either case.
     */
    public static boolean isValidAddress(String address) {
        return address != null && address.matches("^0x[0-9a-fA-F]{40}$");
    }

    public static byte[] keccak256(byte[] data) {
        KeccakDigest digest = new KeccakDigest(256);
        digest.update(data, 0, data.length);
        byte[] out = new byte[32];
        digest.doFinal(out, 0);
        return out;
    }

    /**
     * The signed raw transaction in hex ("0x..."), EIP-155 with the options' chain id: an ether
     * transfer of the request's amount to its recipient, or, when the options name a contract,
     * that token's transfer(recipient, amount x 10^decimals) (selector a9059cbb).
     */
    public static String signTransaction(TxRequest request, TxOptions options, KeyPair keyPair) {
        // A non-empty contract makes this a token call: the transaction goes to the contract and
        // sends no ether.
        boolean token = !TextUtils.isEmpty(options.to);
        // substring(2) drops a leading "0x" without checking it.
        byte[] to = CoinUtils.hexToBytes(token ? options.to.substring(2) : request.to.substring(2));
        // valueOf goes through the double's decimal string, so 0.1 stays exactly 0.1 rather than
        // its binary expansion.
        BigDecimal amount = BigDecimal.valueOf(request.amount);
        // Wei: 1.5 gives 1500000000000000000; digits below one wei are truncated.
        BigInteger value = token ? BigInteger.ZERO : amount.movePointRight(18).toBigInteger();
        byte[] data = new byte[0];
        if (token) {
            ByteOutputStream call = new ByteOutputStream();
            call.write(0xa9);
            call.write(0x05);
            call.write(0x9c);
            call.write(0xbb);
            // Twelve zero bytes pad the 20-byte recipient to a 32-byte word; the data totals 4 +
            // 32 + 32 = 68 bytes.
            call.write(new byte[12], 0, 12);
            byte[] recipient = CoinUtils.hexToBytes(request.to.substring(2));
            call.write(recipient, 0, recipient.length);
            // 2.5 tokens with 6 decimals gives 2500000 units.
            byte[] units = toWord(amount.movePointRight(options.decimals).toBigInteger());
            call.write(units, 0, units.length);
            data = call.toByteArray();
        }
        byte[][] fields = {rlp(BigInteger.valueOf(request.nonce)), rlp(BigInteger.valueOf(request.gasPrice)),
                rlp(BigInteger.valueOf(request.gasLimit)), rlp(to), rlp(value), rlp(data)};
        BigInteger chainId = BigInteger.valueOf(options.chainId);
        // EIP-155 signs the six fields followed by chain id, 0, 0.
        byte[] hash = keccak256(rlpList(fields, rlp(chainId), rlp(BigInteger.ZERO), rlp(BigInteger.ZERO)));
        BigInteger[] sig = BitcoinCodec.sign(hash, keyPair.getPrivateKey());
        // calculateV returns 27 + recovery id; subtracting 27 leaves 0 to 3.
        int recId = SignatureRecovery.calculateV(keyPair.getPublicKey(), hash, sig[0], sig[1]) - 27;
        // Chain 1 with recovery id 0 gives v = 2 + 35 = 37.
        BigInteger v = chainId.shiftLeft(1).add(BigInteger.valueOf(35 + recId));
        return "0x" + BitcoinCodec.encode(rlpList(fields, rlp(v), rlp(sig[0]), rlp(sig[1])));
    }

    // 32 bytes, big-endian, left-padded
    private static byte[] toWord(BigInteger value) {
        // toByteArray adds a leading sign byte when the top bit is set; keeping the last 32 bytes
        // drops it.
        byte[] bytes = value.toByteArray();
        byte[] word = new byte[32];
        int len = Math.min(bytes.length, 32);
        System.arraycopy(bytes, bytes.length - len, word, 32 - len, len);
        return word;
    }

    // RLP of a number: big-endian with no leading zeros, zero being the empty string
    private static byte[] rlp(BigInteger value) {
        byte[] bytes = value.toByteArray();
        int skip = 0;
        // Zero becomes {0} here and then empty, which encodes as 0x80.
        while (skip < bytes.length && bytes[skip] == 0) {
            skip++;
        }
        byte[] trimmed = new byte[bytes.length - skip];
        System.arraycopy(bytes, skip, trimmed, 0, trimmed.length);
        return rlp(trimmed);
    }

    private static byte[] rlp(byte[] bytes) {
        // A single byte below 0x80 is its own encoding: 05 stays 05, while 80 becomes 81 80.
        if (bytes.length == 1 && (bytes[0] & 0xFF) < 0x80) {
            return bytes;
        }
        return withLength(0x80, bytes);
    }

    private static byte[] rlpList(byte[][] fields, byte[]... more) {
        ByteOutputStream payload = new ByteOutputStream();
        for (byte[] field : fields) {
            payload.write(field, 0, field.length);
        }
        for (byte[] field : more) {
            payload.write(field, 0, field.length);
        }
        return withLength(0xc0, payload.toByteArray());
    }

    // offset + length below 56 bytes, else offset + 55 + the length's byte count, then the length
    private static byte[] withLength(int offset, byte[] payload) {
        ByteOutputStream out = new ByteOutputStream();
        if (payload.length < 56) {
            out.write(offset + payload.length);
        } else {
            byte[] length = BigInteger.valueOf(payload.length).toByteArray();
            // A length of 200 gives {00, c8}; skipping the sign byte writes b8 c8.
            int skip = length[0] == 0 ? 1 : 0;
            out.write(offset + 55 + length.length - skip);
            out.write(length, skip, length.length - skip);
        }
        out.write(payload, 0, payload.length);
        return out.toByteArray();
    }
}
