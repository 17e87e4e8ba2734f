/*
 * Buffer that BytesSer serializes into and out of. Writes append at size and reads consume from
 * position; the two are tracked separately, so reading a freshly built buffer starts at its first
 * byte.
 */
package core.meta.metaapp.common.serialize.item;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * A growable big-endian buffer, read from the front in the order it was written.
 */
public class ByteArray {
    private byte[] bytes;
    private int size;
    private int position = 0;

    public ByteArray() {
        this(new byte[64]);
        // The 64 bytes are spare capacity; resetting size to 0 keeps them from counting as written
        // data.
        size = 0;
    }

    public ByteArray(byte[] bytes) {
        this.bytes = bytes;
        this.size = bytes.length;
    }

    private void put(long value, int count) {
        if (size + count > bytes.length) {
            // Capacity at least doubles. Example: with capacity 64 and size 62, writing 4 bytes
            // reallocates to 128.
            bytes = Arrays.copyOf(bytes, Math.max(bytes.length * 2, size + count));
        }
        for (int i = count - 1; i >= 0; i--) {
            // Most significant byte first: writing the int 258 stores 00 00 01 02.
            bytes[size++] = (byte) (value >> (i * 8));
        }
    }

    private long take(int count) {
        // The check comes before any byte is consumed, so a short read leaves position unchanged.
        if (position + count > size) {
            throw new IndexOutOfBoundsException("read past the end at " + position);
        }
        long value = 0;
        for (int i = 0; i < count; i++) {
            // Masking with 0xFF stops negative bytes from sign-extending. readInt then narrows the
            // result, so ff ff ff ff reads back as -1.
            value = (value << 8) | (bytes[position++] & 0xFF);
        }
        return value;
    }

    public void write(int value) {
        put(value, 4);
    }

    public void write(long value) {
        put(value, 8);
    }

    public void write(boolean value) {
        put(value ? 1 : 0, 1);
    }

    /**
     * Length then UTF-8 bytes; -1 stands for null.
     */
    public void write(String value) {
        if (value == null) {
            // A null string costs four bytes, ff ff ff ff.
            write(-1);
            return;
        }
        byte[] data = value.getBytes(StandardCharsets.UTF_8);
        write(data.length);
        for (byte b : data) {
            put(b, 1);
        }
    }

    public int readInt() {
        return (int) take(4);
    }

    public long readLong() {
        return take(8);
    }

    public boolean readBool() {
        return take(1) != 0;
    }

    public String readString() {
        int length = readInt();
        if (length < 0) {
            return null;
        }
        if (position + length > size) {
            throw new IndexOutOfBoundsException("string past the end at " + position);
        }
        String value = new String(bytes, position, length, StandardCharsets.UTF_8);
        position += length;
        return value;
    }

    public byte[] toByteArray() {
        // Copies only the written part, not the spare capacity.
        return Arrays.copyOf(bytes, size);
    }
}
