/*
 * Tests the streaming analysis and upload path: uploads through the upload host with one token
 * retry, read-sequence collection that saves after thirty seconds, merging of reads into the APK
 * entries they fall in, and the batch upload of requirement and sequence data with timing stats.
 * Tests install fixture APKs with the helper below. Results are checked in the per-app directories
 * from AppPaths and in the upload directory, which the stub server fills.
 */
package core.meta.metaapp.streaming;

import android.content.Context;

import com.tencent.ados.FileStore;
import com.tencent.ados.Fixtures;

import core.meta.metaapp.common.utils.DigestUtils;
import core.meta.metaapp.common.utils.StreamingUploader;
import core.meta.metaapp.common.zip.ApkParser;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import meta.core.os.AppPaths;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class StreamingAnalyzeTest {
    /**
     * Set before every test; its cache directory holds the fixture APKs and payload files.
     */
    private Context context;

    @Before
    public void setUp() throws Exception {
        context = Fixtures.startup();
    }

    /**
     * An install counts as successful when the result code is 0.
     */
    private static void install(String packageName, File apk) throws Throwable {
        assertTrue(Fixtures.install(packageName, apk.getPath()).is(0));
    }

    /**
     * Collects the files found under a prefix of the upload directory; the path checks below show
     * that nested files are included.
     */
    private static List<File> uploaded(String prefix) {
        List<File> files = new ArrayList<>();
        File[] found = com.tencent.ados.FileMover.listFiles(new File(Fixtures.uploadDir, prefix));
        for (File file : found) {
            files.add(file);
        }
        return files;
    }

    @Test
    public void uploadsAFileThroughTheUploadHost() throws Exception {
        // Starts the stub server so the upload host answers.
        Fixtures.server();
        File file = new File(context.getCacheDir(), "payload");
        Files.write(file.toPath(), "payload".getBytes());
        List<Boolean> heard = new ArrayList<>();

        // The callback must fire exactly once, and the bytes must land at the given key under the
        // upload directory.
        StreamingUploader.upload(file, "test/payload", heard::add);

        assertEquals(1, heard.size());
        assertTrue(heard.get(0));
        assertArrayEquals("payload".getBytes(), Files.readAllBytes(new File(Fixtures.uploadDir, "test/payload").toPath()));
    }

    @Test
    public void fetchesTheTokenAgainOnceWhenItIsRefused() throws Exception {
        Fixtures.server();
        File file = new File(context.getCacheDir(), "payload");
        Files.write(file.toPath(), "again".getBytes());
        // A forged token is planted: an access key, a fake signature and a base64url policy whose
        // deadline is an hour ahead, so it is not treated as expired. The server refuses it, the
        // uploader fetches a fresh token, and the callback still fires once with true.
        Field token = StreamingUploader.class.getDeclaredField("token");
        token.setAccessible(true);
        // The deadline is in seconds: current milliseconds divided by 1000, plus 3600.
        String policy = "{\"scope\":\"streaming\",\"deadline\":" + (System.currentTimeMillis() / 1000 + 3600) + "}";
        token.set(null, "stub-access-key:forged:" + Base64.getUrlEncoder().encodeToString(policy.getBytes()));
        List<Boolean> heard = new ArrayList<>();

        StreamingUploader.upload(file, "test/again", heard::add);

        assertEquals(1, heard.size());
        assertTrue(heard.get(0));
        assertTrue(new File(Fixtures.uploadDir, "test/again").exists());
    }

    /**
     * The timeout leaves room for the thirty-second wait before the save.
     */
    @Test(timeout = 60_000)
    public void collectsTheEntriesAndSavesAfterThirtySeconds() throws Throwable {
        File apk = Fixtures.writeApk(new File(context.getCacheDir(), "collect.apk"), 8, 6000);
        install("com.example.collect", apk);

        StreamingAnalyzeManager.startTickStreamingInfoCollect(apk.getPath(), "com.example.collect");

        File sequenceDir = new File(AppPaths.getAppDir("com.example.collect"), "sequence_info_v1");
        // Polls for up to 40 seconds until exactly one file exists in sequence_info_v1.
        assertTrue(Fixtures.await(40, () -> com.tencent.ados.FileMover.listFiles(sequenceDir).length == 1));
        File saved = com.tencent.ados.FileMover.listFiles(sequenceDir)[0];
        assertEquals("com.example.collect", saved.getName());
        ZipReadInfo info = FileStore.readObject(saved, new ZipReadInfo(null));
        // The saved file is named after the package and holds three segments. An elapsed time of
        // at least 30000 ms shows the save waits thirty seconds.
        assertEquals(3, info.segments.size());
        assertTrue(info.elapsed >= 30_000);
        // The first segment keeps Integer.MAX_VALUE as its sequence; collection alone writes no
        // requirement_info_v1.
        assertEquals(Integer.MAX_VALUE, info.segments.get(0).sequence);
        assertFalse(new File(AppPaths.getAppDir("com.example.collect"), "requirement_info_v1").exists());
    }

    @Test
    public void mergesReadsIntoTheEntriesTheyFallIn() throws Exception {
        ZipReadInfo info = new ZipReadInfo(new File(context.getCacheDir(), "seq"));
        // Segments are added out of order; after sorting, index 0 is 100-200 and index 1 is
        // 200-300.
        for (int start : new int[]{200, 100}) {
            ZipReadInfo.ZipSegment segment = new ZipReadInfo.ZipSegment();
            segment.start = start;
            segment.end = start + 100;
            info.segments.add(segment);
        }
        info.sortAllWithFileSequence();
        // The arguments are start, end, sequence and ui flag. The read at 250 falls in 200-300,
        // the reads at 150 and 120 fall in 100-200, and 400-410 lies in no segment.
        info.addInf(250, 260, 7, false);
        info.addInf(150, 160, 9, true);
        info.addInf(120, 130, 3, false);
        info.addInf(400, 410, 1, true);
        info.collectInfo();

        // Segment 100-200 gets sequences 9 and 3 and keeps the smaller, 3. Its ui flag is true
        // because one of its reads had ui set.
        assertEquals(3, info.segments.get(0).sequence);
        assertTrue(info.segments.get(0).ui);
        assertEquals(7, info.segments.get(1).sequence);
        assertFalse(info.segments.get(1).ui);
        // collectInfo also writes the merged result to info.file.
        ZipReadInfo saved = FileStore.readObject(info.file, new ZipReadInfo(null));
        assertEquals(3, saved.segments.get(0).sequence);
    }

    @Test
    public void uploadsMergedAnalysisOfLargeAppsAndTheApkUrl() throws Throwable {
        // A 25 MiB APK stands for the large app; the small one is 6000 bytes.
        File apk = Fixtures.writeApk(new File(context.getCacheDir(), "big.apk"), 9, 25 * 1024 * 1024);
        install("com.example.big", apk);
        install("com.example.small", Fixtures.writeApk(new File(context.getCacheDir(), "small.apk"), 10, 6000));
        install("air.example.big", apk);
        // The air package gets the native library the type detector looks for. Its requirement
        // data must be dropped, not uploaded.
        assertTrue(new File(AppPaths.getAppDir("air.example.big"), "lib").mkdirs());
        assertTrue(new File(AppPaths.getAppDir("air.example.big"), "lib/liblibCore.so").createNewFile());
        // The hash is part of both upload paths checked below.
        String hash = ApkParser.getApkHash("com.example.big");
        File root = AppPaths.getAppDir("com.example.big");
        // Requirement files for these two packages must be deleted without being uploaded.
        for (String packageName : new String[]{"com.example.small", "air.example.big"}) {
            RequiredSegmentsInfo required = new RequiredSegmentsInfo(new File(AppPaths.getAppDir(packageName), "requirement_info_v1/0/" + packageName));
            required.addInf(16, 32, 5);
            required.collectInfo();
        }
        // Two runs of the large app record the same range with positions 25 and 70, and sequences
        // 5 with ui and 2 without, each over one segment 0-100.
        for (int run = 0; run < 2; run++) {
            RequiredSegmentsInfo required = new RequiredSegmentsInfo(new File(root, "requirement_info_v1/" + run + "/com.example.big"));
            required.addInf(16, 32, run == 0 ? 25 : 70);
            required.collectInfo();
            ZipReadInfo sequence = new ZipReadInfo(new File(root, "sequence_info_v1/" + run + "/com.example.big"));
            ZipReadInfo.ZipSegment segment = new ZipReadInfo.ZipSegment();
            segment.start = 0;
            segment.end = 100;
            sequence.segments.add(segment);
            sequence.addInf(10, 20, run == 0 ? 5 : 2, run == 0);
            sequence.collectInfo();
            // elapsed is set after collectInfo, so the file is written again to store it.
            sequence.elapsed = 31_000;
            FileStore.writeObject(sequence.file, sequence);
        }
        // Clearing the log leaves only this upload's stats lines.
        ShadowLog.clear();

        StreamingAnalyzeManager.startUpload();

        // Waits until the merged sequence is uploaded and the other packages' requirement
        // directories are gone.
        assertTrue(Fixtures.await(20, () -> uploaded("sequence_info_v1").size() == 1
                && !new File(AppPaths.getAppDir("com.example.small"), "requirement_info_v1").exists()
                && !new File(AppPaths.getAppDir("air.example.big"), "requirement_info_v1").exists()));
        List<File> requirement = uploaded("requirement_info_v1");
        assertEquals(1, requirement.size());
        // The path is requirement_info_v1/package/APK hash/SHA-1 of the uploaded file.
        assertEquals("requirement_info_v1/com.example.big/" + hash + "/" + DigestUtils.SHA1.digest(requirement.get(0)),
                Fixtures.uploadDir.toPath().relativize(requirement.get(0).toPath()).toString());
        RequiredSegmentsInfo mergedRequired = FileStore.readObject(requirement.get(0), new RequiredSegmentsInfo(null));
        assertEquals(1, mergedRequired.segments.size());
        // Merging 25 and 70 for the same range keeps one segment at the smaller position, 25.
        assertEquals(25, mergedRequired.segments.get(0).position);
        ZipReadInfo mergedSequence = FileStore.readObject(uploaded("sequence_info_v1").get(0), new ZipReadInfo(null));
        // Merging sequences 5 and 2 keeps 2; ui comes from run 0, and the segment is marked
        // matched.
        assertEquals(2, mergedSequence.segments.get(0).sequence);
        assertTrue(mergedSequence.segments.get(0).ui);
        assertTrue(mergedSequence.segments.get(0).matched);
        assertFalse(new File(root, "requirement_info_v1").exists());
        assertTrue(uploaded("requirement_info_v1/com.example.small").isEmpty());
        assertTrue(uploaded("requirement_info_v1/air.example.big").isEmpty());
        List<ShadowLog.LogItem> stats = ShadowLog.getLogsForTag("KibanaHelper");
        // Exactly two stats lines are logged: the first counts one in below_30_sec and none over
        // 60 seconds, the second counts one over 60 seconds.
        assertEquals(2, stats.size());
        assertTrue(stats.get(0).msg, stats.get(0).msg.contains("below_10_sec=0, below_20_sec=0, below_30_sec=1"));
        assertTrue(stats.get(0).msg, stats.get(0).msg.contains("over_60_sec=0"));
        assertTrue(stats.get(1).msg, stats.get(1).msg.contains("below_60_sec=0") && stats.get(1).msg.contains("over_60_sec=1"));

        // The URL is stored as the file content at apk_url_inf/package/APK hash.
        StreamingAnalyzeManager.uploadApkUrl("com.example.big", "http://cdn.example/big.apk");
        assertTrue(Fixtures.await(20, () -> new File(Fixtures.uploadDir, "apk_url_inf/com.example.big/" + hash).exists()));
        assertEquals("http://cdn.example/big.apk",
                new String(Files.readAllBytes(new File(Fixtures.uploadDir, "apk_url_inf/com.example.big/" + hash).toPath())));
    }
}
