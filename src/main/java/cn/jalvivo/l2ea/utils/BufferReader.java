/*
 * Reads values one after another from a byte array. A ByteBuffer wraps the array, and each read
 * moves its shared position forward, so values must be read in the order they were written.
 */
package cn.jalvivo.l2ea.utils;

import java.nio.ByteBuffer;

public class BufferReader {
    ByteBuffer buffer;
    ByteBuffer longBuffer = ByteBuffer.allocate(Long.SIZE/8);
    public BufferReader(byte[] buffer) {
        this.buffer = ByteBuffer.wrap(buffer);
    }
    public String readString(int len) {
        byte[] dest = new byte[len];
        this.buffer.get(dest, 0, len);
        // The bytes are decoded with the platform default charset. If fewer than len bytes remain,
        // get throws BufferUnderflowException.
        return new String(dest);
    }
    public byte readByte() {
        return this.buffer.get();
    }
    // Multi-byte values are read as little-endian
    public short readShort() {
        byte[] b = new byte[Short.SIZE / 8];
        this.buffer.get(b);
        return  (short)(b[0] & 0xFF | (b[1] & 0xFF) << 8);
    }
    public int readInt() {
        byte[] b = new byte[Integer.SIZE / 8];
        this.buffer.get(b);
        return b[0] & 0xFF | (b[1] & 0xFF) << 8 | (b[2] & 0xFF) << 16 | (b[3] & 0xFF) << 24;
    }
    public long readLong() {
        byte[] b = new byte[Long.SIZE / 8];
        this.buffer.get(b);
        long ret = 0;
        // Walks from the last byte to the first, shifting earlier results up, so bytes 01 00 00 00
        // 00 00 00 00 give 1.
        for (int i = 7; i >= 0; i--) {
            ret = (ret << 8) | (b[i] & 0xFFL);
        }
        return ret;
    }
    public float readFloat() {
        byte[] b = new byte[Float.SIZE/8];
        this.buffer.get(b);
        int accum = 0;
        accum |= (b[0] & 0xff) << 0;
        accum |= (b[1] & 0xff) << 8;
        accum |= (b[2] & 0xff) << 16;
        accum |= (b[3] & 0xff) << 24;
        // Builds the IEEE 754 bit pattern and then reinterprets it, so bytes 00 00 80 3F give
        // 1.0f.
        return Float.intBitsToFloat(accum);
    }
}
