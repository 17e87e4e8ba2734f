package core.meta.metaapp.clvoc.server.extension;

import core.meta.metaapp.common.serialize.item.AppInfo;
import core.meta.metaapp.streaming.PreDownloadManager;

public class AppService {
    /**
     * Single shared instance, built when the class loads.
     */
    private static final AppService INSTANCE = new AppService();

    /**
     * Asks the installer to start pre-downloading streaming packages.
     */
    public static class StreamingPreDownloadAppInfo extends AppInfo {
    }

    public static AppService get() {
        return INSTANCE;
    }

    /**
     * Holds the pre-download back while a foreground download needs the network.
     */
    public void pauseDownload() {
        // Passes the same fixed value to waitTime on every call.
        PreDownloadManager.INSTANCE.get().waitTime(2048L);
    }
}
