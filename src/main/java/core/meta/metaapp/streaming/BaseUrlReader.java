/*
 * Looks up the base download URL for a package by reading streaming_base.ini in its package
 * directory and returning the trimmed text after the first line starting with baseUrl=, or null
 * when the file or that line is absent.
 */
package core.meta.metaapp.streaming;

import com.tencent.ados.FileStore;

import java.io.File;

import meta.core.os.AppPaths;

public class BaseUrlReader {

    public static String getBaseUrl(String packageName) {
        File dir = AppPaths.getPackageDir(packageName);
        File iniFile = new File(dir, "streaming_base.ini");
        if (!iniFile.exists()) return null;
        for (String line : FileStore.readLines(iniFile)) {
            if (line.startsWith("baseUrl=")) {
                String[] parts = line.split("=", 2);
                return parts[1].trim();
            }
        }
        return null;
    }

}
