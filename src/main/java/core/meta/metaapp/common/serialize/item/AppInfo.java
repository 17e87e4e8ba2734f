package core.meta.metaapp.common.serialize.item;

/**
 * What the host knows of a package to install.
 */
public class AppInfo {
    /**
     * Plain mutable fields; nothing here checks or defaults them.
     */
    public String packageName;
    public String path;
    public String apkUrl;
    public boolean forceSkipLocalInstall;
    public boolean noApkStreaming;
}
