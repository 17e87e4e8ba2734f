/*
 * Checks installed plugins against a server and forces out-of-date ones to be uninstalled.
 * checkForUpdate throttles to one pass per 20 minutes and runs the work on AsyncExecutor. A pass
 * hashes the central directory of each non-streaming plugin's base.apk, posts the package-to-SHA-1
 * map to the server for the current environment, and for each package the server flags with a
 * different hash, rewrites the stored apk URL through reflection, deletes its cached HTTP response
 * and uninstalls it. An atomic flag keeps passes from overlapping, and a visible plugin activity
 * aborts the whole pass.
 */
package com.tencent.ados;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;

import core.meta.metaapp.clvoc.client.MetaCore;
import core.meta.metaapp.common.G.constant.Environment;
import core.meta.metaapp.common.utils.ByteRange;
import core.meta.metaapp.common.utils.DigestUtils;
import core.meta.metaapp.common.utils.FileUtils;
import core.meta.metaapp.common.utils.MiscUtils;
import core.meta.metaapp.common.zip.CentralDirectoryReader;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import meta.core.os.AppPaths;
import meta.core.remote.InstalledAppInfo;

import org.json.JSONArray;
import org.json.JSONObject;

public class PluginForceUpdateChecker {
    /**
     * 20 minutes, that is 1,200,000 ms.
     */
    private static final long CHECK_INTERVAL_MS = TimeUnit.MINUTES.toMillis(20);

    private final AtomicBoolean checking = new AtomicBoolean(false);
    /**
     * Written only in checkUpdates' finally, so the interval runs from the end of the last pass.
     * Passes skipped early (data not ready, no plugins, lock held) don't reset it.
     */
    private volatile long lastCheckTime = 0;

    public static final Singleton<PluginForceUpdateChecker> INSTANCE = new Singleton<PluginForceUpdateChecker>() {
        @Override
        protected PluginForceUpdateChecker create() {
            return new PluginForceUpdateChecker();
        }
    };


    /**
     * getRunningTasks(1) asks for at most the single most recent task. Returns null when there is
     * no ActivityManager, no task or an error.
     */
    private static ComponentName getTopActivity() {
        ActivityManager manager = (ActivityManager) MetaCore.get().getContext().getSystemService(Context.ACTIVITY_SERVICE);
        if (manager == null) {
            return null;
        }
        try {
            List<ActivityManager.RunningTaskInfo> runningTaskInfos = manager.getRunningTasks(1);
            for (ActivityManager.RunningTaskInfo runningTaskInfo : runningTaskInfos) {
                return runningTaskInfo.topActivity;
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return null;
    }


    /**
     * Env 1 and 2 pick the test and pre hosts; any other value picks the https host.
     */
    private static String getServerUrl(int env) {
        switch (env) {
            case 1:
                return "http://test.api.example";
            case 2:
                return "http://pre.api.example";
            default:
                return "https://www.api.example";
        }
    }

    /**
     * Hashes only the byte range of the APK's central directory. Returns null when that range
     * isn't found, and the caller then leaves the package out of the request.
     */
    private static String computeCentralDirectorySha1(File apk) {
        ByteRange range = CentralDirectoryReader.findCentralDirectory(apk);
        if (range == null) {
            return null;
        }
        return DigestUtils.SHA1.digest(apk, range);
    }

    /**
     * Scans cached JSON responses and deletes only the first one whose data.packageName equals the
     * given name. Files that can't be read or parsed are skipped.
     */
    private static void deleteHttpCache(String packageName) {
        File[] httpCaches = FileMover.listFiles(new File(AppPaths.getCacheDir(), "httpCache/cache/eagle"));
        for (File cache : httpCaches) {
            try {
                JSONObject json = new JSONObject(FileUtils.readFile(cache.getPath()));
                JSONObject jsonObject = json.getJSONObject("data");
                Object pkgName = jsonObject.get("packageName");
                if (packageName.equals(pkgName)) {
                    FileMover.delete(cache);
                    InstallLog.log("PluginForceUpdateChecker", "deleteHttpCache", packageName, cache);
                    return;
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
        InstallLog.log("PluginForceUpdateChecker", "deleteHttpCache with nothing", packageName);
    }

    /**
     * Works on the host app's stored records of the package: it builds an AppInfoDaoUtil with the
     * core context, queries the beans for the package, sets each bean's apkUrl field and writes it
     * back. Blank arguments do nothing. Any failure is printed and swallowed, and beans already
     * written stay updated.
     */
    private static void reflectReplaceCache(String packageName, String apkUrl) {
        if (packageName == null || packageName.length() == 0) {
            return;
        }
        if (apkUrl == null || apkUrl.length() == 0) {
            return;
        }
        try {
            Class<?> appInfoDaoUtilCls = Class.forName("com.meta.xyx.dao.AppInfoDaoUtil");
            Constructor<?> constructor = appInfoDaoUtilCls.getConstructor(Context.class);
            constructor.setAccessible(true);
            Object appInfoDaoUtil = constructor.newInstance(MetaCore.get().getContext());

            Method appInfoDaoMethod = appInfoDaoUtilCls.getDeclaredMethod("queryAppInfoDataBeanByPackageName", String.class);
            appInfoDaoMethod.setAccessible(true);

            List<?> list = (List<?>) appInfoDaoMethod.invoke(appInfoDaoUtil, packageName);
            for (Object bean : list) {
                Class<?> beanCls = bean.getClass();
                Field apkUrlField = beanCls.getDeclaredField("apkUrl");
                apkUrlField.setAccessible(true);
                apkUrlField.set(bean, apkUrl);

                // The update method is looked up by the bean's runtime class, so it must accept
                // exactly that class.
                Method updateAppInfoDataBeanMethod = appInfoDaoUtilCls.getDeclaredMethod("updateAppInfoDataBean", beanCls);
                updateAppInfoDataBeanMethod.invoke(appInfoDaoUtil, bean);
            }
            InstallLog.log("PluginForceUpdateChecker", "reflectReplaceCacheInFE", packageName, apkUrl);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    private void checkUpdates(List<InstalledAppInfo> plugins) {
        try {
            JSONObject centralDirSha1Map = new JSONObject();
            InstallLog.log("PluginForceUpdateChecker", 5);
            for (InstalledAppInfo appInfo : plugins) {
                InstallLog.log("PluginForceUpdateChecker", "app 1", appInfo.packageName);
                // Streaming APKs are skipped, so they are never hashed or flagged.
                if (MetaCore.get().isStreamingApk(appInfo.packageName)) {
                    continue;
                }
                InstallLog.log("PluginForceUpdateChecker", "app 2", appInfo.packageName);
                try {
                    File baseApk = new File(AppPaths.getAppDir(appInfo.packageName), "base.apk");
                    String centralDirectoryHash = computeCentralDirectorySha1(baseApk);
                    if (centralDirectoryHash == null) {
                        continue;
                    }
                    // Map keys are package names. Each key is only ever put once, since each
                    // plugin is visited once.
                    centralDirSha1Map.put(appInfo.packageName, centralDirectoryHash);
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
            InstallLog.log("PluginForceUpdateChecker", "app 3", centralDirSha1Map);

            // 当前运行环境
            int env = Environment.current();
            String serverUrl = getServerUrl(env);
            InstallLog.log("PluginForceUpdateChecker", "app 4", env, serverUrl);

            HttpApi client = new HttpApi(serverUrl);
            JSONObject result = client.post("/hotfix/plugin/update/getInfo",
                    new HttpApi.Body().json(centralDirSha1Map)).getJson();
            InstallLog.log("PluginForceUpdateChecker", "result", result);

            // A response without needUpdateSet means no plugin needs updating.
            if (result.has("needUpdateSet")) {
                JSONArray needUpdateSet = result.getJSONArray("needUpdateSet");
                final int size = needUpdateSet.length();
                for (int i = 0; i < size; i++) {
                    JSONObject update = needUpdateSet.getJSONObject(i);
                    String pkgName = update.getString("packageName");
                    String remoteSha1 = update.getString("centralDirectorySha1");
                    // Throws when the server names a package not in the sent map, and the outer
                    // catch then ends the pass without handling the remaining entries.
                    String localHash = centralDirSha1Map.getString(pkgName);
                    InstallLog.log("PluginForceUpdateChecker", "remote", remoteSha1);
                    InstallLog.log("PluginForceUpdateChecker", "local", localHash);
                    // Equal hashes mean the local APK already matches, so the entry is left alone.
                    if (!remoteSha1.equals(localHash)) {
                        String apkUrl = update.getString("url");
                        // An unknown top activity counts as a plugin. The return ends the pass,
                        // leaving the later entries until the next pass, and the finally still
                        // records the time.
                        if (isTopPluginActivity(true)) {
                            InstallLog.log("PluginForceUpdateChecker", "top is plugin activity");
                            return;
                        }
                        InstallLog.log("PluginForceUpdateChecker", "uninstall", pkgName);
                        reflectReplaceCache(pkgName, apkUrl);
                        deleteHttpCache(pkgName);
                        // 卸载插件
                        MetaCore.get().uninstallPackage(pkgName);
                    }
                }
            }
        } catch (Throwable e) {
            InstallLog.error("PluginForceUpdateChecker", e);
        } finally {
            // Runs on success, on failure and on early return alike.
            lastCheckTime = MiscUtils.now();
        }
    }

    /**
     * def is returned when the top activity can't be determined.
     */
    private static boolean isTopPluginActivity(boolean def) {
        ComponentName topActivity = getTopActivity();
        if (topActivity == null) {
            return def;
        }
        return isPluginActivity(topActivity.getClassName());
    }

    private static boolean isPluginActivity(String activity) {
        if (activity == null) {
            return false;
        }
        // The match must cover the whole name. For example,
        // "meta.core.client.stub.ShadowActivity$P3" matches, while
        // "meta.core.client.stub.ShadowActivity" has no $P and digits and doesn't.
        final String regex = "meta[.]core[.]client[.]stub[.]ShadowActivity.*\\$P\\d+";
        return activity.matches(regex);
    }

    public void checkForUpdate(final Generator<List<InstalledAppInfo>> provider) {
        // The throttle is checked on the caller's thread, before any work is queued.
        if (MiscUtils.now() - lastCheckTime < CHECK_INTERVAL_MS) {
            return;
        }
        InstallLog.log("PluginForceUpdateChecker", "startCheck", 0);
        AsyncExecutor.execute(new Runnable() {
            @Override
            public void run() {
                InstallLog.log("PluginForceUpdateChecker", "startCheck", 1);
                if (!MetaCore.get().isReadPersistenceDataComplete()) {
                    return;
                }
                InstallLog.log("PluginForceUpdateChecker", "startCheck", 2);
                // The provider is called on the background thread.
                List<InstalledAppInfo> plugins = provider.generate();
                if (plugins == null || plugins.size() == 0) {
                    return;
                }
                InstallLog.log("PluginForceUpdateChecker", "startCheck", 3, plugins.size());
                // Only the thread that flips the flag from false to true runs the pass, and others
                // skip it. checkUpdates catches every throwable itself, so the reset below is
                // reached after it returns.
                boolean locked = checking.compareAndSet(false, true);
                if (locked) {
                    checkUpdates(plugins);
                }
                if (locked) {
                    checking.compareAndSet(true, false);
                }
            }
        });
    }
}
