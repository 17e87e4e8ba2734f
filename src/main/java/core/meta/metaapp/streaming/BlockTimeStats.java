/*
 * Counts wait lengths in seconds into cumulative ten-second buckets plus an over-60 counter.
 * autoKibana uploads them with the package name and APK hash as one event. reset zeroes the counts
 * and leaves params as they are.
 */
package core.meta.metaapp.streaming;

import bridge.core.KibanaHelper;

import java.util.HashMap;
import java.util.Map;

public class BlockTimeStats {

    private final Map<String, Object> params = new HashMap<>();

    /**
     * buckets[k] counts waits under (k+1)*10 seconds, so bucket 0 maps to below_10_sec and bucket
     * 5 to below_60_sec.
     */
    private final int[] buckets = new int[6];

    private int over60 = 0;

    public BlockTimeStats(String packageName, String apkHash) {
        params.put("packageName", packageName);
        params.put("apkHash", apkHash);
    }

    /**
     * Uploads only when anything was recorded.
     */
    public void autoKibana() {
        int total = over60;
        for (int b : buckets) {
            total += b;
        }
        // With counts present, the keys below_10_sec through below_60_sec and over_60_sec are
        // written into params and then uploaded.
        if (total == 0) return;
        for (int i = 0; i < 6; i++) {
            params.put(String.format("below_%s_sec", (i + 1) * 10), buckets[i]);
        }
        params.put(String.format("over_%s_sec", 60), over60);
        KibanaHelper.upload("meta_streaming_block_time_distribution", params);
    }

    public void parse(int seconds) {
        if (seconds < 60) {
            // Cumulative counting: a wait counts in every below_N with N above it, so 25 s raises
            // buckets 2 to 5 (below_30 to below_60).
            int i = seconds / 10;
            // The clamp sends negative seconds to bucket 0, so such a wait raises all six buckets.
            i = Math.max(0, Math.min(5, i));
            for (int j = i; j < 6; j++) {
                buckets[j] += 1;
            }
        }
        else {
            // A wait of exactly 60 seconds or longer lands only in over60 and in no below bucket.
            over60 += 1;
        }
    }

    public void reset() {
        for (int i = 0; i < 6; i++) {
            buckets[i] = 0;
        }
        this.over60 = 0;
    }
}
