package com.autonavi.aps.protocol.aps.common.proto;

import java.io.EOFException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Reads protobuf values from a byte array. A length or a value running past the end of the input,
 * or of the nested message being read, throws an UncheckedIOException.
 */
public class ProtoReader {
    private final byte[] buffer;
    private int position;
    private int limit;

    public ProtoReader(byte[] buffer) {
        this.buffer = buffer;
        this.limit = buffer.length;
    }

    /**
     * The next key, or 0 at the end of the input or of the current limit.
     */
    public int readTag() {
        return this.position >= this.limit ? 0 : readInt32();
    }

    public int readInt32() {
        return (int) readInt64();
    }

    public long readInt64() {
        long result = 0;
        for (int shift = 0; shift < 64; shift += 7) {
            require(1);
            byte b = this.buffer[this.position++];
            result |= (long) (b & 0x7F) << shift;
            if ((b & 0x80) == 0) {
                return result;
            }
        }
        throw new UncheckedIOException(new EOFException("Varint longer than 10 bytes at " + this.position));
    }

    /**
     * A zigzag-encoded varint: 0, 1, 2, 3 decode to 0, -1, 1, -2.
     */
    public int readSInt32() {
        int n = readInt32();
        return (n >>> 1) ^ -(n & 1);
    }

    public boolean readBool() {
        return readInt64() != 0;
    }

    public String readString() {
        return new String(readBytes(), StandardCharsets.UTF_8);
    }

    public byte[] readBytes() {
        int length = readInt32();
        int start = this.position;
        skip(length);
        return Arrays.copyOfRange(this.buffer, start, start + length);
    }

    /**
     * The double's 64 bits come as a varint, as the keys that precede it carry wire type 0.
     */
    public double readDouble() {
        return Double.longBitsToDouble(readInt64());
    }

    /**
     * Skips one value by the wire type in the low three bits of its key.
     */
    public void skipField(int tag) {
        switch (tag & 7) {
            case 0:
                readInt64();
                return;
            case 1:
                skip(8);
                return;
            case 2:
                skip(readInt32());
                return;
            case 5:
                skip(4);
                return;
            default:
                throw new IllegalStateException("Unsupported wire type in key " + tag);
        }
    }

    int pushLimit(int length) {
        require(length);
        int previous = this.limit;
        this.limit = this.position + length;
        return previous;
    }

    void popLimit(int previous) {
        this.position = this.limit;
        this.limit = previous;
    }

    private void skip(int length) {
        require(length);
        this.position += length;
    }

    private void require(int length) {
        if (length < 0 || length > this.limit - this.position) {
            throw new UncheckedIOException(new EOFException(
                    "Truncated message: " + length + " bytes wanted at " + this.position + ", limit " + this.limit));
        }
    }
}
