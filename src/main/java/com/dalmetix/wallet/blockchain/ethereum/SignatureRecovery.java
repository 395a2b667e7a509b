package com.dalmetix.wallet.blockchain.ethereum;

import com.dalmetix.wallet.blockchain.bitcoin.BitcoinCodec;

import java.math.BigInteger;
import java.util.Arrays;

import org.spongycastle.math.ec.ECAlgorithms;
import org.spongycastle.math.ec.ECPoint;

/**
 * Finds which of the public keys that (r, s) could come from is the signer's (SEC 1, 4.1.6).
 */
public class SignatureRecovery {

    /**
     * 27 + the recovery id whose key equals the 65-byte public key; throws when none does.
     */
    public static int calculateV(byte[] publicKey, byte[] hash, BigInteger r, BigInteger s) {
        // Four candidates: bit 0 of recId picks the parity of y, bit 1 adds n to x.
        for (int recId = 0; recId < 4; recId++) {
            ECPoint q = recover(recId, hash, r, s);
            // Compares uncompressed encodings, so publicKey must be the 65-byte form.
            if (q != null && Arrays.equals(q.getEncoded(false), publicKey)) {
                return 27 + recId;
            }
        }
        throw new IllegalArgumentException("signature does not match the public key");
    }

    private static ECPoint recover(int recId, byte[] hash, BigInteger r, BigInteger s) {
        BigInteger n = BitcoinCodec.CURVE.getN();
        // recId 2 and 3 apply only when r + n is still below the field prime.
        BigInteger x = r.add(BigInteger.valueOf(recId / 2).multiply(n));
        if (x.compareTo(BitcoinCodec.CURVE.getCurve().getField().getCharacteristic()) >= 0) {
            return null;
        }
        byte[] encoded = new byte[33];
        // Prefix 0x02 means even y, 0x03 odd y.
        encoded[0] = (byte) ((recId & 1) == 1 ? 0x03 : 0x02);
        byte[] xBytes = x.toByteArray();
        int len = Math.min(xBytes.length, 32);
        // Left-pads x to 32 bytes and drops any sign byte.
        System.arraycopy(xBytes, xBytes.length - len, encoded, 33 - len, len);
        ECPoint point = BitcoinCodec.CURVE.getCurve().decodePoint(encoded);
        BigInteger rInv = r.modInverse(n);
        // Q = r^-1 (sR - eG), with -e taken mod n.
        BigInteger eNeg = new BigInteger(1, hash).negate().mod(n);
        return ECAlgorithms.sumOfTwoMultiplies(BitcoinCodec.CURVE.getG(), rInv.multiply(eNeg).mod(n),
                point, rInv.multiply(s).mod(n)).normalize();
    }
}
