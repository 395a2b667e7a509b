/*
 * Builds signed transfers from the test mnemonic's key through the builders the tests label BTC,
 * BCH and LTC, spending two unspent outputs of the wallet's own address, and parses each transfer
 * with bitcoinj. check confirms the inputs, the 40,000,000-satoshi payment to TO_HASH and the
 * change back to the wallet. It also checks each input's signature against the digest bitcoinj
 * computes, then returns the fee. The inputs hold 0.3 and 0.2 coins, 50,000,000 satoshi in all, so
 * fee = 50,000,000 - 40,000,000 - change.
 */
package com.dalmetix.wallet.blockchain.bitcoin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.dalmetix.wallet.blockchain.account.Bip39Utils;
import com.dalmetix.wallet.blockchain.account.HdExtendedKey;
import com.dalmetix.wallet.blockchain.account.HdPathDerivation;
import com.dalmetix.wallet.blockchain.account.WalletKeysTest;
import com.dalmetix.wallet.blockchain.tx.Address;
import com.dalmetix.wallet.blockchain.tx.TransactionUtils;
import com.dalmetix.wallet.blockchain.utxo.LitecoinHelper;

import java.util.ArrayList;
import java.util.Arrays;

import org.bitcoinj.core.Coin;
import org.bitcoinj.core.ECKey;
import org.bitcoinj.core.Sha256Hash;
import org.bitcoinj.core.TransactionInput;
import org.bitcoinj.crypto.TransactionSignature;
import org.bitcoinj.params.MainNetParams;
import org.junit.Test;

/**
 * BTC, BCH and LTC transfers built from two unspent outputs of the wallet's address, as
 * TransferACTActivity builds them, decoded by bitcoinj.
 */
public class UtxoSigningTest {

    private static final HdExtendedKey MASTER =
            HdPathDerivation.deriveDefaultKey(Bip39Utils.toSeed(WalletKeysTest.TEST_WORDS, ""));
    /**
     * The recipient hash, twenty 0x42 bytes filled in by the static block below.
     */
    private static final byte[] TO_HASH = new byte[20];

    static {
        Arrays.fill(TO_HASH, (byte) 0x42);
    }

    /**
     * Two outputs as JSON, with txids of repeated 11 and 22 bytes, at indexes 0 and 1, worth 0.3
     * and 0.2, both locked to key's own script.
     */
    private static String unspentJson(BitcoinKey key) {
        String script = BitcoinCodec.encode(Script.forAddress(key.getHash()).program);
        return "[{\"txid\":\"" + "11".repeat(32) + "\",\"output_no\":0,\"script_hex\":\"" + script
                + "\",\"value\":\"0.3\",\"confirmations\":3},"
                + "{\"txid\":\"" + "22".repeat(32) + "\",\"output_no\":1,\"script_hex\":\"" + script
                + "\",\"value\":\"0.2\",\"confirmations\":5}]";
    }

    @Test
    public void btcSpendsBothOutputsPaysAndReturnsChangeLessRateTimesSize() throws Exception {
        BitcoinKey key = BitcoinAddressChecker.toBitcoinKey(MASTER);
        ArrayList<UnspentOutput> utxos = BitcoinAddressChecker.parseUnspent(unspentJson(key), key);
        String hex = BitcoinAddressChecker.buildTxWithFee(utxos, 40_000_000L,
                BitcoinCodec.toBase58Check(0x00, TO_HASH), key, 10);

        long fee = check(hex, key, false);
        // Gives the signed transaction's size in bytes, half its hex length.
        int size = hex.length() / 2;
        // The fee must be 10 per byte of that size, with room for up to 4 bytes more; e.g. a
        // 374-byte transaction pays 3,740 to 3,780.
        assertTrue(fee >= 10L * size && fee <= 10L * (size + 4));
        // Paying 49,999,000 leaves 1,000 satoshi, which the test expects to be too little at 10
        // per byte, so no transaction is returned.
        assertNull(BitcoinAddressChecker.buildTxWithFee(utxos, 49_999_000L,
                BitcoinCodec.toBase58Check(0x00, TO_HASH), key, 10));
    }

    @Test
    public void bchSignsTheForkIdDigestWithTheFlatFee() throws Exception {
        BitcoinKey key = BitcoinAddressChecker.toBitcoinKey(MASTER);
        String hex = LitecoinHelper.buildTx(LitecoinHelper.parseUnspent(unspentJson(key)), 40_000_000L,
                BitcoinCodec.toBase58Check(0x00, TO_HASH), key);

        // The BCH builder takes a flat 10,000 satoshi and signs with sighash type 0x41.
        assertEquals(10_000, check(hex, key, true));
    }

    @Test
    public void ltcThroughTransactionUtilsTakesTheScreensFee() throws Exception {
        Address address = TransactionUtils.toAddress(MASTER);
        String hex = TransactionUtils.buildTx(TransactionUtils.parseUnspent(unspentJson(address), address),
                40_000_000L, BitcoinCodec.toBase58Check(0x30, TO_HASH), address);

        // Through TransactionUtils the Litecoin fee is a fixed 50,000 satoshi.
        assertEquals(50_000, check(hex, address, false));
    }

    // checks inputs, outputs and each input's signature; returns the fee
    private static long check(String hex, BitcoinKey key, boolean forkId) throws Exception {
        org.bitcoinj.core.Transaction tx = new org.bitcoinj.core.Transaction(MainNetParams.get(), CoinUtils.hexToBytes(hex));
        byte[] ownScript = Script.forAddress(key.getHash()).program;
        // The input values in satoshi, in input order; the fork-id digest commits to them.
        long[] values = {30_000_000L, 20_000_000L};

        assertEquals(2, tx.getInputs().size());
        assertEquals("11".repeat(32), tx.getInput(0).getOutpoint().getHash().toString());
        // The second input spends output 1 of its txid.
        assertEquals(1, tx.getInput(1).getOutpoint().getIndex());
        assertEquals(40_000_000L, tx.getOutput(0).getValue().value);
        assertArrayEquals(Script.forAddress(TO_HASH).program, tx.getOutput(0).getScriptBytes());
        // Output 1 is the change, paid back to the wallet's own script.
        assertArrayEquals(ownScript, tx.getOutput(1).getScriptBytes());
        for (int i = 0; i < 2; i++) {
            TransactionInput input = tx.getInput(i);
            // The script sig pushes the signature with its sighash byte, then the public key.
            byte[] sig = input.getScriptSig().getChunks().get(0).data;
            byte[] pub = input.getScriptSig().getChunks().get(1).data;
            assertArrayEquals(key.getPublicKey(), pub);
            // The last byte is the sighash type: 0x01 signs all outputs, and 0x41 signs them with
            // the fork id.
            assertEquals(forkId ? 0x41 : 0x01, sig[sig.length - 1]);
            // The fork-id digest is the witness-style one, which also takes the input's value; the
            // legacy digest takes only the script.
            Sha256Hash hash = forkId
                    ? tx.hashForWitnessSignature(i, ownScript, Coin.valueOf(values[i]), (byte) 0x41)
                    : tx.hashForSignature(i, ownScript, (byte) 0x01);
            // Drops the sighash byte before DER decoding.
            assertTrue(ECKey.verify(hash.getBytes(), TransactionSignature.decodeFromDER(
                    Arrays.copyOf(sig, sig.length - 1)), pub));
        }
        return 50_000_000L - 40_000_000L - tx.getOutput(1).getValue().value;
    }
}
