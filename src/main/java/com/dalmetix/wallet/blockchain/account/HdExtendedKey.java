package com.dalmetix.wallet.blockchain.account;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.spongycastle.asn1.sec.SECNamedCurves;
import org.spongycastle.asn1.x9.X9ECParameters;
import org.spongycastle.crypto.digests.RIPEMD160Digest;
import org.spongycastle.crypto.params.ECDomainParameters;
import org.spongycastle.math.ec.ECPoint;

public class HdExtendedKey {

	/**
	 * Stored as a negative int (Integer.MIN_VALUE), so it is tested with a bit mask, not with a
	 * comparison.
	 */
	public static final int HARDENED_BIT = 0x80000000;

	//BIP32-style master key
	private static final String SEED_KEY = "Bitcoin seed";

	private static final int CHAIN_CODE_LENGTH = 32;

	private final static BigInteger CURVE_ORDER = new BigInteger(
			"FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFEBAAEDCE6AF48A03BBFD25E8CD0364141", 16);

	private final static ECDomainParameters domainParams;

	static
	{
		// the curve used: secp256k1
		X9ECParameters params = SECNamedCurves.getByName("secp256k1");
		domainParams = new ECDomainParameters(params.getCurve(), params.getG(), params.getN(), params.getH());
	}

	private byte[] privateKey;   // 私钥
	private byte[] publicKey;    // 公钥
	private byte[] chainCode;    // 链码

	private int depth; // 深度  0 开始,每前进一步长度+1

	private int parentFingerprint;

	private int childIndex;      // 子索引(导出子hdKey时使用)

	/**
	 * Constructor for an extended key.
	 * HD key (BIP32) 拓展私钥
	 *
	 * @param privateKey  private key
	 * @param publicKey   public key
	 * @param chainCode   chain code
	 * @param depth       位置， 每前进一步长度加1  0 开始
	 * @param childIndex  在父上的索引，从0开始
	 */
	public HdExtendedKey(byte[] privateKey, byte[] publicKey, byte[] chainCode,
						 int depth, int parentFingerprint, int childIndex) {
		this.privateKey = privateKey;
		this.publicKey = publicKey;
		this.chainCode = chainCode;
		this.depth = depth;
		this.parentFingerprint = parentFingerprint;
		this.childIndex = childIndex;
	}

	/**
	 * Derive a extended key from a master seed.
	 * 从主seed 导出 hd 拓展私钥
	 *
	 * @param seed master seed
	 *
	 * @return extended key, or null if the seed doesn't meet requirements
	 * 			拓展私钥
	 */
	public static HdExtendedKey fromSeed(byte[] seed) {

		// 128-bit to 512-bit
		if (seed.length * 8 < 128 || seed.length * 8 > 512)
			return null;

		byte[] hmac = HmacUtils.hmacSha512(asciiBytes(SEED_KEY), seed);

		byte[] privKey = copyRange(hmac, 0, 32);
		BigInteger bi = new BigInteger(1, privKey);

		// 检测密钥是否合法
		if (bi.compareTo(CURVE_ORDER) < 0 && !bi.equals(BigInteger.ZERO)) {

			byte[] pubKey = publicKeyFromPrivate(privKey, true);

			byte[] chainCode = copyRange(hmac, 32, 64);

			// master key have no parent fingerprint;and master key depth = 0
			return new HdExtendedKey(privKey, pubKey, chainCode, 0, 0, 0);
		}

		return null;
	}

	private static byte[] asciiBytes(String input) {
		try {
			return input.getBytes("US-ASCII");
		} catch (UnsupportedEncodingException x) {
			throw new RuntimeException();
		}
	}

	/**
	 * Derive a child extended key from this extended key.
	 * If index >= 0x80000000, child private key is HD-private-key，a private extended key is needed
	 * If index n < 0x80000000(HARDENED_BIT), child private key is HD-pubblic-key，a public or private extended key both work
	 *
	 * 当索引 index >= 0x80000000时，该kd密钥为私有拓展密钥，需要从私钥导出孩子
	 * 当索引 n < 0x80000000(HARDENED_BIT)时，可以从公钥导出
	 *
	 */
	public HdExtendedKey deriveChild(int index) {
		byte[] data;
		byte[] parentPublicKey = this.publicKey;

		if ((index & HARDENED_BIT) != 0) { //hardend

			if (!hasPrivateKey()) // not a extended privKey
				return null;

			// 1 + 32 + 4 = 37 bytes: 0x00, then the 32-byte parent private key, then the
			// big-endian index.
			ByteWriter baos = new ByteWriter(37);
			baos.writeByte((byte) 0);
			baos.writeBytes(privateKey);
			baos.writeIntBe(index);

			data = baos.toByteArray();
		} else { // normal

			// Normal derivation hashes the compressed parent public key (33 bytes) plus the index.
			ByteWriter baos = new ByteWriter(parentPublicKey.length + 4);
			baos.writeBytes(parentPublicKey);
			baos.writeIntBe(index);

			data = baos.toByteArray();
		}

		byte[] hmac = HmacUtils.hmacSha512(chainCode, data);

		byte[] derivePrivKeyNum = new byte[32];
		byte[] childChainCode = new byte[CHAIN_CODE_LENGTH];

		System.arraycopy(hmac, 0, derivePrivKeyNum, 0, 32);
		System.arraycopy(hmac, 32, childChainCode, 0, CHAIN_CODE_LENGTH);

		BigInteger deriveNum = new BigInteger(1, derivePrivKeyNum);
		// If the left half of the HMAC is >= n, the child is invalid and null is returned.
		if (deriveNum.compareTo(CURVE_ORDER) < 0) { // IL < curve order

			if (this.hasPrivateKey()) { // derive privKey

				// derivePrivKeyNum + privKey
				BigInteger privKeyNum = new BigInteger(1, this.privateKey)
						.add(deriveNum).mod(CURVE_ORDER);

				// A zero child key is invalid, so null is returned.
				if (!privKeyNum.equals(BigInteger.ZERO)) {

					// toFixed32Bytes can return null only for values over 32 bytes, which cannot
					// happen after mod n.
					byte[] privKey = toFixed32Bytes(privKeyNum);
					byte[] pubKey = publicKeyFromScalar(privKeyNum, true);

					HdExtendedKey child = new HdExtendedKey(privKey, pubKey,
							childChainCode, this.depth + 1,
							this.getFingerprint(), index);
					return child;
				}
			} else { // derive publicKey

				// pub (curve point of the privKey)
				ECPoint po = domainParams.getCurve().decodePoint(this.publicKey);

				// derivePrivKeyNum * G combined with pub (curve point)
				ECPoint pubPo = domainParams.getG().multiply(deriveNum).add(po);
				// Skips the child when the combined point fails this check, and null is returned.
				if (!pubPo.isInfinity()) {

					byte[] pubKey = pubPo.getEncoded(true);

					HdExtendedKey child = new HdExtendedKey(null, pubKey,
							childChainCode, this.depth + 1,
							this.getFingerprint(), index);
					return child;
				}
			}
		}

		return null;
	}

	/**
	 * Get fingerprint of this extended key.
	 *
	 * @return fingerprint
	 */
	public int getFingerprint() {
		// The fingerprint is the first 4 bytes of this key's hash160, read big-endian. The top
		// byte may make it negative.
		byte[] hash = hash160(this.publicKey);

		int b0 = (hash[0] & 0xFF);
		int b1 = (hash[1] & 0xFF);
		int b2 = (hash[2] & 0xFF);
		int b3 = (hash[3] & 0xFF);

		int fingerprint = (b0 << 24) + (b1 << 16) + (b2 << 8) + (b3);

		return fingerprint;
	}

	/**
	 * Get private key of this extended key, if available.
	 * This method will return null if there is no private key.
	 *
	 * @return private key or null
	 */
	public byte[] getPrivateKey() {
		return privateKey;
	}

	/**
	 * Get public key of this extended key.
	 *
	 * @return public key in compressed format
	 */
	public byte[] getPublicKey() {
		return publicKey;
	}

	public byte[] getChainCode() {
		return chainCode;
	}

	/**
	 * Uses SHA-512 then RIPEMD160, not SHA-256, matching ACTUtils.sha512Ripemd160. Fingerprints
	 * therefore differ from standard BIP32 ones.
	 */
	private byte[] hash160(byte[] input) {
		try {
			// sha512
			MessageDigest sha512 = MessageDigest.getInstance("SHA-512");

			byte[] hash = sha512.digest(input);

			// RIPEMD160
			RIPEMD160Digest digest = new RIPEMD160Digest();
			digest.update(hash, 0, hash.length);

			byte[] out = new byte[20];
			digest.doFinal(out, 0);

			return out;
		} catch (NoSuchAlgorithmException e) {
			throw new RuntimeException(e);
		}
	}

	private static byte[] publicKeyFromPrivate(byte[] privateKey, boolean compressed) {
		BigInteger privKey = new BigInteger(1, privateKey);
		synchronized (domainParams) {
			return domainParams.getG().multiply(privKey).getEncoded(compressed);
		}
	}

	public static byte[] publicKeyFromScalar(BigInteger d, boolean compressed)
	{
		synchronized (domainParams)
		{
			return domainParams.getG().multiply(d).getEncoded(compressed);
		}
	}

	/**
	 * Strips the sign byte or left-pads to exactly 32 bytes. Returns null for values that need
	 * more than 32 bytes.
	 */
	private byte[] toFixed32Bytes(BigInteger big)
	{
		byte[] r = null;
		byte[] bytes = big.toByteArray();
		if (bytes.length > 33)
			return null;
		else if (bytes.length == 33)
		{
			if (bytes[0] == 0)
				r = copyRange(bytes, 1, 33);
			else
				return null;
		} else
		{
			r = new byte[32];
			System.arraycopy(bytes, 0, r, r.length - bytes.length, bytes.length);
		}

		return r;
	}

	/**
	 * Copies from..to. If to is past the end of input, the rest is left as zero bytes; the
	 * caller's length is kept.
	 */
	public static byte[] copyRange(byte[] input, int from, int to) {
		if (to < from || from < 0 || from > input.length)
			throw new IllegalArgumentException();

		byte[] r = new byte[to - from];
		System.arraycopy(input, from, r, 0,
				Math.min(input.length, to) - from);

		return r;
	}

	/**
	 * returns true if this key contains a private key (can sign transactions)
	 */
	public boolean hasPrivateKey() {
		return privateKey != null;
	}
}
