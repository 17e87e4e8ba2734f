package com.tencent.ados;

public class NetworkGuard {

    /**
     * True while the foreground download client has calls running.
     */
    public static boolean isBusy() {
        // Counts running calls only; calls queued on that dispatcher aren't counted.
        return HttpClientConfigs.LONG_TIMEOUT.getClient().dispatcher().runningCallsCount() > 0;
    }
}
