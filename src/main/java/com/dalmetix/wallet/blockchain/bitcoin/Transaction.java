package com.dalmetix.wallet.blockchain.bitcoin;

import java.util.ArrayList;
import java.util.List;

/**
 * A signed Bitcoin-family transaction spending P2PKH outputs of one key (version 1, lock time 0).
 */
public class Transaction {

    private static final int SIGHASH_ALL = 0x01;
    private static final int SIGHASH_FORKID = 0x40;

    private final List<UnspentOutput> inputs = new ArrayList<>();
    /**
     * values and scripts are parallel: index i of each forms output i, the recipient first.
     */
    private final List<Long> values = new ArrayList<>();
    private final List<Script> scripts = new ArrayList<>();
    /**
     * Filled by sign; getRaw writes these.
     */
    private byte[][] scriptSigs;

    /**
     * Spends the unspent outputs in their order until they cover amount + fee, where the fee is
     * flatFee + feePerByte x the size (10 bytes, 148 per input, 34 for each of two outputs); pays
     * amount to the address and the rest back to the key's address. Each input is signed with
     * SIGHASH_ALL, or with forkId SIGHASH_ALL|FORKID over the BIP143 digest (Bitcoin Cash).
     */
    public static Transaction build(List<UnspentOutput> unspent, long amount, String to, BitcoinKey key,
                                    long flatFee, long feePerByte, boolean forkId) throws BTCException {
        Transaction tx = new Transaction();
        long total = 0;
        long fee = flatFee;
        // Takes inputs greedily in list order and recomputes the fee after each one, so it stops
        // as soon as the running total covers amount + fee.
        for (UnspentOutput output : unspent) {
            if (total >= amount + fee) {
                break;
            }
            tx.inputs.add(output);
            total += output.value;
            // With flatFee 0 and feePerByte 10, one input is 10 + 148 + 68 = 226 bytes, a fee of
            // 2260.
            fee = flatFee + feePerByte * (10 + 148L * tx.inputs.size() + 34 * 2);
        }
        // A zero or negative amount is refused even when the outputs would cover it.
        if (amount <= 0 || total < amount + fee) {
            throw new BTCException("unspent outputs " + total + " don't cover " + amount + " + fee " + fee);
        }
        tx.values.add(amount);
        tx.scripts.add(Script.forDestination(to));
        // An exact match gives one output and no change, though the fee was sized for two.
        if (total > amount + fee) {
            tx.values.add(total - amount - fee);
            tx.scripts.add(Script.forAddress(key.getHash()));
        }
        tx.sign(key, forkId);
        return tx;
    }

    private void sign(BitcoinKey key, boolean forkId) {
        // 0x41 with forkId, else 0x01; the same value is hashed and appended to each signature.
        int hashType = forkId ? SIGHASH_ALL | SIGHASH_FORKID : SIGHASH_ALL;
        byte[][] sigs = new byte[inputs.size()][];
        for (int i = 0; i < inputs.size(); i++) {
            byte[] hash = forkId ? forkIdHash(i, hashType) : legacyHash(i, hashType);
            byte[] der = BitcoinCodec.toDer(BitcoinCodec.sign(hash, key.getPrivateKey()));
            ByteOutputStream script = new ByteOutputStream();
            // Two single-byte pushes: DER signature plus hash type byte, then the public key; both
            // stay below 0x4c, so no OP_PUSHDATA is needed.
            script.write(der.length + 1);
            script.write(der, 0, der.length);
            script.write(hashType);
            script.write(key.getPublicKey().length);
            script.write(key.getPublicKey(), 0, key.getPublicKey().length);
            sigs[i] = script.toByteArray();
        }
        scriptSigs = sigs;
    }

    // the transaction with the spent output's script in input i and empty scripts elsewhere
    private byte[] legacyHash(int index, int hashType) {
        // Only the input being signed carries the spent output's script; every other input has an
        // empty script.
        byte[][] sigs = new byte[inputs.size()][];
        for (int i = 0; i < sigs.length; i++) {
            sigs[i] = i == index ? inputs.get(i).script.program : new byte[0];
        }
        ByteOutputStream out = new ByteOutputStream();
        writeTo(out, sigs);
        // The hash type is committed as four little-endian bytes after the transaction.
        writeInt(out, hashType);
        return BitcoinCodec.doubleSha256(out.toByteArray());
    }

    // BIP143: the digest that commits to the amount of the output spent
    private byte[] forkIdHash(int index, int hashType) {
        ByteOutputStream prevouts = new ByteOutputStream();
        ByteOutputStream sequences = new ByteOutputStream();
        for (UnspentOutput input : inputs) {
            writeOutpoint(prevouts, input);
            // Sequences must match the 0xffffffff that writeTo puts on every input.
            writeInt(sequences, 0xffffffff);
        }
        ByteOutputStream outputs = new ByteOutputStream();
        // hashOutputs covers the outputs without their count.
        writeOutputs(outputs, false);
        UnspentOutput input = inputs.get(index);
        ByteOutputStream out = new ByteOutputStream();
        writeInt(out, 1);
        writeBytes(out, BitcoinCodec.doubleSha256(prevouts.toByteArray()));
        writeBytes(out, BitcoinCodec.doubleSha256(sequences.toByteArray()));
        writeOutpoint(out, input);
        writeVarInt(out, input.script.program.length);
        writeBytes(out, input.script.program);
        // The spent amount, eight bytes little-endian; a wrong value gives a signature the network
        // rejects.
        out.writeLong(input.value);
        writeInt(out, 0xffffffff);
        writeBytes(out, BitcoinCodec.doubleSha256(outputs.toByteArray()));
        // Lock time 0, as in writeTo.
        writeInt(out, 0);
        writeInt(out, hashType);
        return BitcoinCodec.doubleSha256(out.toByteArray());
    }

    /**
     * The signed transaction in its wire form.
     */
    public byte[] getRaw() {
        ByteOutputStream out = new ByteOutputStream();
        writeTo(out, scriptSigs);
        return out.toByteArray();
    }

    private void writeTo(ByteOutputStream out, byte[][] sigs) {
        writeInt(out, 1);
        writeVarInt(out, inputs.size());
        for (int i = 0; i < inputs.size(); i++) {
            writeOutpoint(out, inputs.get(i));
            writeVarInt(out, sigs[i].length);
            writeBytes(out, sigs[i]);
            // Sequence 0xffffffff on every input.
            writeInt(out, 0xffffffff);
        }
        writeOutputs(out, true);
        writeInt(out, 0);
    }

    private void writeOutputs(ByteOutputStream out, boolean withCount) {
        if (withCount) {
            writeVarInt(out, values.size());
        }
        for (int i = 0; i < values.size(); i++) {
            out.writeLong(values.get(i));
            writeVarInt(out, scripts.get(i).program.length);
            writeBytes(out, scripts.get(i).program);
        }
    }

    // the transaction id is shown big-endian and written little-endian
    private static void writeOutpoint(ByteOutputStream out, UnspentOutput input) {
        // Reversed: the shown id is big-endian, the wire form little-endian.
        for (int i = input.txId.length - 1; i >= 0; i--) {
            out.write(input.txId[i]);
        }
        writeInt(out, input.outputIndex);
    }

    private static void writeInt(ByteOutputStream out, int value) {
        for (int i = 0; i < 4; i++) {
            // Little-endian; 0xffffffff, stored as -1, writes ff ff ff ff.
            out.write((value >> (8 * i)) & 0xFF);
        }
    }

    // one byte below 0xfd, else 0xfd and two bytes (no count or script here reaches 65536)
    private static void writeVarInt(ByteOutputStream out, int value) {
        if (value < 0xfd) {
            out.write(value);
        } else {
            out.write(0xfd);
            out.write(value & 0xFF);
            out.write((value >> 8) & 0xFF);
        }
    }

    private static void writeBytes(ByteOutputStream out, byte[] bytes) {
        out.write(bytes, 0, bytes.length);
    }
}
