/*
 * Signs Ethereum transactions with EthUtils.signTransaction from the test mnemonic's key, decodes
 * the raw bytes with web3j's TransactionDecoder and checks the recovered sender, the chain id and
 * the fields. An empty contract gives an ether transfer carrying the value. A contract address
 * gives a zero-value call to that contract, with the recipient and the amount in its data, scaled
 * by the token's decimals.
 */
package com.dalmetix.wallet.blockchain.ethereum;

import static org.junit.Assert.assertEquals;

import com.dalmetix.wallet.blockchain.account.Bip39Utils;
import com.dalmetix.wallet.blockchain.account.HdPathDerivation;
import com.dalmetix.wallet.blockchain.account.WalletKeysTest;

import java.math.BigInteger;

import org.junit.Test;
import org.web3j.crypto.SignedRawTransaction;
import org.web3j.crypto.TransactionDecoder;
import org.web3j.utils.Numeric;

/**
 * Ether and ERC-20 transfers signed as TransferACTActivity.signEthereumTx does, decoded by web3j.
 */
public class EthSigningTest {

    private static final KeyPair KEY = EthUtils.createKeyPair(
            HdPathDerivation.deriveDefaultKey(Bip39Utils.toSeed(WalletKeysTest.TEST_WORDS, "")));
    private static final String TO = "0x3535353535353535353535353535353535353535";
    /**
     * The token contract for the second test, used with 6 decimals.
     */
    private static final String CONTRACT = "0xdac17f958d2ee523a2206206994597c13d831ec7";

    @Test
    public void etherTransferDecodesAndRecoversToTheWallet() throws Exception {
        // Sends 0.25 ether on chain 61.
        SignedRawTransaction tx = sign(0.25, "", 6, 61);

        assertEquals(KEY.getAddress(), tx.getFrom());
        // The chain id is recovered from the signature's v, so it is part of what was signed.
        assertEquals(Long.valueOf(61), tx.getChainId());
        assertEquals(BigInteger.valueOf(7), tx.getNonce());
        assertEquals(BigInteger.valueOf(20_000_000_000L), tx.getGasPrice());
        assertEquals(BigInteger.valueOf(60000), tx.getGasLimit());
        assertEquals(TO, tx.getTo());
        // 0.25 × 10^18 wei = 250000000000000000.
        assertEquals(new BigInteger("250000000000000000"), tx.getValue());
        assertEquals("", Numeric.cleanHexPrefix(tx.getData()));
    }

    @Test
    public void tokenTransferCallsTheContractWithRecipientAndAmount() throws Exception {
        SignedRawTransaction tx = sign(1.5, CONTRACT, 6, 1);

        assertEquals(KEY.getAddress(), tx.getFrom());
        assertEquals(Long.valueOf(1), tx.getChainId());
        assertEquals(CONTRACT, tx.getTo());
        assertEquals(BigInteger.ZERO, tx.getValue());
        // The data is a 4-byte method selector, then the recipient left-padded to 32 bytes, then
        // the amount 1.5 × 10^6 = 1,500,000 as 64 hex digits.
        assertEquals("a9059cbb" + "000000000000000000000000" + TO.substring(2)
                        + String.format("%064x", 1_500_000),
                Numeric.cleanHexPrefix(tx.getData()));
    }

    private static SignedRawTransaction sign(double amount, String contract, int decimals, int chainId) {
        // Gas, nonce and recipient go on the request; the options carry gas again, plus the
        // contract, the decimals and the chain id.
        TxRequest request = new TxRequest();
        request.setUnit("ether");
        request.setAmount(amount);
        request.setGasLimit(60000);
        request.setGasPrice(20_000_000_000L);
        request.setNonce(7);
        request.setTo(TO);
        TxOptions options = new TxOptions();
        options.setGasPrice(20_000_000_000L);
        options.setGasLimit(60000);
        options.setDecimals(decimals);
        options.setTo(contract);
        options.setChainId(chainId);
        options.setUnit("ether");
        return (SignedRawTransaction) TransactionDecoder.decode(EthUtils.signTransaction(request, options, KEY));
    }
}
