/*
 * Runs as one Robolectric test with its own stub server, separate from the shared one in Fixtures,
 * and prints results instead of asserting them. The served file is installed from its local path
 * under another package name, and the listings then show each installed package with its base.apk
 * size and each catalogue entry with its base URL and segments.
 */
package com.tencent.ados;

import android.content.Context;

import core.meta.metaapp.clvoc.client.MetaCore;
import core.meta.metaapp.common.serialize.item.AppInfo;
import core.meta.metaapp.common.serialize.item.Result;
import core.meta.metaapp.streaming.StreamingApkManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.file.Files;

import meta.core.os.AppPaths;
import meta.core.remote.InstalledAppInfo;
import stubserver.StubServer;

/**
 * The library in use: the stub server serves a folder with one APK, the host starts the library,
 * syncs the streaming catalogue, installs an APK from its local path and prints both.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

    @Test
    public void run() throws Throwable {
        // Sends Robolectric's log output to standard output alongside the printed lines.
        ShadowLog.stream = System.out;
        File folder = Files.createTempDirectory("example").toFile();
        File apks = new File(folder, "apks");
        // The served file is named after the package com.example.catalogued and holds 64 KiB of
        // classes.dex content.
        File served = Fixtures.writeApk(new File(apks, "com.example.catalogued.apk"), 1, 64 * 1024);
        StubServer server = StubServer.start(apks, new File(folder, "uploads"));

        Context context = RuntimeEnvironment.getApplication();
        AppContext.startup(context);
        // Syncs the streaming catalogue after startup and before the install.
        StreamingApkManager.syncAutoGetList();

        AppInfo info = new AppInfo();
        info.packageName = "com.example.game";
        info.path = served.getPath();
        // The callback prints each Result it receives; the returned Result is printed as success
        // only when it has no flags.
        Result result = AppInstaller.INSTANCE.install(info, r -> System.out.println("callback: " + r), new Result("install"));
        System.out.println("install " + info.packageName + ": " + (result.is(0) ? "success" : result.description()));

        for (InstalledAppInfo app : MetaCore.get().getInstalledApps(0)) {
            File base = new File(AppPaths.getPackageDir(app.packageName), "base.apk");
            System.out.println("installed: " + app.packageName + " (" + base.length() + " bytes)");
        }
        for (String packageName : StreamingApkManager.getList()) {
            StreamingApkManager.StreamingInfo streaming = StreamingApkManager.getInfo(packageName);
            System.out.println("catalogue: " + packageName + " " + streaming.baseUrl + " " + streaming.segments);
        }
        // Stops this test's own server.
        server.stop();
    }
}
