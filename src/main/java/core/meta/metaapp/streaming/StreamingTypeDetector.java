/*
 * Classifies an installed package's engine by the native libraries in its app lib directory. It
 * returns -1 when the package is not installed, and otherwise the code of the first test that
 * matches: 3, then 1, then 2, with 0 when none match. getTypeString maps those codes to labels and
 * any other value to ERROR.
 */
package core.meta.metaapp.streaming;

import core.meta.metaapp.clvoc.client.MetaCore;

import java.io.File;
import java.io.FilenameFilter;

import meta.core.os.AppPaths;

public class StreamingTypeDetector {

    public static int getType(String packageName) {
        if (!MetaCore.get().isAppInstalled(packageName)) {
            return -1;
        }
        File lib = new File(AppPaths.getAppDir(packageName), "lib");
        // Order settles overlaps: a lib folder holding libunity.so gives 3 even if it also holds
        // cocos2d files.
        if (isUnity(lib)) return 3;
        if (isAdobeAir(packageName, lib)) return 1;
        if (isCocos(lib)) return 2;
        return 0;
    }

    public static String getTypeString(int type) {
        switch (type) {
            case 1:
                return "ADOBE_AIR";
            case 2:
                return "COCOS";
            case -1:
                return "NOT_INSTALLED";
            case 0:
                return "OTHER";
            case 3:
                return "UNITY";
            default:
                return "ERROR";
        }
    }

    private static boolean isAdobeAir(String packageName, File lib) {
        // Both the air. package prefix and liblibCore.so are needed.
        if (!packageName.startsWith("air.")) return false;
        return new File(lib, "liblibCore.so").exists();
    }

    private static boolean isCocos(File lib) {
        String[] names = lib.list(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                return name.contains("cocos2d");
            }
        });
        // list returns null when lib is not a readable directory, which counts as no match.
        return names != null && names.length > 0;
    }

    private static boolean isUnity(File lib) {
        return new File(lib, "libunity.so").exists();
    }

}
