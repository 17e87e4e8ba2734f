/*
 * Installs from an APK that is already on local storage. A path that is not a regular file hands
 * on to the next task; any other path is staged as is.
 */
package com.tencent.ados;

import core.meta.metaapp.common.progress.ProgressTracker;
import core.meta.metaapp.common.serialize.item.Result;

import java.io.File;

public class LocalFileInstallTask extends InstallTask {

    private final String path;

    public LocalFileInstallTask(String packageName, String path, ProgressTracker.Callback progress, Result result, long installSid) {
        super(packageName, progress, result, installSid);
        this.path = path;
    }

    @Override
    public Result execute() {
        File apk = new File(path);
        if (!apk.isFile()) {
            // Uses TRY_NEXT_INSTALL_TASK, not SOMETHING_WRONG, to mark this as a reason to try
            // another task.
            return result.add(Result.TRY_NEXT_INSTALL_TASK, "not a local file " + path);
        }
        return stage(apk);
    }
}
