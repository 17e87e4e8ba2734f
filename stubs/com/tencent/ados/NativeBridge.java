// Stand-in for the native streaming engine, a shared library that hooks the plug-in's file
// reads. No native library is loaded (enabled is false); the base download is done in Java, and
// since no plug-in process runs here, no reads are observed.
package com.tencent.ados;

import core.meta.metaapp.common.utils.ByteRange;
import core.meta.metaapp.streaming.RequiredSegmentsInfo;
import core.meta.metaapp.streaming.ZipReadInfo;

import java.io.File;
import java.io.RandomAccessFile;

import okhttp3.Request;
import okhttp3.Response;

public class NativeBridge {
    public static final boolean enabled = false;
    private static final long CHUNK = 1024 * 1024;

    private static String baseUrl;
    private static File baseApk;
    private static long length;
    private static long offset;

    public static void setDebug(boolean debug) {
    }

    public static void setCollectEnabled(boolean collect) {
    }

    /**
     * Learns the length of baseUrl and starts filling baseApk from it; non-zero when it doesn't
     * answer.
     */
    public static synchronized int downloadBase(String baseUrl, File baseApk, File sequenceBytes, File streamingBytes) {
        Request request = new Request.Builder().url(baseUrl).build();
        try (Response response = HttpClientConfigs.MEDIUM_TIMEOUT.execute(request)) {
            long contentLength = response.body().contentLength();
            if (!response.isSuccessful() || contentLength < 0) {
                return 1;
            }
            NativeBridge.baseUrl = baseUrl;
            NativeBridge.baseApk = baseApk;
            NativeBridge.length = contentLength;
            NativeBridge.offset = 0;
            return 0;
        } catch (Throwable e) {
            return 2;
        }
    }

    /**
     * Fetches the next range into baseApk at the same offset; true once the whole file is there,
     * or when nothing was started.
     */
    public static synchronized boolean downloadNextChunk() {
        if (baseUrl == null || offset >= length) {
            return true;
        }
        ByteRange range = new ByteRange(offset, Math.min(length, offset + CHUNK));
        Request request = new Request.Builder().url(baseUrl).header("Range", range.toRangeHeader()).build();
        try (Response response = HttpClientConfigs.MEDIUM_TIMEOUT.execute(request);
             RandomAccessFile raf = new RandomAccessFile(baseApk, "rw")) {
            byte[] bytes = response.body().bytes();
            if (response.code() != 206 || bytes.length != range.getLength()) {
                return false;
            }
            raf.seek(offset);
            raf.write(bytes);
            offset = range.getEnd();
        } catch (Throwable e) {
            return false;
        }
        return offset >= length;
    }

    public static void collectReadInfo(ZipReadInfo info) {
    }

    public static void collectRequiredSegments(RequiredSegmentsInfo info) {
    }
}
