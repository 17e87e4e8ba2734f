package com.tencent.ados;

import core.meta.metaapp.common.G.constant.InstallDirs;

import java.io.File;

public class InstallPreparer {

    /**
     * Clears what an earlier try left in the package's staging folder.
     */
    public static void prepareFreshInstall(String packageName) {
        // Same folder InstallTask.getStagingDir uses; a missing folder is fine.
        FileMover.delete(new File(InstallDirs.STAGING_DIR, packageName));
    }
}
