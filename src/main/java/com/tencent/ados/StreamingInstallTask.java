/*
 * Builds a base.apk for a streaming package. It saves the StreamingInfo first and sizes the file
 * to the full APK. Each chunk flagged for download is then fetched with an HTTP Range request,
 * checked for length and CRC32, and written at its offset. Any failed step adds SOMETHING_WRONG
 * and returns at once; stage is called only after every flagged chunk has passed its checks.
 */
package com.tencent.ados;

import core.meta.metaapp.common.progress.ProgressTracker;
import core.meta.metaapp.common.serialize.item.Result;
import core.meta.metaapp.common.utils.ByteRange;
import core.meta.metaapp.streaming.StreamingApkManager;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.zip.CRC32;

import okhttp3.Request;
import okhttp3.Response;

/**
 * Stages streaming_base.ini and a base.apk of the full size holding only the chunks that need
 * downloading now; pre-download fills in the rest later.
 */
public class StreamingInstallTask extends InstallTask {

    private final StreamingApkManager.StreamingInfo info;

    public StreamingInstallTask(StreamingApkManager.StreamingInfo info, ProgressTracker.Callback progress, Result result, long installSid) {
        super(info.packageName, progress, result, installSid);
        this.info = info;
    }

    @Override
    public Result execute() {
        File dir = getStagingDir();
        // Saved before any download, so a failure here stops the task before base.apk is created.
        if (!info.save(new File(dir, "streaming_base.ini"))) {
            return result.add(Result.SOMETHING_WRONG, "save streaming_base.ini failed");
        }
        File base = new File(dir, "base.apk");
        try (RandomAccessFile raf = new RandomAccessFile(base, "rw")) {
            // Sizing the file first lets each chunk be written at its own offset, in any order.
            raf.setLength(info.baseSize);
            for (StreamingApkManager.StreamingChunk chunk : info.segments) {
                if (!chunk.needDownload) {
                    continue;
                }
                Request request = new Request.Builder().url(info.baseUrl)
                        .header("Range", new ByteRange(chunk.pos, chunk.pos + chunk.size).toRangeHeader())
                        .build();
                try (Response response = HttpClientConfigs.LONG_TIMEOUT.execute(request)) {
                    // Only 206 Partial Content is accepted, because a 200 would mean the server
                    // ignored the range.
                    if (response.code() != 206 || response.body() == null) {
                        return result.add(Result.SOMETHING_WRONG, "chunk " + chunk + " failed: HTTP " + response.code());
                    }
                    byte[] bytes = response.body().bytes();
                    CRC32 crc = new CRC32();
                    crc.update(bytes);
                    // Example: a 4096-byte chunk must yield exactly 4096 bytes. The CRC32 value is
                    // narrowed to int before it is compared with chunk.crc.
                    if (bytes.length != chunk.size || (int) crc.getValue() != chunk.crc) {
                        return result.add(Result.SOMETHING_WRONG, "chunk " + chunk + " crc mismatch");
                    }
                    raf.seek(chunk.pos);
                    raf.write(bytes);
                }
            }
        } catch (IOException e) {
            return result.add(Result.SOMETHING_WRONG, "streaming " + info.baseUrl + " failed: " + e);
        }
        // base.apk is already in place, so stage skips the copy and goes straight to reading the
        // signature entries.
        return stage(base);
    }
}
