package core.meta.metaapp.common.utils;

/**
 * Little-endian integer helpers working at a byte offset.
 */
public class ByteUtils {
    /**
     * Returns 0 when fewer than 4 bytes remain after i, so 0 cannot be told apart from a short
     * buffer.
     */
    public static long readInt32(byte[] bArr, int i) {
        if (bArr.length - i < 4) {
            return 0L;
        }
        return (bArr[i] & 255) | ((bArr[i + 1] & 255) << 8) | ((bArr[i + 2] & 255) << 16) | ((bArr[i + 3] & 255L) << 24);
    }

    /**
     * Rejects values outside 0..65535 or a short buffer and returns false. For example 0x1234 is
     * written as 0x34 then 0x12.
     */
    public static boolean writeInt16(int i, byte[] bArr, int i2) {
        if ((65535 & i) != i || bArr.length - i2 < 2) {
            return false;
        }
        bArr[i2] = (byte) (i & 255);
        bArr[i2 + 1] = (byte) ((i >> 8) & 255);
        return true;
    }

    public static int readInt16(byte[] bArr, int i) {
        if (bArr.length - i < 2) {
            return 0;
        }
        return (bArr[i] & 255) | ((bArr[i + 1] & 255) << 8);
    }

    /**
     * Accepts only 0..4294967295 with 4 bytes of room, written lowest byte first.
     */
    public static boolean writeInt32(long j, byte[] bArr, int i) {
        if ((4294967295L & j) != j || bArr.length - i < 4) {
            return false;
        }
        bArr[i] = (byte) (j & 255);
        bArr[i + 1] = (byte) ((j >> 8) & 255);
        bArr[i + 2] = (byte) ((j >> 16) & 255);
        bArr[i + 3] = (byte) ((j >> 24) & 255);
        return true;
    }
}
