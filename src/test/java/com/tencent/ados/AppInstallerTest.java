/*
 * Drives AppInstaller.INSTANCE.install through each source a package can come from (a local path,
 * the device's installed copy, an apkUrl naming a local file, a download from the stub server,
 * files already in the package folder) and through its failures, then checks failure reporting and
 * Result's flag arithmetic. Each test starts the library with Fixtures.startup, so the stub server
 * is up and Wi-Fi reads as disconnected. Callback results collect in heard, which JUnit makes anew
 * for every test.
 */
package com.tencent.ados;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import core.meta.metaapp.clvoc.client.MetaCore;
import core.meta.metaapp.common.G.constant.InstallDirs;
import core.meta.metaapp.common.serialize.item.AppInfo;
import core.meta.metaapp.common.serialize.item.Result;
import core.meta.metaapp.streaming.StreamingApkManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import meta.core.os.AppPaths;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AppInstallerTest {
    private Context context;
    private final List<Result> heard = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        context = Fixtures.startup();
    }

    private static AppInfo info(String packageName, String path, String apkUrl) {
        AppInfo info = new AppInfo();
        info.packageName = packageName;
        info.path = path;
        info.apkUrl = apkUrl;
        return info;
    }

    /**
     * Every install starts from a fresh Result named install and records each callback Result in
     * heard.
     */
    private Result install(AppInfo info) throws Throwable {
        return AppInstaller.INSTANCE.install(info, heard::add, new Result("install"));
    }

    /**
     * Installed means base.apk holds exactly the source bytes, both ini files exist and MetaCore
     * reports the package as installed.
     */
    private static void assertInstalled(String packageName, byte[] source) throws Exception {
        File dir = AppPaths.getPackageDir(packageName);
        assertArrayEquals(source, Files.readAllBytes(new File(dir, "base.apk").toPath()));
        assertTrue(new File(dir, "package.ini").exists());
        assertTrue(new File(dir, "signature.ini").exists());
        assertTrue(MetaCore.get().isAppInstalled(packageName));
    }

    @Test
    public void installsFromLocalPath() throws Throwable {
        File apk = Fixtures.writeApk(new File(context.getCacheDir(), "a.apk"), 3, 6000);

        Result result = install(info("com.example.local", apk.getPath(), null));

        assertTrue(result.description(), result.is(0));
        assertInstalled("com.example.local", Files.readAllBytes(apk.toPath()));
        // A successful install leaves no staging folder behind for the package.
        assertFalse(new File(InstallDirs.STAGING_DIR, "com.example.local").exists());
    }

    @Test
    public void installsTheDeviceCopyThenAUrlAsLocalFileThenByDownload() throws Throwable {
        File deviceApk = Fixtures.writeApk(new File(context.getCacheDir(), "device.apk"), 4, 6000);
        PackageInfo packageInfo = new PackageInfo();
        packageInfo.packageName = "com.example.device";
        packageInfo.applicationInfo = new ApplicationInfo();
        packageInfo.applicationInfo.packageName = "com.example.device";
        packageInfo.applicationInfo.sourceDir = deviceApk.getPath();
        // Registers the APK with Robolectric's package manager so it can be found by package name
        // with no path or URL given.
        shadowOf(context.getPackageManager()).installPackage(packageInfo);
        assertTrue(install(info("com.example.device", null, null)).is(0));
        assertInstalled("com.example.device", Files.readAllBytes(deviceApk.toPath()));

        File urlFile = Fixtures.writeApk(new File(context.getCacheDir(), "url.apk"), 5, 6000);
        AppInfo asFile = info("com.example.urlfile", null, urlFile.getPath());
        // With noApkStreaming set, the apkUrl, which here is a local file path, is the source the
        // test expects to end up installed.
        asFile.noApkStreaming = true;
        assertTrue(install(asFile).is(0));
        assertInstalled("com.example.urlfile", Files.readAllBytes(urlFile.toPath()));

        // Served by the stub, so this install must download; the check compares against the served
        // file in apkDir.
        AppInfo download = info("com.example.download", null, Fixtures.server().apkUrl(Fixtures.PLUGIN));
        download.noApkStreaming = true;
        assertTrue(install(download).is(0));
        assertInstalled("com.example.download", Files.readAllBytes(new File(Fixtures.apkDir, Fixtures.PLUGIN + ".apk").toPath()));
    }

    @Test
    public void registersFilesAlreadyInThePackageFolderAndLeavesAnInstalledPackageAlone() throws Throwable {
        // Reads the installed list before the folder is written; the assertion that follows
        // expects the files alone not to make the package installed.
        MetaCore.get().getInstalledApps(0);
        File dir = AppPaths.getPackageDir("com.example.present");
        byte[] apk = Files.readAllBytes(Fixtures.writeApk(new File(dir, "base.apk"), 6, 6000).toPath());
        Files.write(new File(dir, "package.ini").toPath(), "packageName=com.example.present\n".getBytes());
        Files.write(new File(dir, "signature.ini").toPath(), new byte[0]);
        assertFalse(MetaCore.get().isAppInstalled("com.example.present"));

        assertTrue(install(info("com.example.present", null, null)).is(0));
        assertInstalled("com.example.present", apk);

        File other = Fixtures.writeApk(new File(context.getCacheDir(), "other.apk"), 7, 6000);
        // A second install with a different APK still succeeds but leaves the first base.apk in
        // place.
        assertTrue(install(info("com.example.present", other.getPath(), null)).is(0));
        assertInstalled("com.example.present", apk);
    }

    @Test
    public void failsBeforeStartupWithNoSourceAndOnA404() throws Throwable {
        // With no context started the install reports PACKAGE_CACHE_NOT_READY; the context is
        // restored before the remaining cases.
        AppContext.startup(null);
        assertTrue(install(info("com.example.none", null, null)).is(Result.PACKAGE_CACHE_NOT_READY));
        AppContext.startup(context);

        Result none = install(info("com.example.none", null, null));
        assertTrue(none.is(Result.SOMETHING_WRONG));
        // The failure reaches the callback exactly once, carrying the reason in its description.
        assertEquals(1, heard.size());
        assertTrue(heard.get(0).description().contains("no package found"));

        AppInfo missing = info("com.example.missing", null, Fixtures.server().apkUrl("com.example.missing"));
        Result notFound = install(missing);
        assertTrue(notFound.description(), notFound.is(Result.SOMETHING_WRONG));
        // A 404 from the stub server fails the install with the status in the description and
        // leaves neither a staging folder nor an installed package.
        assertTrue(notFound.description().contains("404"));
        assertFalse(new File(InstallDirs.STAGING_DIR, "com.example.missing").exists());
        assertFalse(MetaCore.get().isAppInstalled("com.example.missing"));
    }

    @Test
    public void reportsAFailedResultAndNotASuccessfulOne() throws Exception {
        ShadowLog.clear();
        // Only the failed result may produce a log line; the plain success and the INTERRUPTED one
        // are both expected to stay silent.
        AppInstaller.INSTANCE.reportUncaughtResult("com.example.ok", new Result("install"));
        AppInstaller.INSTANCE.reportUncaughtResult("com.example.stop", new Result("install").add(Result.INTERRUPTED, "user"));
        Result failed = new Result("install").add(Result.SOMETHING_WRONG, "disk full");
        AppInstaller.INSTANCE.reportUncaughtResult("com.example.bad", failed);

        // The log line appears asynchronously, so the test waits for the first one, then sleeps
        // 200 ms so any later line would also be counted.
        assertTrue(Fixtures.await(5, () -> ShadowLog.getLogsForTag("KibanaHelper").size() > 0));
        Thread.sleep(200);
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("KibanaHelper");
        assertEquals(1, logs.size());
        String line = logs.get(0).msg;
        // The line begins with the event name and carries key=value fields for package, method,
        // count, description and process type.
        assertTrue(line, line.startsWith("meta_install_error "));
        assertTrue(line, line.contains("packageName=com.example.bad"));
        assertTrue(line, line.contains("error_method=unknown"));
        assertTrue(line, line.contains("error_count=1"));
        assertTrue(line, line.contains("result_desc=") && line.contains("disk full"));
        assertTrue(line, line.contains("process_type="));
    }

    @Test
    public void triesTheLocalPathBeforeStreamingAndStreamingBeforeTheUrl() throws Throwable {
        // Loads the streaming catalogue first so STREAMED is available for streaming and the order
        // of sources can show.
        StreamingApkManager.syncAutoGetList();
        File apk = Fixtures.writeApk(new File(context.getCacheDir(), "first.apk"), 14, 6000);
        AppInfo local = info(Fixtures.STREAMED, apk.getPath(), Fixtures.server().apkUrl(Fixtures.PLUGIN));
        // With a local path, a catalogue entry and a URL all present, the local file wins and the
        // package is not a streaming install.
        assertTrue(install(local).is(0));
        assertInstalled(Fixtures.STREAMED, Files.readAllBytes(apk.toPath()));
        assertFalse(MetaCore.get().isStreamingApk(Fixtures.STREAMED));
        MetaCore.get().uninstallPackage(Fixtures.STREAMED);

        // Skipping the local path makes streaming the next source, ahead of the URL.
        local.forceSkipLocalInstall = true;
        assertTrue(install(local).is(0));
        assertTrue(MetaCore.get().isStreamingApk(Fixtures.STREAMED));
    }

    @Test
    public void combinesResultFlags() {
        Result result = new Result("r");
        // A new Result has no flags, so is(0) holds.
        assertTrue(result.is(0));
        result.add(Result.GO_NEXT, "next").add(Result.SOMETHING_WRONG, "bad");
        assertFalse(result.is(0));
        assertTrue(result.is(Result.GO_NEXT));
        assertFalse(result.is(Result.INTERRUPTED));
        // remove clears the flag and drops its description while the other flag's description
        // stays.
        result.remove(Result.GO_NEXT);
        assertFalse(result.is(Result.GO_NEXT));
        assertTrue(result.is(Result.SOMETHING_WRONG));
        assertFalse(result.description().contains("next"));
        assertTrue(result.description().contains("bad"));
        // merge brings the other Result's flags and descriptions into this one.
        Result merged = new Result("m").merge(new Result("o").add(Result.INTERRUPTED, "stopped"));
        assertTrue(merged.is(Result.INTERRUPTED));
        assertTrue(merged.description().contains("stopped"));
        // reset leaves a Result with no flags.
        assertTrue(result.reset().is(0));
    }
}
