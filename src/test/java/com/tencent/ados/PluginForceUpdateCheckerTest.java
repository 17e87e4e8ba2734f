/*
 * Tests PluginForceUpdateChecker.checkForUpdate against packages named like the stub server's
 * APKs, faking the host's top activity through the ActivityManager shadow and planting per-package
 * HTTP cache files under the cache folder. A removal deletes the package's folder and its cache
 * file, while a second check on the shared instance, a plug-in activity on top, and a streaming
 * install each must leave the package installed. A finished check shows as a log line starting
 * with result under the checker's tag, cleared in setUp.
 */
package com.tencent.ados;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;

import core.meta.metaapp.clvoc.client.MetaCore;
import core.meta.metaapp.streaming.StreamingApkManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;

import meta.core.os.AppPaths;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PluginForceUpdateCheckerTest {
    private Context context;

    @Before
    public void setUp() throws Exception {
        context = Fixtures.startup();
        ShadowLog.clear();
    }

    private static void install(String packageName, String path) throws Throwable {
        assertTrue(Fixtures.install(packageName, path).is(0));
    }

    /**
     * Fakes a single running task whose top activity has the given class name in the package
     * com.host.
     */
    private void topActivity(String className) {
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = new ComponentName("com.host", className);
        shadowOf((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));
    }

    /**
     * Writes a JSON file naming the package under httpCache/cache/eagle, so the test can see
     * whether the check removes the file for that package.
     */
    private static File httpCache(String name, String packageName) throws Exception {
        File file = new File(AppPaths.getCacheDir(), "httpCache/cache/eagle/" + name);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), ("{\"data\":{\"packageName\":\"" + packageName + "\"}}").getBytes());
        return file;
    }

    /**
     * Waits up to 10 s for the checker's log line starting with result.
     */
    private static boolean checked() throws Exception {
        return Fixtures.await(10, () -> ShadowLog.getLogsForTag("PluginForceUpdateChecker").stream()
                .anyMatch(item -> item.msg.startsWith("result")));
    }

    private static void check(PluginForceUpdateChecker checker) {
        // The installed list reaches the checker through the supplied callback.
        checker.checkForUpdate(() -> MetaCore.get().getInstalledApps(0));
    }

    @Test
    public void uninstallsAChangedPluginOnceIn20Minutes() throws Throwable {
        // STREAMED is installed from a local APK unlike the one the stub serves, PLUGIN from the
        // served file itself, so only STREAMED's copy differs from the server's.
        install(Fixtures.STREAMED, Fixtures.writeApk(new File(context.getCacheDir(), "old.apk"), 11, 6000).getPath());
        install(Fixtures.PLUGIN, new File(Fixtures.apkDir, Fixtures.PLUGIN + ".apk").getPath());
        File changedCache = httpCache("1", Fixtures.STREAMED);
        File keptCache = httpCache("2", Fixtures.PLUGIN);
        topActivity("com.host.MainActivity");

        check(PluginForceUpdateChecker.INSTANCE.get());

        // Removal happens in the background, so the test waits for it, then checks that only
        // STREAMED's folder and cache file are gone.
        assertTrue(Fixtures.await(10, () -> !MetaCore.get().isAppInstalled(Fixtures.STREAMED)));
        assertFalse(AppPaths.getPackageDir(Fixtures.STREAMED).exists());
        assertFalse(changedCache.exists());
        assertTrue(keptCache.exists());
        assertTrue(MetaCore.get().isAppInstalled(Fixtures.PLUGIN));

        // A second check on the same shared instance right after the first must leave the
        // reinstalled STREAMED in place; the 1 s sleep gives any removal time to happen.
        install(Fixtures.STREAMED, Fixtures.writeApk(new File(context.getCacheDir(), "old.apk"), 11, 6000).getPath());
        check(PluginForceUpdateChecker.INSTANCE.get());
        Thread.sleep(1000);
        assertTrue(MetaCore.get().isAppInstalled(Fixtures.STREAMED));
    }

    @Test
    public void keepsPluginsWhileAPluginActivityIsOnTop() throws Throwable {
        install(Fixtures.STREAMED, Fixtures.writeApk(new File(context.getCacheDir(), "old.apk"), 11, 6000).getPath());
        // With a plug-in stub activity on top, the check must finish without removing STREAMED
        // even though its copy differs from the server's.
        topActivity("meta.core.client.stub.ShadowActivity$P3");

        // A fresh instance keeps checks made on the shared one from affecting this test.
        check(new PluginForceUpdateChecker());

        assertTrue(checked());
        // The short sleep after the result line lets any removal that would follow show up before
        // the assertion.
        Thread.sleep(200);
        assertTrue(MetaCore.get().isAppInstalled(Fixtures.STREAMED));
    }

    @Test
    public void leavesAStreamingPluginAlone() throws Throwable {
        StreamingApkManager.syncAutoGetList();
        // With the catalogue synced and no path given, STREAMED is installed by streaming.
        install(Fixtures.STREAMED, null);
        assertTrue(MetaCore.get().isStreamingApk(Fixtures.STREAMED));
        topActivity("com.host.MainActivity");

        // A streaming install is left in place even with a host activity on top.
        check(new PluginForceUpdateChecker());

        assertTrue(checked());
        Thread.sleep(200);
        assertTrue(MetaCore.get().isAppInstalled(Fixtures.STREAMED));
    }
}
