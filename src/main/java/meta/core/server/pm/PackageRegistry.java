/*
 * Keeps a map of registered package names, filled from packageName= lines in the package.ini of
 * each folder under user 0. Every public method calls load first, which rescans only when the root
 * differs from the one last scanned; a rescan clears the map, dropping names added by register.
 */
package meta.core.server.pm;

import com.tencent.ados.FileStore;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import meta.core.os.AppPaths;
import meta.core.remote.InstalledAppInfo;

/**
 * The registered packages, loaded from the package folders' package.ini files the first time it is
 * used with a root folder, and kept in step by register and unregister.
 */
public class PackageRegistry {
    /**
     * Insertion order is kept, so getPackages lists packages in scan and then registration order;
     * putting an existing name again keeps its place.
     */
    private static final Map<String, InstalledAppInfo> packages = new LinkedHashMap<>();
    private static File loadedRoot = null;

    public static synchronized boolean load() {
        File root = AppPaths.getRoot();
        if (root.equals(loadedRoot)) {
            return true;
        }
        packages.clear();
        File[] dirs = AppPaths.getPackageDirForId(0, "").listFiles();
        if (dirs != null) {
            for (File dir : dirs) {
                for (String line : FileStore.readLines(new File(dir, "package.ini"))) {
                    if (line.startsWith("packageName=")) {
                        // Example: the line packageName= com.a gives com.a after trimming; a
                        // repeated name replaces its earlier entry.
                        String packageName = line.substring("packageName=".length()).trim();
                        packages.put(packageName, new InstalledAppInfo(packageName));
                    }
                }
            }
        }
        loadedRoot = root;
        return true;
    }

    public static synchronized InstalledAppInfo getPackage(String packageName) {
        load();
        return packages.get(packageName);
    }

    public static synchronized List<InstalledAppInfo> getPackages() {
        load();
        // Returns a copy, so changing the list leaves the registry as it is.
        return new ArrayList<>(packages.values());
    }

    public static synchronized void register(String packageName) {
        load();
        packages.put(packageName, new InstalledAppInfo(packageName));
    }

    public static synchronized void unregister(String packageName) {
        load();
        packages.remove(packageName);
    }
}
