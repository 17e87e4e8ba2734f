/*
 * Answers install questions for the app manager, mostly by delegating to MetaCore. isAppInstalled
 * checks the registry, while isAppInstalledCheckFile only looks for package.ini on disk, so the
 * two answers can differ. The streaming list keeps installed packages that have streaming_base.ini
 * and are not flagged complete.
 */
package core.meta.metaapp.clvoc.server.override;

import core.meta.metaapp.clvoc.client.MetaCore;
import core.meta.metaapp.streaming.CompleteFlag;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import meta.core.os.AppPaths;
import meta.core.remote.InstalledAppInfo;

public class MAppManagerService {
    private static final MAppManagerService INSTANCE = new MAppManagerService();

    public static MAppManagerService get() {
        return INSTANCE;
    }

    public boolean isAppInstalled(String packageName) {
        return MetaCore.get().isAppInstalled(packageName);
    }

    public boolean isAppInstalledCheckFile(String packageName) {
        return new File(AppPaths.getPackageDir(packageName), "package.ini").exists();
    }

    /**
     * The installed streaming packages whose base.apk isn't complete yet.
     */
    public List<String> getInstalledStreamingNeedPreDownloadPackageNames() {
        List<String> names = new ArrayList<>();
        for (InstalledAppInfo info : MetaCore.get().getInstalledApps(0)) {
            // The streaming check runs first, so the complete flag is only checked for streaming
            // packages.
            if (MetaCore.get().isStreamingApk(info.packageName) && !CompleteFlag.INSTANCE.isComplete(info.packageName)) {
                names.add(info.packageName);
            }
        }
        return names;
    }
}
