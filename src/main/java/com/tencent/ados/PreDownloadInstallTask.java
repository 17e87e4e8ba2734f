/*
 * Install task with no package of its own: execute starts the shared PreDownloadManager and
 * reports GO_NEXT.
 */
package com.tencent.ados;

import core.meta.metaapp.common.progress.ProgressTracker;
import core.meta.metaapp.common.serialize.item.Result;
import core.meta.metaapp.streaming.PreDownloadManager;

/**
 * Starts the pre-download loop; stages nothing and hands on with GO_NEXT.
 */
public class PreDownloadInstallTask extends InstallTask {

    public PreDownloadInstallTask(ProgressTracker.Callback progress, Result result, long installSid) {
        // No package name: this task stages nothing, and its packageName stays null.
        super(null, progress, result, installSid);
    }

    @Override
    public Result execute() {
        PreDownloadManager.INSTANCE.get().start();
        return result.add(Result.GO_NEXT, "pre-download started");
    }
}
