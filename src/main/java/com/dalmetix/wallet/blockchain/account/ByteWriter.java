/*
 * Growable byte buffer that appends bytes, booleans, shorts, ints, longs, arrays and strings at
 * its end and hands back the written part as a new array. size is both the count of written bytes
 * and the next write position: each write first calls ensureCapacity, then stores at size and
 * advances it. Ints and longs come in little-endian and big-endian forms, while writeShort writes
 * little-endian only. Nothing here is synchronized, so one instance serves one writer.
 */
package com.dalmetix.wallet.blockchain.account;

import java.io.UnsupportedEncodingException;

public final class ByteWriter {

    //字节缓冲区
    private byte[] buffer;

    //已写入的字节数
    private int size;

    /**
     * 创建一个给定初始大小的缓冲区
     *
     * @param minSize 初始缓冲区大小
     */
    public ByteWriter(int minSize) {
        buffer = new byte[minSize];
        size = 0;
    }

    /**
     * The whole given array counts as written, so writes append after its last byte. Because no
     * space is left, the first nonempty write grows into a new array, and later writes never touch
     * the caller's array.
     */
    public ByteWriter(byte[] buffer) {
        this.buffer = buffer;
        this.size = buffer.length;
    }

    /**
     * 确保有足够的buffer大小
     * 空间不足时分配2倍大小再加所需字节数的新数组
     *
     * @param gapSize 需要插入的字节大小
     */
    private final void ensureCapacity(int gapSize) {
        // Example: with length 8, size 7 and gapSize 4, the new array has 8 * 2 + 4 = 20 bytes and
        // the 7 written bytes are copied over. Adding gapSize lets even a zero-length buffer grow
        // far enough for the write.
        if (buffer.length - size < gapSize) {
            byte[] old = buffer;
            buffer = new byte[old.length * 2 + gapSize];
            System.arraycopy(old, 0, buffer, 0, size);
        }
    }


   //----------------------------------------------------------------
    /**
     * 写入一个字节
     *
     * @param data 需要增加的byte字节
     */
    public void writeByte(byte data) {
        ensureCapacity(1);
        buffer[size++] = data;
    }

    //----------------------------------------------------------------
    /**
     * 写入一个布尔值（1 或 0）
     *
     * @param data 需要增加的布尔值
     */
    public void writeBoolean(boolean data) {
        writeByte(data ? (byte)1 : 0);
    }


    //----------------------------------------------------------------
    /**
     * 以小端序写入short
     *
     * @param data 需要增加的short
     */
    public void writeShort(short data) {
        ensureCapacity(2);
        // Low byte first: 0x1234 is written as 0x34 then 0x12.
        buffer[size++] = (byte) ((data >> 0) & 0xFF);
        buffer[size++] = (byte) ((data >> 8) & 0xFF);
    }

    /**
     * 以小端序写入int
     *
     * @param data 需要增加的int
     */
    public void writeIntLe(int data) {
        ensureCapacity(4);
        buffer[size++] = (byte) ((data >> 0) & 0xFF);
        buffer[size++] = (byte) ((data >> 8) & 0xFF);
        buffer[size++] = (byte) ((data >> 16) & 0xFF);
        buffer[size++] = (byte) ((data >> 24) & 0xFF);
    }

    public void writeIntBe(int data) {
        ensureCapacity(4);
        // High byte first: 0x01020304 is written as 01 02 03 04, the reverse of writeIntLe.
        buffer[size++] = (byte) ((data >> 24) & 0xFF);
        buffer[size++] = (byte) ((data >> 16) & 0xFF);
        buffer[size++] = (byte) ((data >> 8) & 0xFF);
        buffer[size++] = (byte) ((data >> 0) & 0xFF);
    }

    /**
     * 以小端序写入long
     *
     * @param data 需要增加的long
     */
    public void writeLongLe(long data) {
        ensureCapacity(8);
        buffer[size++] = (byte) ((data >> 0) & 0xFF);
        buffer[size++] = (byte) ((data >> 8) & 0xFF);
        buffer[size++] = (byte) ((data >> 16) & 0xFF);
        buffer[size++] = (byte) ((data >> 24) & 0xFF);
        buffer[size++] = (byte) ((data >> 32) & 0xFF);
        buffer[size++] = (byte) ((data >> 40) & 0xFF);
        buffer[size++] = (byte) ((data >> 48) & 0xFF);
        buffer[size++] = (byte) ((data >> 56) & 0xFF);
    }

    public void writeLongBe(long data) {
        ensureCapacity(8);
        buffer[size++] = (byte) ((data >> 56) & 0xFF);
        buffer[size++] = (byte) ((data >> 48) & 0xFF);
        buffer[size++] = (byte) ((data >> 40) & 0xFF);
        buffer[size++] = (byte) ((data >> 32) & 0xFF);
        buffer[size++] = (byte) ((data >> 24) & 0xFF);
        buffer[size++] = (byte) ((data >> 16) & 0xFF);
        buffer[size++] = (byte) ((data >> 8) & 0xFF);
        buffer[size++] = (byte) ((data >> 0) & 0xFF);
    }

    /**
     * 写入byte[]字节
     *
     * @param data 需要增加的byte[]字节
     */
    public void writeBytes(byte[] data) {
        ensureCapacity(data.length);
        System.arraycopy(data, 0, buffer, size, data.length);
        size += data.length;
    }

    /**
     * 写入byte[]中从start开始的len个字节
     *
     * @param data 需要增加的byte[]字节
     */
    public void writeBytesRange(byte[] data, int start, int len) {
        ensureCapacity(len);
        System.arraycopy(data, start, buffer, size, len);
        size += len;
    }

    public void writeStringWithLength(String data) {
        // getBytes() with no argument uses the platform default charset, unlike writeUtf8String.
        // The int prefix counts bytes, not characters, and is written little-endian.
        byte[] bytes = data.getBytes();
        writeIntLe(bytes.length);
        writeBytes(bytes);
    }

    public void writeUtf8String(String payload) {
        try {
            // No length prefix is written, so a reader has to know where the string ends.
            writeBytes(payload.getBytes("UTF-8"));
        }catch (UnsupportedEncodingException ex) {
            // The JVM always supports UTF-8, so this wrap only satisfies the checked exception.
            throw  new RuntimeException(ex);
        }

    }

    /**
     * 获取byte[]字节
     *
     * @return 已写入的字节
     */
    public byte[] toByteArray() {
        // Returns a copy trimmed to size, so spare capacity is dropped and later writes do not
        // change the returned array.
        byte[] result = new byte[size];
        System.arraycopy(buffer, 0, result, 0, size);
        return result;
    }

    /**
     * 获取大小
     *
     * @return 已写入的字节数
     */
    public int getSize() {
        return size;
    }

}
