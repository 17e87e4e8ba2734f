/*
 * Installs by downloading the whole APK from a URL straight into the staging base.apk through
 * HttpClientConfigs.LONG_TIMEOUT, then staging it. A non-2xx status, a missing body or any
 * exception adds SOMETHING_WRONG and stops the task.
 */
package com.tencent.ados;

import core.meta.metaapp.common.progress.ProgressTracker;
import core.meta.metaapp.common.serialize.item.Result;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import okhttp3.Request;
import okhttp3.Response;

public class UrlDownloadInstallTask extends InstallTask {

    private final String url;

    public UrlDownloadInstallTask(String packageName, String url, ProgressTracker.Callback progress, Result result, long installSid) {
        super(packageName, progress, result, installSid);
        this.url = url;
    }

    @Override
    public Result execute() {
        File base = new File(getStagingDir(), "base.apk");
        try (Response response = HttpClientConfigs.LONG_TIMEOUT.execute(new Request.Builder().url(url).build())) {
            if (!response.isSuccessful() || response.body() == null) {
                return result.add(Result.SOMETHING_WRONG, "download " + url + " failed: HTTP " + response.code());
            }
            FileMover.prepareFile(base);
            // The response is streamed to disk instead of being buffered in memory.
            // REPLACE_EXISTING overwrites any base.apk left by an earlier attempt.
            Files.copy(response.body().byteStream(), base.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (Exception e) {
            return result.add(Result.SOMETHING_WRONG, "download " + url + " failed: " + e);
        }
        return stage(base);
    }
}
