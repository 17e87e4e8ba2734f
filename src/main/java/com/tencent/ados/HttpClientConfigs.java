/*
 * Builds and caches an OkHttpClient per timeout preset, and hands out the three shared presets.
 * Each TimeoutConfig builds its client on first use; rebuild cancels the old client's calls and
 * replaces it with a new one whose connect and write timeouts are one second longer, up to their
 * maxima. Rebuilds that come within 100 of the previous one are ignored.
 */
package com.tencent.ados;

import core.meta.metaapp.common.progress.ProgressState;
import core.meta.metaapp.common.utils.MiscUtils;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.ConnectionPool;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class HttpClientConfigs {

    static final ProgressState IGNORE = new ProgressState(0.0F, "ignore");

    public static class TimeoutConfig {
        private long connectTimeout;
        private long writeTimeout;
        private long maxConnectTimeout;
        private long maxWriteTimeout;

        public TimeoutConfig(long connectTimeout, long writeTimeout, long maxConnectTimeout, long maxWriteTimeout) {
            this.connectTimeout = connectTimeout;
            this.writeTimeout = writeTimeout;
            this.maxConnectTimeout = maxConnectTimeout;
            this.maxWriteTimeout = maxWriteTimeout;
        }

        private volatile OkHttpClient client = null;
        private volatile long lastRebuild = 0;

        /**
         * Synchronized with rebuild, so concurrent first calls build only one client and never see
         * one half replaced.
         */
        public synchronized OkHttpClient getClient() {
            if (client == null) {
                rebuild();
            }
            return client;
        }

        public Response execute(Request request) throws IOException {
            return getClient()
            .newCall(request)
            .execute();
        }

        public synchronized void rebuild() {
            long now = MiscUtils.now();
            // 100毫秒内只允许刷新一次
        if (now - lastRebuild < 100) {
                return;
            }
            // The timestamp is recorded before the checks below, so even the first build throttles
            // a rebuild that follows right after it.
            lastRebuild = now;
            if (client != null) {
                // Cancels both queued and running calls on the old client; callers blocked in
                // execute on it get an IOException.
                client.dispatcher().cancelAll();
                // Timeouts grow only when an existing client is replaced, never on the first
                // build. For SHORT_TIMEOUT, three rebuilds move 8 s to 11 s, and it stops at 30 s.
                if (connectTimeout < maxConnectTimeout) {
                    connectTimeout += 1;
                }
                if (writeTimeout < maxWriteTimeout) {
                    writeTimeout += 1;
                }

            }
            client = new OkHttpClient.Builder()
            .connectTimeout(connectTimeout, TimeUnit.SECONDS)
            .writeTimeout(writeTimeout, TimeUnit.SECONDS)
            .readTimeout(writeTimeout, TimeUnit.SECONDS)
            .connectionPool(new ConnectionPool(16, 60, TimeUnit.SECONDS))
            .build();
        }
    }

    public static TimeoutConfig SHORT_TIMEOUT = new TimeoutConfig(8, 8, 30, 30);

    public static TimeoutConfig LONG_TIMEOUT = new TimeoutConfig(30, 30, 60, 60);

    public static TimeoutConfig MEDIUM_TIMEOUT = new TimeoutConfig(15, 15, 30, 30);
}
