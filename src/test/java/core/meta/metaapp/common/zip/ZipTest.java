package core.meta.metaapp.common.zip;

import android.content.Context;

import com.tencent.ados.Fixtures;

import core.meta.metaapp.common.utils.ByteRange;
import core.meta.metaapp.common.utils.ByteUtils;
import core.meta.metaapp.common.utils.DigestUtils;
import core.meta.metaapp.streaming.StreamingAnalyzeManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ZipTest {
    private Context context;

    @Before
    public void setUp() throws Exception {
        context = Fixtures.startup();
    }

    /** {offset, size} of the central directory of a zip with no archive comment. */
    private static int[] centralDirectory(byte[] zip) {
        ByteBuffer end = ByteBuffer.wrap(zip).order(ByteOrder.LITTLE_ENDIAN);
        return new int[]{end.getInt(zip.length - 22 + 16), end.getInt(zip.length - 22 + 12)};
    }

    private static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }

    @Test
    public void fetchesOnlyTheChosenEntriesOfARemoteZip() throws Exception {
        String url = Fixtures.server().apkUrl(Fixtures.STREAMED);
        byte[] apk = Files.readAllBytes(new File(Fixtures.apkDir, Fixtures.STREAMED + ".apk").toPath());
        int[] cd = centralDirectory(apk);
        File temp = new File(context.getCacheDir(), "remote/streamed.apk");

        ByteRange range = ZipDownloader.probeRange(url, temp);
        assertEquals(cd[0], range.getStart());
        assertEquals(cd[0] + cd[1], range.getEnd());

        List<ZipLocalEntry> entries = ZipDownloader.fetchEntries(url, temp);
        assertEquals(3, entries.size());
        assertTrue(ZipDownloader.downloadEntries(url, entries, temp, entry -> entry.getName().equals("AndroidManifest.xml")));

        byte[] local = Files.readAllBytes(temp.toPath());
        assertEquals(apk.length, local.length);
        ZipLocalEntry manifest = entries.get(0);
        ZipLocalEntry dex = entries.get(1);
        assertArrayEquals(Arrays.copyOfRange(apk, 0, (int) manifest.getEnd()), Arrays.copyOfRange(local, 0, (int) manifest.getEnd()));
        // Only the last 4 KiB were probed; the rest of the unchosen entry was never fetched.
        int probed = apk.length - 4096;
        assertArrayEquals(new byte[probed - (int) dex.getStart()], Arrays.copyOfRange(local, (int) dex.getStart(), probed));
        assertArrayEquals(Arrays.copyOfRange(apk, cd[0], cd[0] + cd[1]), Arrays.copyOfRange(local, cd[0], cd[0] + cd[1]));
    }

    @Test
    public void writesNothingFromAnAnswerThatIsNotTheRange() throws Exception {
        File temp = Fixtures.writeApk(new File(context.getCacheDir(), "refused.apk"), 14, 6000);
        byte[] before = Files.readAllBytes(temp.toPath());
        ByteRange cd = CentralDirectoryReader.findCentralDirectory(temp);
        List<ZipLocalEntry> entries = CentralDirectoryReader.readEntries(temp, cd);
        String gone = Fixtures.server().apkUrl("com.example.gone");

        assertNull(ZipDownloader.fetchEntries(gone, temp, cd));
        assertFalse(ZipDownloader.downloadEntries(gone, entries, temp, entry -> true));
        assertArrayEquals(before, Files.readAllBytes(temp.toPath()));
    }

    @Test
    public void hashesTheCentralDirectory() throws Throwable {
        File file = Fixtures.writeApk(new File(context.getCacheDir(), "hash.apk"), 12, 6000);
        byte[] apk = Files.readAllBytes(file.toPath());
        int[] cd = centralDirectory(apk);
        String expected = hex(MessageDigest.getInstance("SHA-1").digest(Arrays.copyOfRange(apk, cd[0], cd[0] + cd[1])));

        assertEquals(expected, ApkParser.getApkHash(file));
        assertEquals(expected, StreamingAnalyzeManager.getApkHash(file));
        assertTrue(Fixtures.install("com.example.hash", file.getPath()).is(0));
        assertEquals(expected, ApkParser.getApkHash("com.example.hash"));

        File text = new File(context.getCacheDir(), "text.apk");
        Files.write(text.toPath(), new byte[6000]);
        assertNull(ApkParser.getApkHash(text));
        assertNull(StreamingAnalyzeManager.getApkHash(text));
        assertNull(ApkParser.getApkHash(new File(context.getCacheDir(), "missing.apk")));
        assertNull(StreamingAnalyzeManager.getApkHash(new File(context.getCacheDir(), "missing.apk")));
    }

    @Test
    public void readsEntrySpansPastAnArchiveComment() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.setComment("PK\u0005\u0006 looks like an end record");
            for (String name : new String[]{"a.txt", "dir/b.bin"}) {
                zip.putNextEntry(new ZipEntry(name));
                zip.write(name.getBytes());
                zip.closeEntry();
            }
        }
        File file = new File(context.getCacheDir(), "comment.zip");
        Files.write(file.toPath(), bytes.toByteArray());

        ByteRange cd = CentralDirectoryReader.findCentralDirectory(file);
        List<ZipLocalEntry> entries = CentralDirectoryReader.readEntries(file, cd);

        assertEquals(2, entries.size());
        assertEquals("a.txt", entries.get(0).getName());
        assertEquals(0, entries.get(0).getStart());
        assertEquals(entries.get(1).getStart(), entries.get(0).getEnd());
        assertEquals("dir/b.bin", entries.get(1).getName());
        assertEquals(cd.getStart(), entries.get(1).getEnd());
        assertNull(CentralDirectoryReader.findCentralDirectory(file, new ByteRange(0, cd.getEnd())));
    }

    @Test
    public void readsBackEveryUnsigned32BitValue() {
        byte[] bytes = new byte[4];
        assertTrue(ByteUtils.writeInt32(4294967295L, bytes, 0));
        assertEquals(4294967295L, ByteUtils.readInt32(bytes, 0));
        assertTrue(ByteUtils.writeInt32(0x80000001L, bytes, 0));
        assertEquals(0x80000001L, ByteUtils.readInt32(bytes, 0));
    }
}
