/*
 * Creates and checks 12-word mnemonics and turns a mnemonic and passphrase into a seed, passing
 * the encoding work to MnemonicSeedDeriver and the word list loading to WordListLoader. Generation
 * draws fresh entropy from the shared random source, loads the list through the Android context,
 * and returns null if loading throws.
 */
package com.dalmetix.wallet.blockchain.account;

import android.content.Context;

import com.dalmetix.wallet.blockchain.bitcoin.TrulySecureRandom;

import java.io.IOException;
import java.util.List;

public class Bip39Utils {

    private static final String TAG = "BIP39Utils";
    public final static TrulySecureRandom random = new TrulySecureRandom();

    public static byte[] toSeed(List<String> mnemonic, String passphase) {
        return MnemonicSeedDeriver.toSeed(mnemonic,passphase);
    }

    public static List<String> generateMnemonic(Context context) {
        byte[] entropy = generateEntropy();

        List<String> wordList = null;

        try {
            wordList = WordListLoader.loadWordList(context);
        } catch (IOException e) {
            e.printStackTrace();

            return null;
        }

        return MnemonicSeedDeriver.toMnemonic(entropy,wordList);
    }

    private static byte[] generateEntropy() {
        // 16 bytes is 128 bits of entropy per mnemonic.
        byte[] entropy = new byte[16];
        random.nextBytes(entropy);
        return entropy;
    }

    public static boolean isValidMnemonic(Context context, List<String> mnemonics) {
        boolean valid = false;

        if(mnemonics != null) {
            // Only a list of exactly 12 words can pass; a null list or any other size returns
            // false without loading the word list.
            if(mnemonics.size() == 12) {
                List<String> wordList = null;
                try {
                    wordList = WordListLoader.loadWordList(context);
                    if(wordList == null) {
                        return valid;
                    }
                } catch (IOException e) {
                    e.printStackTrace();

                    return valid;
                }
                valid = true;

                for (int i = 0; i < mnemonics.size(); i++) {
                    // valid is overwritten for each word, so the result is true only if every word
                    // is in the list, and the loop stops at the first word that is not.
                    valid = wordList.contains(mnemonics.get(i));
                    if (!valid) {
                        break;
                    }
                }
            }
        }

        return valid;
    }
}
