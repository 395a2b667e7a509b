/*
 * Opens the word file through the context's asset manager, reads it as UTF-8 line by line, and
 * returns the trimmed lines in file order. Try-with-resources closes the reader even when reading
 * throws.
 */
package com.dalmetix.wallet.blockchain.account;

import android.content.Context;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads the BIP39 English word list (2048 words, one a line) from the app's assets.
 */
public class WordListLoader {

    private static final String WORD_LIST_FILE = "bip39_english.txt";

    public static List<String> loadWordList(Context context) throws IOException {
        // 2048 is only the starting capacity; the list holds however many lines the file has,
        // blank ones included.
        List<String> words = new ArrayList<>(2048);
        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(context.getAssets().open(WORD_LIST_FILE), "UTF-8"))) {
            String line;
            while ((line = reader.readLine()) != null) {
                words.add(line.trim());
            }
        }
        return words;
    }
}
