/*
 * Identifies an APK by a SHA-1 of its central directory bytes only, taken either from a given file
 * or from the base.apk in an app's directory.
 */
package core.meta.metaapp.common.zip;

import android.support.annotation.Keep;

import core.meta.metaapp.common.utils.ByteRange;
import core.meta.metaapp.common.utils.DigestUtils;

import java.io.File;

import meta.core.os.AppPaths;

@Keep
public class ApkParser {
    /**
     * Returns null for a null or missing file or when no central directory is found.
     */
    public static String getApkHash(File apkFile) {
        if (apkFile == null || !apkFile.exists()) {
            return null;
        }
        // 仅对CentralDirectory做散列
        ByteRange cdRange = CentralDirectoryReader.findCentralDirectory(apkFile);
        if (cdRange == null) {
            return null;
        }
        return DigestUtils.SHA1.digest(apkFile, cdRange);
    }

    public static String getApkHash(String packageName) {
        File pluginDir = AppPaths.getAppDir(packageName);
        File apkFile = new File(pluginDir, "base.apk");
        return getApkHash(apkFile);
    }


}
