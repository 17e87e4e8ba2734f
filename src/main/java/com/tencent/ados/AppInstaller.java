/*
 * Installs an app by walking a fixed, ordered list of strategies, each of which either builds an
 * install task or throws to skip to the next strategy or stop. install() delegates to
 * installWithStrategies() and strips GO_NEXT from the outcome. The strategies share one Result,
 * reset before each attempt, along with a per-call install id and a flag saying whether the
 * framework's package registry already knows the package. The first task whose result is not
 * TRY_NEXT_INSTALL_TASK ends the walk. A finally block then cancels that task, finalizes it or
 * records a failure.
 */
package com.tencent.ados;

import android.support.annotation.NonNull;

import core.meta.metaapp.clvoc.server.extension.AppService;
import core.meta.metaapp.clvoc.server.extension.LocalApkRegistry;
import core.meta.metaapp.clvoc.server.item.PackageCache;
import core.meta.metaapp.clvoc.server.override.MAppManagerService;
import core.meta.metaapp.common.progress.ProgressTracker;
import core.meta.metaapp.common.serialize.item.AppInfo;
import core.meta.metaapp.common.serialize.item.Result;
import core.meta.metaapp.common.utils.ErrorCollector;
import core.meta.metaapp.common.utils.MiscUtils;
import core.meta.metaapp.streaming.StreamingApkManager;
import meta.core.os.AppPaths;

import java.io.File;
import java.util.concurrent.atomic.AtomicLong;

public class AppInstaller {

    public static final AppInstaller INSTANCE = new AppInstaller();

    /**
     * Incremented once per installWithStrategies call that passes the cache check, so the first
     * install gets id 1.
     */
    public static final AtomicLong nextInstallId = new AtomicLong(0);

    // Tried in order: SkipInstallException moves on to the next strategy, StopInstallException ends the install.
    private static final InstallStrategy[] strategies = {
            (info, progress, result, installSid, installedInFramework) -> {
                // Only this strategy ignores installedInFramework, so a pre-download request is
                // built even for a package the framework already has.
                if (info instanceof AppService.StreamingPreDownloadAppInfo) {
                    return new PreDownloadInstallTask(progress, result, installSid);
                }
                throw new SkipInstallException();
            },
            (info, progress, result, installSid, installedInFramework) -> {
                if (installedInFramework) {
                    throw new StopInstallException();
                }

                File dir = AppPaths.getPackageDir(info.packageName);

                if (!MAppManagerService.get().isAppInstalledCheckFile(info.packageName)) {
                    throw new SkipInstallException("package.ini not exist");
                }


                // Both base.apk and signature.ini must exist in the package directory; if either
                // is missing, the walk moves on to the local-file strategy.
                File apk = new File(dir, "base.apk");
                if (!apk.exists()) {
                    throw new SkipInstallException("apk not exist " + apk);
                }

                File signature = new File(dir, "signature.ini");
                if (!signature.exists()) {
                    throw new SkipInstallException("signature.ini not exist " + signature);
                }

                return new InstalledPackageTask(info.packageName, progress, result, installSid);
            },
            (info, progress, result, installSid, installedInFramework) -> {
                if (installedInFramework) {
                    throw new StopInstallException();
                }

                LocalApkRegistry registry = LocalApkRegistry.getInstance();

                if (info.forceSkipLocalInstall) {
                    throw new SkipInstallException("skip local install");
                }

                // An explicit path wins; a blank one falls back to the registry's path for the
                // package, and a blank result from either skips this strategy.
                String localPath = MiscUtils.isBlank(info.path) ? registry.getApkPath(info.packageName) : info.path;

                InstallLog.log("InstallImpl", "finally local path is", localPath);

                if (MiscUtils.isBlank(localPath)) {
                    throw new SkipInstallException(String.format("local path is invalid {%s}", localPath));
                }

                if (!new File(localPath).isFile()) {
                    throw new SkipInstallException(String.format("local path is not a file {%s}", localPath));
                }

                return new LocalFileInstallTask(info.packageName, localPath, progress, result, installSid);
            },
            (info, progress, result, installSid, installedInFramework) -> {
                if (installedInFramework) {
                    throw new StopInstallException();
                }

                if (info.noApkStreaming) {
                    throw new SkipInstallException("no apk streaming");
                }

                // A null streaming lookup means no streaming source, so the url strategies are
                // tried next.
                StreamingApkManager.StreamingInfo streamingInfo = StreamingApkManager.getInfo(info.packageName);
                if (streamingInfo == null) {
                    throw new SkipInstallException("streaming info got null");
                }

                return new StreamingInstallTask(streamingInfo, progress, result, installSid);
            },
            (info, progress, result, installSid, installedInFramework) -> {
                if (installedInFramework) {
                    throw new StopInstallException();
                }

                if (info.apkUrl == null) {
                    throw new SkipInstallException("url is null");
                }
                // Hands apkUrl to LocalFileInstallTask; if that task reports
                // TRY_NEXT_INSTALL_TASK, the next strategy retries the same url with
                // UrlDownloadInstallTask.
                return new LocalFileInstallTask(info.packageName, info.apkUrl, progress, result, installSid);
            }, (info, progress, result, installSid, installedInFramework) -> {
        if (installedInFramework) {
            throw new StopInstallException();
        }

        if (info.apkUrl == null) {
            throw new SkipInstallException("url is null");
        }
        return new UrlDownloadInstallTask(info.packageName, info.apkUrl, progress, result, installSid);
    },
    };

    /**
     * Set just before each task executes and never cleared, so logCurrentTask() may report a task
     * that has already finished.
     */
    private InstallTask currentTask = null;

    private Result installWithStrategies(AppInfo info, ProgressTracker.Callback progress, Result result)
            throws Throwable {

        // Returns before an install id is allocated, so a refused call does not advance
        // nextInstallId.
        if (!PackageCache.isReady()) {
            return result.add(Result.PACKAGE_CACHE_NOT_READY, "package cache not ready");
        }

        StreamingApkManager.asyncAutoGetList();
        long installSid = nextInstallId.incrementAndGet();
        // Computed once and passed to every strategy; when true and the info is not a
        // pre-download, the second strategy stops the walk before any task runs.
        boolean installedInFramework = meta.core.server.pm.PackageRegistry.getPackage(info.packageName) != null;
        if (!installedInFramework) {
            InstallPreparer.prepareFreshInstall(info.packageName);
        }
        for (InstallStrategy strategy : strategies) {
            InstallTask task;
            try {
                // The same Result object is reset and handed to each strategy, so a task sees only
                // what its own attempt adds.
                task = strategy.create(info, progress, result.reset(), installSid, installedInFramework);
            } catch (SkipInstallException e) {
                InstallLog.log("GoNext", e.toString());
                continue;
            } catch (StopInstallException e) {
                // Returns the just-reset result without running a task or notifying progress.
                return result;
            }
            Result taskResult = null;
            try {
                currentTask = task;
                InstallLog.log("preAppImpl", task.describe());
                taskResult = task.execute();
                // The finally block still runs before continue, so a task asking for the next
                // strategy goes through the cancel branch if its result is not 0L.
                boolean tryNextInstallTask = taskResult.is(Result.TRY_NEXT_INSTALL_TASK);
                if (tryNextInstallTask) {
                    continue;
                }
                return taskResult;
            } finally {
                // taskResult stays null only when execute threw; the note is added to the shared
                // result while the throwable keeps propagating.
                if (taskResult == null) {
                    result.add(Result.SOMETHING_NULL, "finally get result null");
                } else if (taskResult.is(Result.GO_NEXT)) {
                    InstallLog.log("GoNext", taskResult.description());
                } else if (!taskResult.is(0L)) {
                    InstallLog.log("InstallImpl", "installCancel");
                    task.cancel();
                } else if (task.isInstallDone()) {
                    InstallLog.log("InstallImpl", "installDone");
                    task.onInstallDone();
                    File dir = new File(
                            core.meta.metaapp.common.G.constant.InstallDirs.STAGING_DIR,
                            task.packageName);
                    if (!PackageGroups.EXCLUDED.contains(task.packageName) && dir.exists()) {
                        FileMover.move(dir, AppPaths.getPackageDirForId(0, task.packageName));
                        FileMover.delete(dir);
                    }
                } else {
                    // taskResult is the object already being returned, so this note reaches the
                    // caller even though the return value was computed first.
                    taskResult.add(Result.SOMETHING_WRONG, "install failed when call installDone()");
                }
            }
        }
        // Reached only when every strategy skipped or asked for the next task; this is the only
        // path that calls progress.onResult here.
        progress.onResult(result.add(Result.SOMETHING_WRONG, "no package found"));
        return result;
    }

    public Result install(
            AppInfo info,
            ProgressTracker.Callback progress,
            Result result
    ) throws Throwable {
        // GO_NEXT is removed so a caller never sees that internal marker, whichever path produced
        // the result.
        return installWithStrategies(info, progress, result).remove(Result.GO_NEXT);
    }

    public void logCurrentTask() {
        if (currentTask == null) return;
        // Any throwable from logging is swallowed, so this can be called from error paths without
        // raising.
        try {
            InstallLog.log("InstallImpl", currentTask.getClass().getSimpleName());
        } catch (Throwable ignored) {
        }
    }

    public void reportUncaughtResult(String packageName, Result result) {
        // A result that already collects errors is reported as is; any other result is wrapped
        // with the package name and its description before reporting.
        if (result instanceof ErrorCollector) {
            ErrorCollector err = (ErrorCollector) result;
            err.report();
        } else {
            ErrorCollector err = InstallTask.create(result, packageName, "uncaught result");
            err.record(AppInstaller.class, "unknown", result.description());
            err.report();
        }

    }

    /**
     * Implementations either return a non-null task or throw one of the two control exceptions
     * below, and the loop treats each differently.
     */
    private interface InstallStrategy<T extends InstallTask> {
        @NonNull
        T create(
                AppInfo info,
                ProgressTracker.Callback progress,
                Result result,
                long installSid,
                boolean installedInFramework
        ) throws SkipInstallException, StopInstallException;

    }

    /**
     * Signals that this strategy does not apply; the loop logs it and tries the next strategy.
     */
    private static class SkipInstallException extends Exception {

        SkipInstallException() {
            super();
        }

        SkipInstallException(String msg) {
            super(msg);
        }
    }

    /**
     * Signals that the install should end at once; the loop returns the shared result unchanged.
     */
    private static class StopInstallException extends Exception {

    }
}
