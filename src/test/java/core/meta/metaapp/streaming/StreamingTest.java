/*
 * Tests streaming installs against the fixture server: catalogue sync and info lookup, chunk-line
 * parsing, saving and expiry of info, an install that fills only the chunks it needs, CRC
 * rejection, pre-download that waits for wifi and an idle network, forced pre-download by insert,
 * and package type and completion flags. A streamed install needs the catalogue synced first,
 * which installStreamed does.
 */
package core.meta.metaapp.streaming;

import android.content.Context;

import com.tencent.ados.AppInstaller;
import com.tencent.ados.Fixtures;
import com.tencent.ados.HttpClientConfigs;
import com.tencent.ados.NetworkGuard;
import com.tencent.ados.StreamingInstallTask;

import core.meta.metaapp.clvoc.client.MetaCore;
import core.meta.metaapp.clvoc.server.extension.AppService;
import core.meta.metaapp.common.serialize.item.AppInfo;
import core.meta.metaapp.common.serialize.item.Result;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import meta.core.os.AppPaths;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.Response;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class StreamingTest {
    /**
     * Set before every test; its cache directory holds the written APKs and info files.
     */
    private Context context;

    @Before
    public void setUp() throws Exception {
        context = Fixtures.startup();
    }

    /**
     * The bytes the stub server serves for a package, read from the fixture APK directory.
     */
    private static byte[] served(String packageName) throws Exception {
        return Files.readAllBytes(new File(Fixtures.apkDir, packageName + ".apk").toPath());
    }

    /**
     * Syncing first lets the install find streaming info for a package given no local APK path.
     */
    private static Result installStreamed() throws Throwable {
        StreamingApkManager.syncAutoGetList();
        return Fixtures.install(Fixtures.STREAMED, null);
    }

    @Test
    public void syncsTheCatalogueAndFetchesInfo() throws Exception {
        // Pulls the catalogue from the fixture server.
        StreamingApkManager.syncAutoGetList();

        assertTrue(StreamingApkManager.getList().containsAll(Arrays.asList(Fixtures.STREAMED, Fixtures.PLUGIN)));
        StreamingApkManager.StreamingInfo info = StreamingApkManager.getInfo(Fixtures.STREAMED);
        assertEquals(Fixtures.server().apkUrl(Fixtures.STREAMED), info.baseUrl);
        assertEquals(served(Fixtures.STREAMED).length, info.baseSize);
        // The first segment, type 7, is not downloaded. The second must be downloaded and ends
        // exactly at baseSize.
        assertEquals(2, info.segments.size());
        assertEquals(7, info.segments.get(0).type);
        assertFalse(info.segments.get(0).needDownload);
        assertTrue(info.segments.get(1).needDownload);
        assertEquals(info.baseSize, info.segments.get(1).pos + info.segments.get(1).size);
        assertEquals(Collections.singletonList(""), info.icons);
        // A package that is not in the catalogue has no info.
        assertNull(StreamingApkManager.getInfo("com.example.unlisted"));
        StreamingApkManager.show();
    }

    @Test
    public void parsesChunksAndSavesInfo() throws Exception {
        // The three-number group is skipped, leaving two chunks; the fourth number of the first
        // chunk gives crc -5.
        List<StreamingApkManager.StreamingChunk> chunks =
                StreamingApkManager.StreamingChunk.parseLine("[[0,10,7,-5,0,10],[1,2,3][10,4,3,9,10,4]]");
        assertEquals(2, chunks.size());
        assertEquals(-5, chunks.get(0).crc);
        assertEquals("hole.zip", chunks.get(1).fileName);
        assertEquals(2, chunks.get(1).priority);

        File file = new File(context.getCacheDir(), "info.ini");
        // The query characters '?', '&', ':' and '=' must survive saving and loading unchanged.
        String url = "http://b/base.apk?e=1&token=a:b=";
        StreamingApkManager.StreamingInfo saved = new StreamingApkManager.StreamingInfo("p", "", url, 5, 6);
        assertTrue(saved.save(file));
        StreamingApkManager.StreamingInfo loaded = new StreamingApkManager.StreamingInfo();
        assertTrue(loaded.load(file));
        assertEquals(url, loaded.baseUrl);
        // BaseUrlReader reads streaming_base.ini from the package directory.
        assertTrue(saved.save(new File(AppPaths.getPackageDir("p"), "streaming_base.ini")));
        assertEquals(url, BaseUrlReader.getBaseUrl("p"));
        assertEquals(6, loaded.baseSize);
        assertFalse(loaded.isOutOfDate());
        // Moving loadTime back one millisecond past an hour makes the info out of date.
        loaded.loadTime -= 3600_001;
        assertTrue(loaded.isOutOfDate());
    }

    @Test
    public void installsByStreaming() throws Throwable {
        Result result = installStreamed();

        // The install succeeds, the package is marked as streaming, and its base URL is recorded.
        assertTrue(result.description(), result.is(0));
        assertTrue(MetaCore.get().isStreamingApk(Fixtures.STREAMED));
        assertEquals(Fixtures.server().apkUrl(Fixtures.STREAMED), BaseUrlReader.getBaseUrl(Fixtures.STREAMED));
        byte[] apk = served(Fixtures.STREAMED);
        byte[] base = Files.readAllBytes(new File(AppPaths.getPackageDir(Fixtures.STREAMED), "base.apk").toPath());
        // base.apk has the full length, but only the bytes from the download-needed chunk to the
        // end must match; the package is not complete yet.
        assertEquals(apk.length, base.length);
        StreamingApkManager.StreamingChunk cd = StreamingApkManager.getInfo(Fixtures.STREAMED).segments.get(1);
        assertArrayEquals(Arrays.copyOfRange(apk, (int) cd.pos, apk.length), Arrays.copyOfRange(base, (int) cd.pos, base.length));
        assertFalse(CompleteFlag.INSTANCE.isComplete(Fixtures.STREAMED));
    }

    @Test
    public void failsAChunkWhoseCrcDoesNotMatch() throws Exception {
        // The chunk carries crc 12345, which the served bytes do not match.
        StreamingApkManager.StreamingInfo info = new StreamingApkManager.StreamingInfo("9", "com.example.badcrc", "",
                Fixtures.server().apkUrl(Fixtures.PLUGIN), 0, served(Fixtures.PLUGIN).length,
                StreamingApkManager.StreamingChunk.parseLine("[0,100,3,12345,0,100]"), null);
        Result result = new StreamingInstallTask(info, r -> { }, new Result("install"), 1).execute();
        // The task reports SOMETHING_WRONG with "crc" in the description.
        assertTrue(result.is(Result.SOMETHING_WRONG));
        assertTrue(result.description().contains("crc"));
    }

    @Test
    public void preDownloadFillsTheBaseOnWifiAndHoldsBackForAForegroundDownload() throws Throwable {
        assertTrue(installStreamed().is(0));
        File base = new File(AppPaths.getPackageDir(Fixtures.STREAMED), "base.apk");
        // With wifi off, the pre-download request is accepted but the base stays incomplete.
        Fixtures.wifi(context, false);

        AppInfo preDownload = new AppService.StreamingPreDownloadAppInfo();
        preDownload.packageName = Fixtures.STREAMED;
        assertTrue(AppInstaller.INSTANCE.install(preDownload, r -> { }, new Result("install")).is(0));
        Thread.sleep(1500);
        assertFalse(CompleteFlag.INSTANCE.isComplete(Fixtures.STREAMED));

        // A foreground download is running: the pre-download holds back.
        CountDownLatch release = new CountDownLatch(1);
        // This foreground request stays open until the latch is released, which keeps NetworkGuard
        // busy.
        HttpClientConfigs.LONG_TIMEOUT.getClient().newCall(new Request.Builder()
                .url(Fixtures.server().apkUrl(Fixtures.PLUGIN)).build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    release.await();
                } catch (InterruptedException ignored) {
                }
                response.close();
            }
        });
        assertTrue(Fixtures.await(5, NetworkGuard::isBusy));
        // Wifi is now on, but the network is busy, so after three seconds the base must still be
        // incomplete.
        Fixtures.wifi(context, true);
        Thread.sleep(3000);
        assertFalse(CompleteFlag.INSTANCE.isComplete(Fixtures.STREAMED));
        // Releasing the request lets the pre-download finish the base to the served bytes.
        release.countDown();

        assertTrue(Fixtures.await(30, () -> CompleteFlag.INSTANCE.isComplete(Fixtures.STREAMED)));
        assertArrayEquals(served(Fixtures.STREAMED), Files.readAllBytes(base.toPath()));
    }

    @Test
    public void insertTakesAPackageThatTheIdleLoopWouldNotPick() throws Throwable {
        assertTrue(installStreamed().is(0));
        File base = new File(AppPaths.getPackageDir(Fixtures.STREAMED), "base.apk");
        // Marking the package complete makes the idle loop skip it, so the base stays partial.
        CompleteFlag.INSTANCE.makeComplete(Fixtures.STREAMED);
        Fixtures.wifi(context, true);
        PreDownloadManager.INSTANCE.get().start();
        Thread.sleep(1000);
        assertFalse(Arrays.equals(served(Fixtures.STREAMED), Files.readAllBytes(base.toPath())));

        // insert downloads this package even though it is flagged complete.
        PreDownloadManager.INSTANCE.get().insert(Fixtures.STREAMED);

        assertTrue(Fixtures.await(30, () -> Arrays.equals(served(Fixtures.STREAMED), Files.readAllBytes(base.toPath()))));
    }

    @Test
    public void tellsThePackageTypeAndState() throws Throwable {
        // A package that is not installed gives -1, shown as NOT_INSTALLED.
        assertEquals(-1, StreamingTypeDetector.getType("air.example.game"));
        assertEquals("NOT_INSTALLED", StreamingTypeDetector.getTypeString(-1));
        // Each case is a package, a native library and the expected type name. The same library
        // under a name without the air prefix gives OTHER, so the prefix matters.
        String[][] cases = {{"air.example.game", "liblibCore.so", "ADOBE_AIR"}, {"com.example.unity", "libunity.so", "UNITY"},
                {"com.example.cocos", "libcocos2dcpp.so", "COCOS"}, {"com.example.other", "libgame.so", "OTHER"},
                {"com.example.notair", "liblibCore.so", "OTHER"}};
        for (String[] c : cases) {
            assertTrue(Fixtures.install(c[0], Fixtures.writeApk(new File(context.getCacheDir(), c[0] + ".apk"), 13, 6000).getPath()).is(0));
            File lib = new File(AppPaths.getAppDir(c[0]), "lib/" + c[1]);
            lib.getParentFile().mkdirs();
            assertTrue(lib.createNewFile());
            assertEquals(c[0], c[2], StreamingTypeDetector.getTypeString(StreamingTypeDetector.getType(c[0])));
        }
        // An unknown code such as 9 is shown as ERROR.
        assertEquals("ERROR", StreamingTypeDetector.getTypeString(9));

        // A package that was not streamed has no base URL, and the complete flag is kept per
        // package.
        assertNull(BaseUrlReader.getBaseUrl("com.example.other"));
        assertFalse(CompleteFlag.INSTANCE.isComplete("com.example.other"));
        CompleteFlag.INSTANCE.makeComplete("com.example.other");
        assertTrue(CompleteFlag.INSTANCE.isComplete("com.example.other"));
        assertFalse(CompleteFlag.INSTANCE.isComplete("com.example.unity"));
    }
}
