/*
 * Reads and writes unsigned little-endian 16- and 32-bit values in byte arrays. When the value or
 * the space left after offset doesn't fit, the methods return 0 or false instead of throwing.
 */
package core.meta.metaapp.common.utils;

public class ByteUtils {
    /**
     * Returns 0 when fewer than 4 bytes remain after offset, so 0 cannot be told apart from a short
     * buffer.
     */
    public static long readInt32(byte[] bytes, int offset) {
        if (bytes.length - offset < 4) {
            return 0L;
        }
        // Only the top byte is masked as a long, so bit 31 doesn't sign-extend: bytes 01 00 00 80
        // give 2147483649, not a negative number.
        return (bytes[offset] & 255) | ((bytes[offset + 1] & 255) << 8) | ((bytes[offset + 2] & 255) << 16) | ((bytes[offset + 3] & 255L) << 24);
    }

    public static boolean writeInt16(int value, byte[] bytes, int offset) {
        // The mask rejects negatives and anything above 65535; for example, 70000 & 65535 is 4464,
        // which differs from 70000.
        if ((65535 & value) != value || bytes.length - offset < 2) {
            return false;
        }
        bytes[offset] = (byte) (value & 255);
        bytes[offset + 1] = (byte) ((value >> 8) & 255);
        return true;
    }

    public static int readInt16(byte[] bytes, int offset) {
        if (bytes.length - offset < 2) {
            return 0;
        }
        return (bytes[offset] & 255) | ((bytes[offset + 1] & 255) << 8);
    }

    public static boolean writeInt32(long value, byte[] bytes, int offset) {
        if ((4294967295L & value) != value || bytes.length - offset < 4) {
            return false;
        }
        bytes[offset] = (byte) (value & 255);
        bytes[offset + 1] = (byte) ((value >> 8) & 255);
        bytes[offset + 2] = (byte) ((value >> 16) & 255);
        bytes[offset + 3] = (byte) ((value >> 24) & 255);
        return true;
    }
}
