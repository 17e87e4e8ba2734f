package com.tencent.ados;

import core.meta.metaapp.common.progress.ProgressTracker;
import core.meta.metaapp.common.serialize.item.Result;

/**
 * The package folder already holds the files: nothing is staged, the package is registered.
 */
public class InstalledPackageTask extends InstallTask {

    public InstalledPackageTask(String packageName, ProgressTracker.Callback progress, Result result, long installSid) {
        super(packageName, progress, result, installSid);
    }

    /**
     * Done at once with nothing staged; result comes back unchanged.
     */
    @Override
    public Result execute() {
        markInstallDone();
        return result;
    }
}
