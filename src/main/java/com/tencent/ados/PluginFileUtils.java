/*
 * Copies a directory tree through FileMover.copy with a filter that keeps an entry only if it lies
 * under src and the name of its top-level folder or file under src contains none of the exclude
 * strings. Any throwable during the copy is printed and reported as false.
 */
package com.tencent.ados;

import java.io.File;

public class PluginFileUtils extends FileMover {
    public static boolean copyFiltered(File src, File dst, final String... excludeChecks) {
        try {
            return copy(src, dst, (s, d) -> {
                final String srcPath = relativeTopDir(src, s);
                if (srcPath == null) {
                    return false;
                }
                // Substring checks, so "cache" also rejects "mycache". With no exclude strings,
                // every entry under src is copied.
                for (String excludeCheck : excludeChecks) {
                    if (srcPath.contains(excludeCheck)) {
                        return false;
                    }
                }
                return true;
            });
        } catch (Throwable e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Returns the first path component of item below root, or null when item's path doesn't start
     * with root's. For root /a/b and item /a/b/lib/x.so it gives "lib"; for item equal to root it
     * gives "".
     */
    public static String relativeTopDir(File root, File item) {
        String rootPath = root.getAbsolutePath();
        String itemPath = item.getAbsolutePath();
        // whether item in root directory
        if (!itemPath.startsWith(rootPath)) {
            return null;
        }
        // possible root /root/demo-dir2
        //          item /root/demo-dir2/main.js
        // after substring:
        //    remainPath /main.js
        String remainPath = itemPath.substring(rootPath.length());
        if (remainPath.startsWith("/")) {
            remainPath = remainPath.substring(1);
        }
        // A slash past the first character means a deeper path, so only the first component is
        // kept.
        if (remainPath.lastIndexOf("/") > 0) {
            remainPath = remainPath.substring(0, remainPath.indexOf("/"));
        }
        return remainPath;
    }
}
