package com.dalmetix.wallet.blockchain.account;

import com.dalmetix.wallet.blockchain.achain.HashUtils;

import java.nio.charset.StandardCharsets;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.List;

import org.spongycastle.crypto.digests.SHA512Digest;
import org.spongycastle.crypto.generators.PKCS5S2ParametersGenerator;
import org.spongycastle.crypto.params.KeyParameter;

/**
 * BIP39: entropy to words (with the checksum bits), and words to the 64-byte seed.
 */
public class MnemonicSeedDeriver {

    private static final int PBKDF2_ROUNDS = 2048;

    /**
     * The entropy is followed by the first (bits / 32) bits of its SHA-256, and every 11 bits
     * pick one word: 16 bytes give 12 words.
     */
    public static List<String> toMnemonic(byte[] entropy, List<String> wordList) {
        byte[] hash = HashUtils.sha256(entropy);
        int entropyBits = entropy.length * 8;
        // 16 bytes give 128 + 4 = 132 bits, 12 words; 32 bytes give 256 + 8 = 264 bits, 24 words.
        int totalBits = entropyBits + entropyBits / 32;
        List<String> words = new ArrayList<>();
        // Integer division drops leftover bits: 17 bytes give 136 + 4 = 140 bits, so 12 words and
        // 8 bits unused.
        for (int i = 0; i < totalBits / 11; i++) {
            int index = 0;
            for (int j = 0; j < 11; j++) {
                int bit = i * 11 + j;
                // Bits are read most significant first in each byte, the entropy and then the
                // hash.
                boolean set = bit < entropyBits
                        ? (entropy[bit / 8] & (0x80 >> (bit % 8))) != 0
                        : (hash[(bit - entropyBits) / 8] & (0x80 >> ((bit - entropyBits) % 8))) != 0;
                index = (index << 1) | (set ? 1 : 0);
            }
            // index runs up to 2047, so the list must hold all 2048 words or get throws.
            words.add(wordList.get(index));
        }
        return words;
    }

    /**
     * PBKDF2-HMAC-SHA512 over the words joined by spaces, salt "mnemonic" + passphrase, 2048
     * rounds, both NFKD-normalized.
     */
    public static byte[] toSeed(List<String> words, String passphrase) {
        StringBuilder joined = new StringBuilder();
        for (String word : words) {
            // One space between words only; an extra or trailing space changes the seed.
            joined.append(joined.length() == 0 ? "" : " ").append(word);
        }
        String mnemonic = Normalizer.normalize(joined.toString(), Normalizer.Form.NFKD);
        // Pass an empty string for no passphrase; null joins as the four letters null and gives
        // another seed.
        String salt = Normalizer.normalize("mnemonic" + passphrase, Normalizer.Form.NFKD);
        PKCS5S2ParametersGenerator generator = new PKCS5S2ParametersGenerator(new SHA512Digest());
        generator.init(mnemonic.getBytes(StandardCharsets.UTF_8), salt.getBytes(StandardCharsets.UTF_8), PBKDF2_ROUNDS);
        // 512 bits make the 64-byte seed.
        return ((KeyParameter) generator.generateDerivedParameters(512)).getKey();
    }
}
