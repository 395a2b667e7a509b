/*
 * Builds the secp256k1 domain once in a static block and keeps it public for other code. The hash,
 * hex, Base58Check and DER helpers hold no state. A script signature comes from sign over a
 * 32-byte hash, then toDer. Addresses are built with toBase58Check and checked by decodeAddress,
 * which recomputes the 4-byte checksum.
 */
package com.dalmetix.wallet.blockchain.bitcoin;

import com.dalmetix.wallet.blockchain.account.HdExtendedKey;
import com.dalmetix.wallet.blockchain.achain.HashUtils;

import java.math.BigInteger;
import java.util.Arrays;

import org.spongycastle.asn1.sec.SECNamedCurves;
import org.spongycastle.asn1.x9.X9ECParameters;
import org.spongycastle.crypto.digests.SHA256Digest;
import org.spongycastle.crypto.params.ECDomainParameters;
import org.spongycastle.crypto.params.ECPrivateKeyParameters;
import org.spongycastle.crypto.signers.ECDSASigner;
import org.spongycastle.crypto.signers.HMacDSAKCalculator;

/**
 * Hashes, keys, Base58Check and ECDSA signatures shared by the Bitcoin-family and Ethereum code.
 */
public class BitcoinCodec {

    public static final ECDomainParameters CURVE;

    static {
        X9ECParameters params = SECNamedCurves.getByName("secp256k1");
        CURVE = new ECDomainParameters(params.getCurve(), params.getG(), params.getN(), params.getH());
    }

    private static final char[] HEX = "0123456789abcdef".toCharArray();

    public static byte[] doubleSha256(byte[] data) {
        return HashUtils.sha256(HashUtils.sha256(data));
    }

    public static byte[] publicKeyFromPrivate(BigInteger privateKey, boolean compressed) {
        return HdExtendedKey.publicKeyFromScalar(privateKey, compressed);
    }

    /**
     * Lower-case hex.
     */
    public static String encode(byte[] data) {
        char[] out = new char[data.length * 2];
        for (int i = 0; i < data.length; i++) {
            // The high nibble comes first, masked after the shift so a negative byte's sign bits
            // can't index past 15: 0xAB gives "ab".
            out[i * 2] = HEX[(data[i] >> 4) & 0x0f];
            out[i * 2 + 1] = HEX[data[i] & 0x0f];
        }
        return new String(out);
    }

    /**
     * Version byte, payload, then the first 4 bytes of the double SHA-256 of both.
     */
    public static String toBase58Check(int version, byte[] payload) {
        byte[] data = new byte[payload.length + 5];
        data[0] = (byte) version;
        System.arraycopy(payload, 0, data, 1, payload.length);
        // The checksum covers only the version byte and the payload and fills the last 4 bytes, so
        // a 20-byte hash gives 25 bytes in all.
        System.arraycopy(doubleSha256(Arrays.copyOf(data, payload.length + 1)), 0, data, payload.length + 1, 4);
        return Base58.encode(data);
    }

    /**
     * The version byte and the 20-byte hash of a Base58Check address, or null when it is not one.
     */
    public static byte[] decodeAddress(String address) {
        byte[] data = address == null ? null : Base58.decode(address);
        // Only 25 bytes can pass: 1 version byte, 20 hash bytes and 4 checksum bytes. A null
        // address, or one with a character outside the alphabet, gives null.
        if (data == null || data.length != 25) {
            return null;
        }
        byte[] check = doubleSha256(Arrays.copyOf(data, 21));
        for (int i = 0; i < 4; i++) {
            if (check[i] != data[21 + i]) {
                return null;
            }
        }
        return Arrays.copyOf(data, 21);
    }

    /**
     * ECDSA over secp256k1 with a deterministic k (RFC 6979) and the low-s form: {r, s}.
     */
    public static BigInteger[] sign(byte[] hash, byte[] privateKey) {
        ECDSASigner signer = new ECDSASigner(new HMacDSAKCalculator(new SHA256Digest()));
        signer.init(true, new ECPrivateKeyParameters(new BigInteger(1, privateKey), CURVE));
        BigInteger[] sig = signer.generateSignature(hash);
        // An s above n/2 is replaced by n − s, which is also a valid signature for the same hash,
        // so every signature comes out in low-s form.
        if (sig[1].compareTo(CURVE.getN().shiftRight(1)) > 0) {
            sig[1] = CURVE.getN().subtract(sig[1]);
        }
        return sig;
    }

    /**
     * DER form of {r, s}, as scripts carry it.
     */
    public static byte[] toDer(BigInteger[] sig) {
        // toByteArray gives the minimal two's-complement form, with a leading 0x00 when the top
        // bit is set, which is how DER keeps a positive INTEGER from reading as negative.
        byte[] r = sig[0].toByteArray();
        byte[] s = sig[1].toByteArray();
        byte[] der = new byte[6 + r.length + s.length];
        der[0] = 0x30;
        // The lengths are single bytes. Since r and s are below n, each takes at most 33 bytes, so
        // the total stays at 70 or less, under the 128 short-form limit.
        der[1] = (byte) (4 + r.length + s.length);
        der[2] = 0x02;
        der[3] = (byte) r.length;
        System.arraycopy(r, 0, der, 4, r.length);
        der[4 + r.length] = 0x02;
        der[5 + r.length] = (byte) s.length;
        System.arraycopy(s, 0, der, 6 + r.length, s.length);
        return der;
    }
}
