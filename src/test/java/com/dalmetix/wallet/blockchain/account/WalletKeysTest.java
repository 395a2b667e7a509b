/*
 * Checks the wallet's key material from a fixed twelve-word mnemonic: mnemonic generation and
 * validation, the seed and master private key, and the Ethereum, Bitcoin, Litecoin and ACT
 * addresses derived from that key, each passed through its own validator. Address checks decode
 * the Base58Check form and compare the version byte and the 20-byte hash. Every validator must
 * refuse an address altered by changeOneCharacter. The last test covers password encryption of the
 * words. TEST_WORDS and changeOneCharacter are shared with signing tests in other packages.
 */
package com.dalmetix.wallet.blockchain.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;


import com.dalmetix.wallet.blockchain.achain.ACTAccount;
import com.dalmetix.wallet.blockchain.achain.ACTHelper;
import com.dalmetix.wallet.blockchain.bitcoin.Base58;
import com.dalmetix.wallet.blockchain.bitcoin.BitcoinAddressChecker;
import com.dalmetix.wallet.blockchain.bitcoin.BitcoinCodec;
import com.dalmetix.wallet.blockchain.bitcoin.BitcoinKey;
import com.dalmetix.wallet.blockchain.ethereum.EthUtils;
import com.dalmetix.wallet.blockchain.ethereum.KeyPair;
import com.dalmetix.wallet.blockchain.tx.Address;
import com.dalmetix.wallet.blockchain.tx.TxBuilder;
import com.dalmetix.wallet.util.CryptoUtils;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * Creating and importing a wallet as SetPwdActivity does: mnemonic, master key, each chain's
 * address, and the password encryption of the words.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, application = Application.class)
public class WalletKeysTest {

    /**
     * The mnemonic that every key test here and in the signing tests derives from; the list is
     * fixed-size, so a test that changes a word copies it first.
     */
    public static final List<String> TEST_WORDS = Arrays.asList(("abandon abandon abandon abandon abandon abandon"
            + " abandon abandon abandon abandon abandon about").split(" "));

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void newMnemonicIsTwelveListedWordsAndFreshEachTime() {
        List<String> first = MnemonicManager.newMnemonic(context);
        List<String> second = MnemonicManager.newMnemonic(context);

        assertEquals(12, first.size());
        assertTrue(MnemonicManager.validateMnemonic(context, first));
        // Two calls must give different lists, so newMnemonic does not return a fixed one.
        assertNotEquals(first, second);
    }

    @Test
    public void testMnemonicGivesThePublishedSeedKeyAndAddresses() {
        // Uses an empty passphrase; the 64-byte seed is compared as hex.
        byte[] seed = Bip39Utils.toSeed(TEST_WORDS, "");
        assertEquals("5eb00bbddcf069084889a8ab9155568165f5c453ccb85e70811aaed6f6da5fc1"
                + "9a5ac40b389cd370d086206dec8aa6c43daea6690f20ad3d8d48b2d2ce9e38e4", BitcoinCodec.encode(seed));

        HdExtendedKey key = MnemonicManager.createMasterKey(context, TEST_WORDS, "");
        assertEquals("1ab42cc412b618bdea3a599e3c9bae199ebf030895b039e9db1e30dafb12b727",
                BitcoinCodec.encode(key.getPrivateKey()));
        KeyPair eth = EthUtils.createKeyPair(key);
        // getAddress gives the lowercase form, so the expected mixed-case address is lowercased
        // before comparing.
        assertEquals("0x9858EfFD232B4033E47d90003D41EC34EcaEda94".toLowerCase(), eth.getAddress());
        assertTrue(EthUtils.isValidAddress(eth.getAddress()));

        BitcoinKey btc = BitcoinAddressChecker.toBitcoinKey(key);
        // Bitcoin addresses carry version byte 0x00.
        assertBase58Check(btc.getAddress(), 0x00, btc.getHash());
        assertTrue(BitcoinAddressChecker.isValidAddress(btc.getAddress()));
        assertFalse(BitcoinAddressChecker.isValidAddress(changeOneCharacter(btc.getAddress())));

        Address ltc = new Address(key.getPrivateKey());
        assertTrue(ltc.getAddress().startsWith("L"));
        // The Litecoin address from the same private key has version 0x30, which shows as a
        // leading L, and carries the same 20-byte hash as the Bitcoin address.
        assertBase58Check(ltc.getAddress(), 0x30, btc.getHash());
        assertTrue(TxBuilder.isValid(ltc.getAddress()));
        assertFalse(TxBuilder.isValid(changeOneCharacter(ltc.getAddress())));
        // TxBuilder.isValid refuses a well-formed Bitcoin address as well, so it looks at more
        // than the checksum.
        assertFalse(TxBuilder.isValid(btc.getAddress()));

        ACTAccount act = ACTHelper.toAccount(key);
        String actAddress = act.getEncodedAddress();
        assertTrue(actAddress.startsWith("ACT"));
        // After the three-letter prefix, the Base58 part decodes to 24 bytes.
        assertEquals(24, Base58.decode(actAddress.substring(3)).length);
        assertTrue(ACTHelper.isValidAddress(actAddress));
        assertFalse(ACTHelper.isValidAddress(changeOneCharacter(actAddress)));
    }

    @Test
    public void mnemonicWithUnknownWordOrElevenWordsIsRefused() {
        // Copies into a new fixed-size list so that set leaves the shared TEST_WORDS untouched.
        List<String> unknown = Arrays.asList(TEST_WORDS.toArray(new String[0]));
        // Puts in a word outside the list; createMasterKey then returns null instead of a key.
        unknown.set(3, "bitcoinx");

        assertFalse(MnemonicManager.validateMnemonic(context, unknown));
        assertNull(MnemonicManager.createMasterKey(context, unknown, ""));
        // Eleven valid words are still refused.
        assertFalse(MnemonicManager.validateMnemonic(context, TEST_WORDS.subList(0, 11)));
    }

    @Test
    public void encryptedMnemonicOpensOnlyWithItsPassword() {
        String words = String.join(" ", TEST_WORDS);
        String stored = CryptoUtils.encryptString("123456", words);

        assertNotEquals(words, stored);
        assertEquals(words, CryptoUtils.decryptString("123456", stored));
        // The wrong password must not give back the words; the check also passes if decryptString
        // returns null.
        assertNotEquals(words, CryptoUtils.decryptString("654321", stored));
    }

    private static void assertBase58Check(String address, int version, byte[] hash) {
        // decodeAddress puts the version byte at index 0 and the hash at indexes 1 to 20; the
        // versions passed here, 0x00 and 0x30, are below 0x80, so comparing them with the signed
        // byte works.
        byte[] decoded = BitcoinCodec.decodeAddress(address);
        assertEquals(version, decoded[0]);
        assertEquals(BitcoinCodec.encode(hash), BitcoinCodec.encode(Arrays.copyOfRange(decoded, 1, 21)));
    }

    static String changeOneCharacter(String address) {
        // Alters the fifth character from the end: it becomes z, or y when it already is z, so the
        // result always differs; e.g. for an address ending in "k7mQa" the k becomes z. Both
        // letters are Base58 characters, so the altered address still decodes and only its
        // checksum fails.
        int i = address.length() - 5;
        char replacement = address.charAt(i) == 'z' ? 'y' : 'z';
        return address.substring(0, i) + replacement + address.substring(i + 1);
    }
}
