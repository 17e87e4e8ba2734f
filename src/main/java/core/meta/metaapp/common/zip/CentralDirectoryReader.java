/*
 * Finds a zip's central directory by scanning the file's tail backwards for the end record's
 * signature, then walks the directory's 46-byte entry headers to collect each entry's name and
 * local header offset. Every read goes through read, whose null for a missing file, a bad range or
 * an I/O error each public method passes on. Sorting the entries by offset lets each span run up
 * to the next one.
 */
package core.meta.metaapp.common.zip;

import core.meta.metaapp.common.utils.ByteRange;
import core.meta.metaapp.common.utils.ByteUtils;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Finds a zip's central directory from its end record and lists the entries it names.
 */
public class CentralDirectoryReader {
    private static final long END_SIGNATURE = 0x06054b50L;
    private static final long ENTRY_SIGNATURE = 0x02014b50L;
    /**
     * The end record's fixed part is 22 bytes and its comment can be at most 65535, so the record
     * must start within END_SIZE + MAX_COMMENT bytes of the end.
     */
    private static final int END_SIZE = 22;
    private static final int MAX_COMMENT = 0xFFFF;

    public static ByteRange findCentralDirectory(File file) {
        long length = file.length();
        // Example: a 100-byte file gives max(0, 100 - 22 - 65535) = 0, so the whole file is
        // searched; a 1 MB file searches only its last 65557 bytes.
        return findCentralDirectory(file, new ByteRange(Math.max(0, length - END_SIZE - MAX_COMMENT), length));
    }

    /**
     * Looks for the end record only inside tail, the last record found there winning.
     */
    public static ByteRange findCentralDirectory(File file, ByteRange tail) {
        byte[] bytes = read(file, tail);
        if (bytes == null) {
            return null;
        }
        // Starts at the last offset where a whole 22-byte record fits and moves toward the front;
        // a tail shorter than 22 bytes skips the loop and yields null.
        for (int i = bytes.length - END_SIZE; i >= 0; i--) {
            if (ByteUtils.readInt32(bytes, i) == END_SIGNATURE) {
                long size = ByteUtils.readInt32(bytes, i + 12);
                long offset = ByteUtils.readInt32(bytes, i + 16);
                // A candidate is kept only if the directory it names ends at or before the
                // record's own absolute position; otherwise the scan goes on toward the front.
                if (offset + size <= tail.getStart() + i) {
                    return new ByteRange(offset, offset + size);
                }
            }
        }
        return null;
    }

    /**
     * Each entry spans from its local header to the next entry's, the last one to the central
     * directory.
     */
    public static List<ZipLocalEntry> readEntries(File file, ByteRange cd) {
        byte[] bytes = read(file, cd);
        if (bytes == null) {
            return null;
        }
        List<long[]> offsets = new ArrayList<>();
        List<String> names = new ArrayList<>();
        int i = 0;
        // Stops at the first bytes without the entry signature or when fewer than 46 bytes remain,
        // keeping the entries read so far.
        while (i + 46 <= bytes.length && ByteUtils.readInt32(bytes, i) == ENTRY_SIGNATURE) {
            int nameLength = ByteUtils.readInt16(bytes, i + 28);
            int extraLength = ByteUtils.readInt16(bytes, i + 30);
            int commentLength = ByteUtils.readInt16(bytes, i + 32);
            // The entry's index in names rides along with its offset so the name can be found
            // again after sorting.
            offsets.add(new long[]{ByteUtils.readInt32(bytes, i + 42), names.size()});
            // The name length is clamped to the bytes left, so a name running past the end is cut
            // short instead of throwing.
            names.add(new String(bytes, i + 46, Math.min(nameLength, bytes.length - i - 46), StandardCharsets.UTF_8));
            i += 46 + nameLength + extraLength + commentLength;
        }
        // Example: offsets 600, 0 and 7000 with the directory at 7600 give spans 0-600, 600-7000
        // and 7000-7600; two equal offsets give an empty span.
        Collections.sort(offsets, (a, b) -> Long.compare(a[0], b[0]));
        List<ZipLocalEntry> entries = new ArrayList<>();
        for (int k = 0; k < offsets.size(); k++) {
            long end = k + 1 < offsets.size() ? offsets.get(k + 1)[0] : cd.getStart();
            entries.add(new ZipLocalEntry(names.get((int) offsets.get(k)[1]), offsets.get(k)[0], end));
        }
        return entries;
    }

    private static byte[] read(File file, ByteRange range) {
        if (!file.isFile() || !range.isValid() || range.getEnd() > file.length()) {
            return null;
        }
        try (RandomAccessFile raf = new RandomAccessFile(file, "r")) {
            byte[] bytes = new byte[(int) range.getLength()];
            raf.seek(range.getStart());
            raf.readFully(bytes);
            return bytes;
        } catch (IOException e) {
            return null;
        }
    }
}
