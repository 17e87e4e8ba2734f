/*
 * Process-wide facade for package queries. Installed state and the installed list come from
 * PackageRegistry. Streaming status comes from whether streaming_base.ini exists in the package
 * folder, and readiness comes from PackageCache. Uninstalling unregisters the package first, then
 * deletes its folder.
 */
package core.meta.metaapp.clvoc.client;

import android.content.Context;

import com.tencent.ados.AppContext;
import com.tencent.ados.FileMover;

import core.meta.metaapp.clvoc.server.item.PackageCache;

import java.io.File;
import java.util.List;

import meta.core.os.AppPaths;
import meta.core.remote.InstalledAppInfo;
import meta.core.server.pm.PackageRegistry;

public class MetaCore {
    private static final MetaCore INSTANCE = new MetaCore();

    public static MetaCore get() {
        return INSTANCE;
    }

    public Context getContext() {
        return AppContext.getContext();
    }

    public boolean isAppInstalled(String packageName) {
        return PackageRegistry.getPackage(packageName) != null;
    }

    public List<InstalledAppInfo> getInstalledApps(int flags) {
        return PackageRegistry.getPackages();
    }

    public void uninstallPackage(String packageName) {
        PackageRegistry.unregister(packageName);
        FileMover.delete(AppPaths.getPackageDir(packageName));
    }

    public boolean isStreamingApk(String packageName) {
        // Only the presence of the file counts; its contents are not read here.
        return new File(AppPaths.getPackageDir(packageName), "streaming_base.ini").exists();
    }

    public boolean isReadPersistenceDataComplete() {
        return PackageCache.isReady();
    }
}
