/*
 * Holds only the package name of one registered plug-in.
 */
package meta.core.remote;

public class InstalledAppInfo {
    public final String packageName;

    public InstalledAppInfo(String packageName) {
        this.packageName = packageName;
    }
}
