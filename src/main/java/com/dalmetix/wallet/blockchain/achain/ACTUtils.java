/*
 * Helpers for the ACT key, address and transaction formats: WIF encoding of keys, building and
 * checking addresses, compact ECDSA signing, and variable-length integer and string writers for
 * serialized data. An address is a 20-byte SHA-512-then-RIPEMD-160 hash of the compressed public
 * key, followed by the first 4 bytes of a RIPEMD-160 digest of that hash, Base58-encoded after an
 * ACT prefix. Building a transaction is passed to ACTTransaction.serialize. Signing runs under a
 * lock on the shared secp256k1 domainParams.
 */
package com.dalmetix.wallet.blockchain.achain;

import android.text.TextUtils;
import android.util.Log;

import com.dalmetix.wallet.blockchain.bitcoin.Base58;
import com.dalmetix.wallet.blockchain.bitcoin.BitcoinCodec;
import com.dalmetix.wallet.blockchain.bitcoin.ByteOutputStream;
import com.dalmetix.wallet.blockchain.bitcoin.TrulySecureRandom;
import com.dalmetix.wallet.blockchain.ethereum.SignatureRecovery;

import java.io.IOException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.spongycastle.asn1.sec.SECNamedCurves;
import org.spongycastle.asn1.x9.X9ECParameters;
import org.spongycastle.crypto.digests.RIPEMD160Digest;
import org.spongycastle.crypto.params.ECDomainParameters;
import org.spongycastle.crypto.params.ECPrivateKeyParameters;
import org.spongycastle.crypto.params.ParametersWithRandom;
import org.spongycastle.crypto.signers.ECDSASigner;

public class ACTUtils {

    public final static String LOG_TAG = "ATCUtils";

    /**
     * Shared random source passed to the ECDSA signer in signCompact.
     */
    public final static TrulySecureRandom random = new TrulySecureRandom();

    /**
     * Order n of the secp256k1 group, used to map a high s to n - s.
     */
    private final static BigInteger CURVE_ORDER = new BigInteger(
            "FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFEBAAEDCE6AF48A03BBFD25E8CD0364141", 16);

    private final static ECDomainParameters domainParams;

    static {
        // the curve used: secp256k1
        X9ECParameters p = SECNamedCurves.getByName("secp256k1");

        domainParams = new ECDomainParameters(p.getCurve(), p.getG(), p.getN(), p.getH());
    }

    /**
     * Builds a WIF string: 0x80 prefix, then the key bytes, then the first 4 bytes of
     * BitcoinCodec.doubleSha256. A 32-byte key gives 37 bytes before Base58.
     */
    public static String encodeWif(byte[] data) {
        byte[] out = new byte[data.length + 1];
        out[0] = (byte) 0x80;
        System.arraycopy(data, 0, out, 1, data.length);

        byte[] hash = BitcoinCodec.doubleSha256(out);

        byte[] signedBtyes = new byte[out.length + 4];
        System.arraycopy(out, 0, signedBtyes, 0, out.length);
        System.arraycopy(hash, 0, signedBtyes, out.length, 4);

        return Base58.encode(signedBtyes);
    }

    /**
     * Reads privateKey as an unsigned big-endian number, derives the compressed public key, hashes
     * it to 20 bytes and appends a 4-byte checksum, giving 24 bytes before Base58.
     */
    public static String privateKeyToAddress(byte[] privateKey) {
        BigInteger bi = new BigInteger(1, privateKey);

        try {
            byte[] pubKeyHash = sha512Ripemd160(BitcoinCodec.publicKeyFromPrivate(bi, true));

            // 4-byte RIPEMD160 checksum
            RIPEMD160Digest digest = new RIPEMD160Digest();
            digest.update(pubKeyHash, 0, pubKeyHash.length);
            byte[] pubkeyDigest = new byte[20];
            digest.doFinal(pubkeyDigest, 0);

            byte[] out = new byte[24];
            System.arraycopy(pubKeyHash, 0, out, 0, pubKeyHash.length);
            System.arraycopy(pubkeyDigest, 0, out, pubKeyHash.length, 4);

            return "ACT" + Base58.encode(out);
        }catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }

    public static boolean isValidAddress(String act) {
        boolean valid = !TextUtils.isEmpty(act);
        if (valid) {
            valid = act.startsWith("ACT");
        }

        if (valid) {
            // Only total lengths of 35, 36, 67 or 68 characters are accepted; a null or empty
            // string, or one without the ACT prefix, fails before this check.
            valid = act.length() == 67 || act.length() == 68
                    || act.length() == 35 || act.length() == 36;
        }

        byte[] validateBytes = null;

        if (valid) {
            act = act.substring(3);
            // After ACT is removed, a body of 64 or 65 characters loses its last 32, so only the
            // front part is decoded and checked. For example, 67 characters become a 64-character
            // body, then 32 characters.
            if (act.length() >= 64) {
                act = act.substring(0, act.length() - 32);
            }

            validateBytes = Base58.decode(act);

            // At least 5 bytes are needed so that some data precedes the 4 checksum bytes; text
            // that Base58 cannot decode gives null and fails here.
            valid = (validateBytes != null) && (validateBytes.length >= 5);
        }

        if (valid) {
            RIPEMD160Digest digest = new RIPEMD160Digest();
            // The checksum is recomputed over all but the last 4 bytes and compared byte by byte
            // with those 4 bytes.
            digest.update(validateBytes, 0, validateBytes.length - 4);
            byte[] pubkeyDigest = new byte[20];
            digest.doFinal(pubkeyDigest, 0);

            for (int n = 0; n < 4; n++) {
                if (pubkeyDigest[n] != validateBytes[validateBytes.length - 4 + n]) {
                    valid = false;
                    break;
                }
            }
        }

        return valid;
    }

    /**
     * Uses the same steps as isValidAddress but with the CON prefix and only 35 or 36 characters.
     * The body left after the prefix is 32 or 33 characters, so the 64-character trim never
     * applies here.
     */
    public static boolean isValidContractAddress(String act) {
        boolean valid = !TextUtils.isEmpty(act);
        if (valid) {
            valid = act.startsWith("CON");
        }

        if (valid) {
            valid = act.length() == 35 || act.length() == 36;
        }

        byte[] validateBytes = null;

        if (valid) {
            act = act.substring(3);
            if (act.length() >= 64) {
                act = act.substring(0, act.length() - 32);
            }

            validateBytes = Base58.decode(act);

            valid = (validateBytes != null) && (validateBytes.length >= 5);
        }

        if (valid) {
            RIPEMD160Digest digest = new RIPEMD160Digest();
            digest.update(validateBytes, 0, validateBytes.length - 4);
            byte[] pubkeyDigest = new byte[20];
            digest.doFinal(pubkeyDigest, 0);

            for (int n = 0; n < 4; n++) {
                if (pubkeyDigest[n] != validateBytes[validateBytes.length - 4 + n]) {
                    valid = false;
                    break;
                }
            }
        }

        return valid;
    }

    /**
     * Builds an address from a hash that is already computed by appending the first 4 bytes of its
     * RIPEMD-160 digest. A 20-byte hash gives the same 24-byte layout as privateKeyToAddress.
     */
    public static String hashToAddress(byte[] hash) {
        RIPEMD160Digest digest = new RIPEMD160Digest();
        digest.update(hash, 0, hash.length);
        byte[] hashDigets = new byte[20];
        digest.doFinal(hashDigets, 0);

        byte[] out = new byte[hash.length + 4];
        System.arraycopy(hash, 0, out, 0, hash.length);
        System.arraycopy(hashDigets, 0, out, hash.length, 4);

        return "ACT" + Base58.encode(out);
    }

    /**
     * SHA-512 first, then RIPEMD-160 over the 64-byte digest, giving 20 bytes; this is the hash
     * that addresses carry.
     */
    public static byte[] sha512Ripemd160(byte[] input) {
        try {
            MessageDigest sha512 = MessageDigest.getInstance("SHA-512");

            byte[] hash = sha512.digest(input);

            RIPEMD160Digest digest = new RIPEMD160Digest();
            digest.update(hash, 0, hash.length);

            byte[] out = new byte[20];
            digest.doFinal(out, 0);

            return out;
        }catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Decodes address as plain Base58 with no prefix removed, drops its first byte and its last 4
     * bytes, and returns the rest. It returns null when decoding fails or yields fewer than 5
     * bytes.
     */
    public static byte[] logAddressOf(String address) {
        byte[] validateBytes = Base58.decode(address);

        byte[] pubKeyHash = null;

        // Base58.decode returns null for text that is not Base58, which also gives null.
        if (validateBytes != null && validateBytes.length >= 5) {

            // Example: 25 decoded bytes give 25 - 5 = 20 bytes, because one leading byte and the 4
            // trailing bytes are left out.
            pubKeyHash = new byte[validateBytes.length - 5];

            System.arraycopy(validateBytes, 1, pubKeyHash, 0, pubKeyHash.length);

            BigInteger bi = new BigInteger(1, pubKeyHash);

            try {
                byte[] bby = sha512Ripemd160(BitcoinCodec.publicKeyFromPrivate(bi, true));

                // 4-byte RIPEMD160 checksum
                RIPEMD160Digest digest = new RIPEMD160Digest();
                digest.update(bby, 0, bby.length);
                byte[] pubkeyDigest = new byte[20];
                digest.doFinal(pubkeyDigest, 0);

                byte[] out = new byte[24];
                System.arraycopy(bby, 0, out, 0, bby.length);
                System.arraycopy(pubkeyDigest, 0, out, bby.length, 4);

                // The address built here only goes to the debug log and does not change the return
                // value.
                Log.d(LOG_TAG, "test: address=" + Base58.encode(out));
            }catch (Exception ex) {
                throw new RuntimeException(ex);
            }
        }

        return pubKeyHash;
    }

    public static String buildTransactionHex(ACTAccount from,
                                             String to,
                                             long amount,
                                             ACTRecipient recipient,
                                             String memo) {


        return new ACTTransaction(from, to, amount, memo, recipient).serialize();
    }

    public static String buildSimpleTransaction(ACTAccount from, long amount, String outputAddress) {
        return new ACTTransaction(from, outputAddress, amount, true).serialize();
    }

    /**
     * On success it returns 65 bytes: one recovery byte, then r and then s, each as exactly 32
     * big-endian bytes.
     */
    public static byte[] signCompact(ACTAccount account, byte[] hash) {
        synchronized (domainParams) {

            byte[] privateKeyBytes = account.getPrivateKeyBytes();

            // The public key is derived uncompressed here for SignatureRecovery.calculateV.
            byte[] pubKey = BitcoinCodec.publicKeyFromPrivate(account.getPrivateKeyValue(), false);

            ECDSASigner signer = new ECDSASigner();
            BigInteger privKeyBi = new BigInteger(1, privateKeyBytes);
            ECPrivateKeyParameters ecPrivateKeyParams = new ECPrivateKeyParameters(privKeyBi, domainParams);
            signer.init(true, new ParametersWithRandom(ecPrivateKeyParams, random));

            BigInteger[] sigs = signer.generateSignature(hash);
            BigInteger r = sigs[0];
            BigInteger s = sigs[1];

            // Any s above half the curve order is replaced by n - s, so only the lower of the two
            // valid s values is emitted; for example, s = n - 1 becomes 1.
            BigInteger HALF_CURVE_ORDER = new BigInteger("7FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFF5D576E7357A4501DDFE92F46681B20A0", 16);
            if (s.compareTo(HALF_CURVE_ORDER) > 0) {
                s = CURVE_ORDER.subtract(s);
            }

            byte v;

            try {
                int rId = SignatureRecovery.calculateV(pubKey, hash, r, s);

                // Maps the value from calculateV into the header byte; for example, 28 gives 28 -
                // 27 + 0x1f = 0x20. If calculateV throws, 0x1f is used.
                v =  (byte) (rId - 27 + 0x1f);
            }catch (Exception ex) {
                v = (byte) 0x1f;
            }

            byte[] sig = null;

            ByteOutputStream byteOutputStream = new ByteOutputStream();

            try {

                byteOutputStream.write(v);

                byte[] sigBytes = r.toByteArray();

                // BigInteger.toByteArray can add a leading zero sign byte and so return 33 bytes;
                // taking the last 32 drops it, while shorter values are left-padded with zeros to
                // 32.
                if (sigBytes.length > 32) {
                    byteOutputStream.write(sigBytes, sigBytes.length - 32, 32);
                } else {
                    // left-pad to 32 bytes
                    for (int n = sigBytes.length; n < 32; n++) {
                        byteOutputStream.write(0);
                    }
                    byteOutputStream.write(sigBytes);
                }

                sigBytes = s.toByteArray();
                if (sigBytes.length > 32) {
                    byteOutputStream.write(sigBytes, sigBytes.length - 32, 32);
                } else {
                    for (int n = sigBytes.length; n < 32; n++) {
                        byteOutputStream.write(0);
                    }
                    byteOutputStream.write(sigBytes);
                }

                sig = byteOutputStream.toByteArray();

            }catch (IOException ex) {
                // If a write fails, the trace is printed and sig stays null, so the method returns
                // null.
                ex.printStackTrace();
            }



            return sig;
        }

    }

    // vint: 7 bits per byte, high bit set while more bytes follow
    public static void writeVarInt(long varInt, ByteOutputStream stream) {
        // Example: 300 writes 0xAC (its low 7 bits, 44, with 0x80 set) and then 0x02; 0 writes a
        // single 0x00 because the do-while runs once.
        long o = varInt;

        do {
            int lowBit = (int) (o) & 0b01111111;
            // The shift is signed, so a negative input gives a negative rightShift, no
            // continuation bit, and a single byte of its low 7 bits.
            long rightShift = o >> 7;

            int highBit = rightShift > 0 ? (1<<7): 0;

            stream.write(lowBit | highBit);

            o = rightShift;

        }while (o > 0);
    }

    public static void writeVarString(String varString, ByteOutputStream stream) throws IOException {
        // A null or empty string is written as one zero byte, the same as a zero length.
        if (TextUtils.isEmpty(varString)) {
            stream.write(0);
        }else {
            // The length counts bytes of the default-charset encoding, not characters, and is
            // written as a varint before the bytes.
            byte[] varBytes = varString.getBytes();

            ACTUtils.writeVarInt(varBytes.length, stream);

            stream.write(varBytes);
        }
    }
}
