package com.dalmetix.wallet.blockchain.bitcoin;

/**
 * An output script.
 */
public class Script {

    public final byte[] program;

    public Script(byte[] program) {
        this.program = program;
    }

    /**
     * Pay to public key hash: OP_DUP OP_HASH160 <hash> OP_EQUALVERIFY OP_CHECKSIG.
     */
    public static Script forAddress(byte[] hash160) {
        // 0x76 OP_DUP, 0xa9 OP_HASH160, 0x14 pushes 20 bytes, 0x88 OP_EQUALVERIFY, 0xac
        // OP_CHECKSIG; hash160 needs at least 20 bytes.
        byte[] program = new byte[25];
        program[0] = 0x76;
        program[1] = (byte) 0xa9;
        program[2] = 0x14;
        System.arraycopy(hash160, 0, program, 3, 20);
        program[23] = (byte) 0x88;
        program[24] = (byte) 0xac;
        return new Script(program);
    }

    /**
     * The script paying a Base58Check address: pay to script hash for versions 0x05 and 0x32,
     * else pay to public key hash.
     */
    static Script forDestination(String address) {
        byte[] decoded = BitcoinCodec.decodeAddress(address);
        byte[] hash = new byte[20];
        // Byte 0 of the decoded address is the version; bytes 1 to 20 are the hash.
        System.arraycopy(decoded, 1, hash, 0, 20);
        if (decoded[0] != 0x05 && decoded[0] != 0x32) {
            return forAddress(hash);
        }
        // OP_HASH160, push 20, the hash, then 0x87 OP_EQUAL: 23 bytes.
        byte[] program = new byte[23];
        program[0] = (byte) 0xa9;
        program[1] = 0x14;
        System.arraycopy(hash, 0, program, 2, 20);
        program[22] = (byte) 0x87;
        return new Script(program);
    }
}
