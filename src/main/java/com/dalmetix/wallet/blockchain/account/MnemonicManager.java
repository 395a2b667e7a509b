/*
 * Entry point over Bip39Utils and HdPathDerivation: createMasterKey checks the mnemonic, turns it
 * and the passphrase into a seed, and returns the key at the default path, or null.
 */
package com.dalmetix.wallet.blockchain.account;

import android.content.Context;

import java.util.List;

public class MnemonicManager {

    public static List<String> newMnemonic(Context context) {
        return Bip39Utils.generateMnemonic(context);
    }

    public static boolean validateMnemonic(Context context, List<String> mnemonic) {
        return  Bip39Utils.isValidMnemonic(context, mnemonic);
    }

    public static HdExtendedKey createMasterKey(Context context, List<String> mnemonic, String passphase) {
        if(!validateMnemonic(context,mnemonic)) {
            return null;
        }

        // A null passphrase becomes empty, so null and "" give the same seed.
        if(passphase == null) {
            passphase = "";
        }

        return HdPathDerivation.deriveDefaultKey(Bip39Utils.toSeed(mnemonic,passphase));
    }
}
