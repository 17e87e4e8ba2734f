/*
 * Uploads a file to remote storage with a token fetched from the HTTP API and cached in a static
 * field shared by all callers. The whole token fetch and upload runs under tokenLock, so uploads
 * from different threads go one at a time. A 401 drops the cached token so the next attempt
 * fetches a new one.
 */
package core.meta.metaapp.common.utils;

import android.os.SystemClock;

import com.qiniu.android.http.ResponseInfo;
import com.qiniu.android.storage.Configuration;
import com.qiniu.android.storage.UploadManager;
import com.tencent.ados.HttpApi;

import java.io.File;

public class StreamingUploader {
    private static final HttpApi client = new HttpApi("https://www.streaming-host.example/streaming/");
    private static UploadManager uploadManager = null;
    private static String token = null;
    private static final Object tokenLock = new Object();
    private static final UploadCallback NO_OP = success -> {
    };

    /**
     * Created once on first use; synchronized so concurrent callers share one instance.
     */
    private static synchronized UploadManager getUploadManager() {
        if (uploadManager == null) {
            uploadManager = new UploadManager(new Configuration.Builder().build());
        }
        return uploadManager;
    }


    /**
     * A null callback is replaced with NO_OP; the count of 2 allows two attempts before the
     * callback hears false.
     */
    public static void upload(File file, String fileKey, UploadCallback callback) {
        if (callback == null) {
            callback = NO_OP;
        }
        uploadWithRetry(file, fileKey, callback, 2);
    }

    /**
     * Each call spends one attempt: with 2, the first call runs with 1 left, a retry with 0, and a
     * further retry reaches -1 and reports false. A missing or empty file returns at once without
     * calling the callback.
     */
    private static void uploadWithRetry(File file, String fileKey,
                                        UploadCallback callback, int retryTime) {
        if (!file.exists() || file.length() == 0) {
            return;
        }
        retryTime--;
        if (retryTime < 0) {
            try {
                callback.on(false);
            } catch (Throwable e) {
                e.printStackTrace();
            }
            return;
        }
        boolean shouldRetry = false;
        synchronized (tokenLock) {
            SystemClock.sleep(2L);
            // 获取token
            if (token == null) {
                token = client.get("base/getStreamingApkToken", new HttpApi.Params()).getString();
            }
            if (token == null) {
                shouldRetry = true;
            } else {
                ResponseInfo rs = getUploadManager().syncPut(file, fileKey, token, null);
                // Failures other than a missing token or a 401 are not retried; the callback
                // hears false.
                if (rs.isOK()) {
                    callback.on(true);
                } else if (rs.statusCode == 401) {
                    token = null;
                    shouldRetry = true;
                } else {
                    callback.on(false);
                }
            }
        }
        if (shouldRetry) {
            uploadWithRetry(file, fileKey, callback, retryTime);
        }
    }

    public interface UploadCallback {
        void on(boolean success);
    }
}
