/*
 * Builds plug-in paths under the host's files folder plus meta: per-user package folders at
 * user/<id>/<package> and a cache folder.
 */
package meta.core.os;

import com.tencent.ados.AppContext;

import java.io.File;

/**
 * The folders of the installed plug-ins, under the host context's files folder.
 */
public class AppPaths {

    public static File getRoot() {
        return new File(AppContext.getContext().getFilesDir(), "meta");
    }

    /**
     * Example: user 3 and com.a give meta/user/3/com.a; an empty package name gives the user
     * folder itself, which PackageRegistry lists.
     */
    public static File getPackageDirForId(int userId, String packageName) {
        return new File(getRoot(), "user/" + userId + "/" + packageName);
    }

    public static File getPackageDir(String packageName) {
        return getPackageDirForId(0, packageName);
    }

    public static File getAppDir(String packageName) {
        return getPackageDirForId(0, packageName);
    }

    public static File getCacheDir() {
        return new File(getRoot(), "cache");
    }
}
