/*
 * Produces lowercase hex digests of strings, byte arrays, streams, whole files and byte ranges of
 * files, with one shared Digester per algorithm. Each call fetches a fresh MessageDigest, so the
 * static Digesters carry no state from one call to the next. Any failure, including an unknown
 * algorithm name, returns null instead of throwing.
 */
package core.meta.metaapp.common.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.security.MessageDigest;

public class DigestUtils {
    private static final String[] HEX_DIGITS = {"0", "1", "2", "3", "4", "5", "6", "7", "8", "9", "a", "b", "c", "d", "e", "f"};
    public static final Digester MD5 = new Digester("MD5");
    public static final Digester SHA = new Digester("SHA");
    public static final Digester SHA1 = new Digester("SHA1");
    public static final Digester SHA256 = new Digester("SHA-256");
    public static final Digester SHA512 = new Digester("SHA-512");

    private static String toHex(byte b) {
        // Masking after the shift removes sign extension, so byte -1 gives "ff" and 10 gives "0a";
        // every byte becomes exactly two characters.
        return HEX_DIGITS[(b >> 4) & 15] + HEX_DIGITS[b & 15];
    }

    private static String toHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(toHex(b));
        }
        return sb.toString();
    }

    public static class Digester {
        final String algorithm;

        Digester(String algorithm) {
            this.algorithm = algorithm;
        }

        public String digest(String text) {
            // getBytes uses the platform default charset, so the digest of non-ASCII text depends
            // on that charset.
            return digest(text.getBytes());
        }

        public String digest(byte[] bytes) {
            try {
                return DigestUtils.toHex(MessageDigest.getInstance(this.algorithm).digest(bytes));
            } catch (Throwable e) {
                return null;
            }
        }

        /**
         * Reads to end of stream but leaves closing the stream to the caller, as digest(File)
         * does.
         */
        public String digest(InputStream inputStream) {
            try {
                MessageDigest messageDigest = MessageDigest.getInstance(this.algorithm);
                byte[] buffer = new byte[16384];
                while (true) {
                    int read = inputStream.read(buffer);
                    if (-1 == read) {
                        return DigestUtils.toHex(messageDigest.digest());
                    }
                    messageDigest.update(buffer, 0, read);
                }
            } catch (Exception e) {
                return null;
            }
        }

        // Digests at most length bytes of the file, starting at offset.
        public String digestRange(File file, long offset, long length) {
            long total = 0;
            RandomAccessFile randomAccessFile = null;
            String hex;
            try {
                randomAccessFile = new RandomAccessFile(file, "r");
                randomAccessFile.seek(offset);
                MessageDigest messageDigest = MessageDigest.getInstance(this.algorithm);
                byte[] buffer = new byte[16384];
                while (true) {
                    int read = randomAccessFile.read(buffer);
                    // If the file ends before length bytes have been read, only the bytes that
                    // exist are digested.
                    if (-1 != read) {
                        total += read;
                        // Worked case with length 20000: the first 16384-byte read fits whole. The
                        // second read brings total to 32768, so only 16384 - 12768 = 3616 of its
                        // bytes are digested, ending exactly at 20000.
                        if (total <= length) {
                            messageDigest.update(buffer, 0, read);
                            continue;
                        }
                        messageDigest.update(buffer, 0, read - ((int) (total - length)));
                    }
                    hex = DigestUtils.toHex(messageDigest.digest());
                    break;
                }
            } catch (Throwable e) {
                MiscUtils.closeQuietly(randomAccessFile);
                return null;
            }
            MiscUtils.closeQuietly(randomAccessFile);
            return hex;
        }

        public String digest(File file) {
            FileInputStream fileInputStream = null;
            try {
                fileInputStream = new FileInputStream(file);
                return digest(fileInputStream);
            } catch (Throwable e) {
                return null;
            } finally {
                MiscUtils.closeQuietly(fileInputStream);
            }
        }

        public String digest(File file, ByteRange byteRange) {
            // end is treated as exclusive: start 10 and end 30 digest the 20 bytes at offsets 10
            // to 29.
            return digestRange(file, byteRange.start, byteRange.end - byteRange.start);
        }
    }
}
