/*
 * Encrypts and decrypts strings with AES-CBC under a 128-bit key stretched from a password by a
 * seeded SHA1PRNG, and converts between bytes and hex text. encryptString feeds encrypt and
 * renders the ciphertext with bytesToHexUpper; decryptString reverses this with hexToBytes and
 * decrypt. Both directions derive the key and build the IV the same way, so a change to one side
 * must be mirrored in the other or stored data will no longer decrypt.
 */
package com.dalmetix.wallet.util;

import android.os.Build;
import android.text.TextUtils;

import java.security.Provider;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * 加密解密类
 */
public class CryptoUtils {

    private static final String PRNG_ALGORITHM = "SHA1PRNG";

    /**
     * Alphabet used only by bytesToHex. Its output is not standard hex, and hexToBytes cannot read
     * it back.
     */
    private static final String HEX_DIGITS = "qws871bz73msl9x8";

    private static final String ALGORITHM_AES = "AES";

    private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";

    /**
     * @param key    私钥
     * @param string 需要加密的字符串
     * @return 加密的字符串
     */
    public static String encryptString(String key, String string) {
        byte[] bytes = null;
        // Null or empty input comes back unchanged, and any failure yields null. The string's
        // bytes use the platform default charset, matching new String in decryptString.
        if (!TextUtils.isEmpty(string)) {
            try {
                bytes = encrypt(key, string.getBytes());
                string = bytesToHexUpper(bytes);
            } catch (Exception e) {
                e.printStackTrace();
                string = null;
            }
        }
        return string;
    }

    /**
     * AES加密字符串
     *
     * @param key       私钥
     * @param cleartext 需要加密的字符串
     * @return 16进制的字节数组
     * @throws Exception 加密异常
     */
    public static byte[] encrypt(String key, byte[] cleartext) throws Exception {
        // 获得密钥
        byte[] keyBytes = deriveKey(key.getBytes());
        SecretKeySpec keySpec = new SecretKeySpec(keyBytes, ALGORITHM_AES);
        // 使用指定的加密方式创建Cipher类
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        // For AES the block size is 16, so the IV is a 16-byte array, built the same way in
        // decrypt.
        cipher.init(Cipher.ENCRYPT_MODE, keySpec, new IvParameterSpec(new byte[cipher.getBlockSize()]));
        return cipher.doFinal(cleartext);
    }

    /**
     * @param key 私钥
     * @param hex 需要解密的字符串
     * @return 解密的字符串
     */
    public static String decryptString(String key, String hex) {
        String string;
        // Null or empty hex is returned as is. Malformed hex, a wrong key or bad padding make
        // doFinal or hexToBytes throw, which turns the result into null.
        if (!TextUtils.isEmpty(hex)) {
            try {
                byte[] bytes = decrypt(key, hexToBytes(hex));
                string = new String(bytes);
            } catch (Exception e) {
                e.printStackTrace();
                string = null;
            }
        } else {
            string = hex;
        }
        return string;
    }

    /**
     * @param key       秘密
     * @param encrypted AES解密字符串
     * @return byte[]
     * @throws Exception
     */
    public static byte[] decrypt(String key, byte[] encrypted) throws Exception {
        // 获得秘密
        byte[] keyBytes = deriveKey(key.getBytes());
        SecretKeySpec keySpec = new SecretKeySpec(keyBytes, ALGORITHM_AES);
        // 使用指定的加密方式创建Cipher类
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.DECRYPT_MODE, keySpec, new IvParameterSpec(new byte[cipher.getBlockSize()]));
        return cipher.doFinal(encrypted);
    }

    /**
     * @param key 秘钥
     * @return 返回私钥
     * @throws Exception 抛异常
     */
    public static byte[] deriveKey(byte[] key) throws Exception {
        /*
         * AES key must be either 128, 192, or 256 bits long. The PRNG seeded with the key
         * stretches it to a 128-bit key.
         */
        // 密钥生成器
        KeyGenerator keyGen = KeyGenerator.getInstance(ALGORITHM_AES);
        // 随机数安全保密生成器
        SecureRandom secureRandom = null;
        // From API 17 the SHA1PRNG is requested from Sha1PrngProvider instead of the default
        // providers.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            secureRandom = SecureRandom.getInstance(PRNG_ALGORITHM, new Sha1PrngProvider());
        } else {
            secureRandom = SecureRandom.getInstance(PRNG_ALGORITHM);
        }
        // decrypt depends on this method returning the same bytes for the same password, which
        // rests on the seed being set before any output is drawn. keyGen.init(128, ...) then draws
        // a 16-byte key from the generator.
        secureRandom.setSeed(key);
        keyGen.init(128, secureRandom);
        SecretKey secretKey = keyGen.generateKey();
        return secretKey.getEncoded();
    }

    public static String bytesToHex(byte[] bytes) {
        if (bytes == null) {
            return "";
        }
        StringBuffer hex = new StringBuffer(2 * bytes.length);
        for (int i = 0; i < bytes.length; i++) {
            appendHexByte(hex, bytes[i]);
        }
        return hex.toString();
    }

    /**
     * The mask makes the shift work for negative bytes: for -1, (b >> 4) is -1 and & 0x0f gives
     * 15, so both halves pick index 15.
     */
    private static void appendHexByte(StringBuffer stringBuffer, byte b) {
        stringBuffer.append(HEX_DIGITS.charAt((b >> 4) & 0x0f)).append(HEX_DIGITS.charAt(b & 0x0f));
    }

    public static String bytesToHexUpper(byte[] bytes) {
        StringBuilder hexStringBuilder = new StringBuilder();
        // Throws on null. Each byte is masked to 0–255 and padded to two digits: 10 gives "a",
        // then "0a", then "0A", and -1 gives "FF".
        for (int i = 0; i < bytes.length; i++) {
            String tempString = Integer.toHexString(bytes[i] & 0xFF);
            if (tempString.length() == 1) {
                tempString = "0" + tempString;
            }
            hexStringBuilder.append(tempString.toUpperCase());
        }
        return hexStringBuilder.toString();
    }

    /**
     * 把十六进制字符串转成字节型(byte[])
     *
     * @param hex String
     * @return byte[]
     */
    public static byte[] hexToBytes(String hex) {
        byte[] bytes = null;
        // Empty input returns null. An odd length drops the last character, and non-hex characters
        // throw NumberFormatException. Example: "0A" gives high 0 and low 10, so the byte is 10.
        if (hex.length() < 1) {
            bytes = null;
        } else {
            bytes = new byte[hex.length() / 2];
            for (int i = 0; i < hex.length() / 2; i++) {
                int high = Integer.parseInt(hex.substring(i * 2, i * 2 + 1), 16);
                int low = Integer.parseInt(hex.substring(i * 2 + 1, i * 2 + 2), 16);
                bytes[i] = (byte) (high * 16 + low);
            }
        }
        return bytes;
    }

    /**
     * 提供 SHA1PRNG 实现的 Provider
     */
    @SuppressWarnings("serial")
    static final class Sha1PrngProvider extends Provider {

        /**
         * Registers SHA1PRNG under the class name given, for use by deriveKey.
         */
        public Sha1PrngProvider() {
            super("Crypto", 1.0,
                    "HARMONY (SHA1 digest; SecureRandom; SHA1withDSA signature)");
            put("SecureRandom.SHA1PRNG",
                    "org.apache.harmony.security.provider.crypto.SHA1PRNG_SecureRandomImpl");
            put("SecureRandom.SHA1PRNG ImplementedIn", "Software");
        }
    }

}
