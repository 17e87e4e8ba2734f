package core.meta.metaapp.common.G.constant;

import java.io.File;

import meta.core.os.AppPaths;

/**
 * STAGING_DIR is fixed at class load; each package gets a subfolder named after it.
 */
public class InstallDirs {

    /**
     * Where install tasks stage a package's files before they are moved into its folder.
     */
    public static final File STAGING_DIR = new File(AppPaths.getRoot(), "staging");
}
