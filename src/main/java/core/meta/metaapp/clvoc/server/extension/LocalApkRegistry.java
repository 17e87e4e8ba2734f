package core.meta.metaapp.clvoc.server.extension;

import android.content.pm.PackageManager;

import com.tencent.ados.AppContext;

public class LocalApkRegistry {
    private static final LocalApkRegistry INSTANCE = new LocalApkRegistry();

    public static LocalApkRegistry getInstance() {
        return INSTANCE;
    }

    /**
     * The APK of the package as installed on the device, or null when it isn't.
     */
    public String getApkPath(String packageName) {
        try {
            // sourceDir is the base APK only; split APK paths are kept elsewhere in
            // ApplicationInfo.
            return AppContext.getContext().getPackageManager().getApplicationInfo(packageName, 0).sourceDir;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }
}
