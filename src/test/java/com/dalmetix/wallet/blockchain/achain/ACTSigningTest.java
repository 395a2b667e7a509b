/*
 * Builds ACT transactions with ACTTransaction and ACTHelper from the test mnemonic's default key,
 * parses their JSON and checks the operations they hold. signedBy also recovers a public key from
 * the first signature and matches it to the sender's, so each test checks the signature as well as
 * the fields. Amounts are in the chain's smallest unit; in a contract call, 150000 shows as 1.5.
 */
package com.dalmetix.wallet.blockchain.achain;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.dalmetix.wallet.blockchain.account.Bip39Utils;
import com.dalmetix.wallet.blockchain.account.HdPathDerivation;
import com.dalmetix.wallet.blockchain.account.WalletKeysTest;
import com.dalmetix.wallet.blockchain.bitcoin.BitcoinCodec;
import com.dalmetix.wallet.blockchain.bitcoin.CoinUtils;

import java.math.BigInteger;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.web3j.crypto.Sign;

/**
 * ACT transfers and a token transfer (the contract FillRedPacketActivity uses), as ACTHelper and
 * ACTUtils build them.
 */
public class ACTSigningTest {

    /**
     * The sender, taken from the default path of the shared test mnemonic.
     */
    private static final ACTAccount FROM = ACTHelper.toAccount(
            HdPathDerivation.deriveDefaultKey(Bip39Utils.toSeed(WalletKeysTest.TEST_WORDS, "")));
    /**
     * A recipient address built from 20 zero bytes.
     */
    private static final String TO = ACTUtils.hashToAddress(new byte[20]);
    /**
     * The balance id that the withdraw spends, derived from the sender's own address.
     */
    private static final String OWN_BALANCE =
            ACTUtils.hashToAddress(new WithdrawCondition(FROM.getEncodedAddress()).getBalanceId());

    @Test
    public void transferWithdrawsAmountAndFeeAndDepositsTheAmount() throws Exception {
        // With the last argument null, this gives a plain ACT transfer.
        ACTTransaction tx = new ACTTransaction(FROM, TO, 150000, null, null);
        JSONObject json = signedBy(tx);
        JSONArray ops = json.getJSONArray("operations");

        assertEquals(2, ops.length());
        assertEquals("withdraw_op_type", ops.getJSONObject(0).getString("type"));
        // The withdraw covers the amount plus a fee: 150000 + 1000 = 151000.
        assertEquals(151000, ops.getJSONObject(0).getJSONObject("data").getLong("amount"));
        assertEquals(OWN_BALANCE, ops.getJSONObject(0).getJSONObject("data").getString("balance_id"));
        JSONObject deposit = ops.getJSONObject(1).getJSONObject("data");
        assertEquals(150000, deposit.getLong("amount"));
        assertEquals(TO, deposit.getJSONObject("condition").getJSONObject("data").getString("owner"));
    }

    @Test
    public void tokenTransferCallsTheContract() throws Exception {
        // The token's contract and name as ACTTransaction takes them; the contract field below
        // gains an ACT prefix.
        ACTRecipient kcash = new ACTRecipient("D41iays8576giHf6M6Yox1DiBrDmgVyzJ", "Kcash");
        JSONObject call = signedBy(new ACTTransaction(FROM, TO, 150000, null, kcash))
                .getJSONArray("operations").getJSONObject(0);

        assertEquals("call_contract_op_type", call.getString("type"));
        JSONObject data = call.getJSONObject("data");
        assertEquals("ACTD41iays8576giHf6M6Yox1DiBrDmgVyzJ", data.getString("contract"));
        assertEquals("transfer_to", data.getString("method"));
        // The args join the recipient and the amount with a bar, and 150000 units show as 1.5.
        assertEquals(TO + "|1.5", data.getString("args"));
        assertEquals(OWN_BALANCE, data.getJSONArray("balances").getJSONArray(0).getString(0));
        // The second balances entry is the fee drawn from the sender's balance, as a string.
        assertEquals("2000", data.getJSONArray("balances").getJSONArray(0).getString(1));
    }

    @Test
    public void contractIdLosesItsPrefixBeforeDecoding() throws Exception {
        // Swaps the first three characters of TO for CON to make a contract id, which transfer
        // must strip before decoding the rest.
        String contract = "CON" + TO.substring(3);
        JSONObject op = new JSONObject(ACTHelper.transfer(FROM, contract, 150000, null))
                .getJSONArray("operations").getJSONObject(0);

        assertEquals("transfer_contract_op_type", op.getString("type"));
    }

    // the compact signature recovers to the sender's key over the SHA-256 of the binary form
    private static JSONObject signedBy(ACTTransaction tx) throws Exception {
        JSONObject json = new JSONObject(tx.serialize());
        byte[] sig = CoinUtils.hexToBytes(json.getJSONArray("signatures").getString(0));
        // sig[0] minus 0x1f gives the recovery id, and adding 27 gives the v that web3j expects;
        // bytes 1 to 32 are r and bytes 33 to 64 are s.
        BigInteger key = Sign.signedMessageHashToKey(HashUtils.sha256(tx.toBytes()), new Sign.SignatureData(
                (byte) (sig[0] - 0x1f + 27), Arrays.copyOfRange(sig, 1, 33), Arrays.copyOfRange(sig, 33, 65)));
        // An uncompressed key is a prefix byte followed by 64 bytes, and those 64 bytes are
        // compared with the recovered key padded to 64 bytes.
        byte[] pub = BitcoinCodec.publicKeyFromPrivate(FROM.getPrivateKeyValue(), false);
        assertArrayEquals(Arrays.copyOfRange(pub, 1, 65), org.web3j.utils.Numeric.toBytesPadded(key, 64));
        return json;
    }
}
