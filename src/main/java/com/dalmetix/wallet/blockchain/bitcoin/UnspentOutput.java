package com.dalmetix.wallet.blockchain.bitcoin;

/**
 * An output that can be spent: its transaction id (as shown, big-endian), script, value in
 * satoshi, index in its transaction and confirmations.
 */
public class UnspentOutput {

    /**
     * As shown, big-endian; writeOutpoint reverses it.
     */
    public final byte[] txId;
    public final Script script;
    /**
     * Satoshi; the fork-id digest signs this exact amount.
     */
    public final long value;
    public final int outputIndex;
    public final long confirmations;

    public UnspentOutput(byte[] txId, Script script, long value, int outputIndex, long confirmations) {
        // Arrays are kept as passed, not copied.
        this.txId = txId;
        this.script = script;
        this.value = value;
        this.outputIndex = outputIndex;
        this.confirmations = confirmations;
    }
}
