package com.dalmetix.wallet.blockchain.bitcoin;

import java.io.ByteArrayOutputStream;

/**
 * A byte buffer that also writes little-endian longs.
 */
public class ByteOutputStream extends ByteArrayOutputStream {

    public void writeLong(long value) {
        for (int i = 0; i < 8; i++) {
            // Lowest byte first: 0x0102 writes 02 01, then six zero bytes.
            write((int) (value >> (8 * i)) & 0xFF);
        }
    }
}
