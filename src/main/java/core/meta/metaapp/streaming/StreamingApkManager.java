/*
 * Fetches and caches streaming-install metadata from the server through StreamingApiClient. The
 * package list comes from /getListV1 with up to three attempts and counts as fresh for one hour.
 * getInfo asks /getInfoV1 only for packages on that list, caches each StreamingInfo for an hour,
 * and returns it only when its version string is "9". StreamingInfo holds the parsed JSON,
 * including a chunk list of StreamingChunk objects whose file name, priority, threshold and
 * download flag come from the ChunkTypes tables. packageList and infoCache are each guarded by
 * their own monitor, while syncing and lastSyncTime are volatile values read outside them.
 */
package core.meta.metaapp.streaming;

import android.annotation.SuppressLint;

import com.tencent.ados.AsyncExecutor;
import com.tencent.ados.FileStore;
import com.tencent.ados.HttpApi;
import com.tencent.ados.InstallLog;
import com.tencent.ados.NativeBridge;

import core.meta.metaapp.common.utils.MiscUtils;
import core.meta.metaapp.common.utils.VersionInfo;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class StreamingApkManager {

    /**
     * One chunk entry: the six numbers from the server plus attributes looked up in ChunkTypes by
     * type at construction, so unknown types get the ChunkTypes defaults.
     */
    public static class StreamingChunk {
        public final long pos;
        public final long size;
        public final int type;
        public final int crc;
        public final long contentOffset;
        public final long contentSize;
        
        public final String typeName;
        public final String fileName;
        public final int priority;
        public final long downloadNextThreshold;
        public final boolean needDownload;

        public StreamingChunk(long pos, long size, int type, int crc, long contentOffset, long contentSize) {
            this.pos = pos;
            this.size = size;
            this.type = type;
            this.crc = crc;
            this.contentOffset = contentOffset;
            this.contentSize = contentSize;

            this.typeName = ChunkTypes.getName(type);
            this.fileName = ChunkTypes.getFileName(type);
            this.priority = ChunkTypes.getPriority(type);
            this.downloadNextThreshold = ChunkTypes.getDownloadNextThreshold(type);
            this.needDownload = ChunkTypes.needDownload(type);
        }

        /**
         * Collects each bracketed group of exactly six comma-separated integers, each optionally
         * negative, with no spaces, and ignores the text between groups; for example,
         * "[[0,4096,2,7,0,4096],[4096,100,6,0,0,100]]" yields two chunks, of types 2 and 6.
         */
        public static List<StreamingChunk> parseLine(String s) {
            InstallLog.log("MetaStreamingApkChunk", "segments", s);
            Pattern p = Pattern.compile("\\[(-?)\\d+,(-?)\\d+,(-?)\\d+,(-?)\\d+,(-?)\\d+,(-?)\\d+]");
            Matcher matcher = p.matcher(s);
            List<StreamingChunk> list = new ArrayList<>();
            while (matcher.find()) {
                String x = matcher.group();
                list.add(StreamingChunk.parseSingle(x));
            }
            return list;
        }

        /**
         * Reads up to six integers in order. Each missing one becomes -1, except crc, which
         * becomes 0. A type or crc outside int range throws NumberFormatException.
         */
        public static StreamingChunk parseSingle(String s) {
            InstallLog.log("MetaStreamingApkChunk", "single", s);
            Pattern p = Pattern.compile("(-?)\\d+");
            Matcher m = p.matcher(s);

            long pos = m.find() ? Long.parseLong(m.group()) : -1;
            long size = m.find() ? Long.parseLong(m.group()) : -1;
            int type = m.find() ? Integer.parseInt(m.group()) : -1;
            int crc = m.find() ? Integer.parseInt(m.group()) : 0;
            long contentOffset = m.find() ? Long.parseLong(m.group()) : -1;
            long contentSize = m.find() ? Long.parseLong(m.group()) : -1;
            return new StreamingChunk(pos, size, type, crc, contentOffset, contentSize);
        }

        @Override
        public String toString() {
            return "{" +
                    "pos=" + pos +
                    ", size=" + size +
                    ", type=" + type +
                    ", crc=" + crc +
                    ", contentOffset=" + contentOffset +
                    ", contentSize=" + contentSize +
                    '}';
        }

        public void show() {
            InstallLog.log("MetaStreamingApk Chunk", this);
        }
    }

    /**
     * Server metadata for one package. loadTime is set at construction and is not part of the
     * saved file, so isOutOfDate counts from when the object was built.
     */
    public static class StreamingInfo {
        public final String version;
        public final String packageName;
        public final String metaUrl;
        public final String baseUrl;
        public final long metaSize;
        public final long baseSize;
        public final List<StreamingChunk> segments;
        public final List<String> icons;

        public long loadTime;

        public StreamingInfo() {
            this("", "", "", "", 0L, 0L, null, null);
        }

        public StreamingInfo(String packageName, String metaUrl, String baseUrl, long metaSize, long baseSize) {
            this("", packageName, metaUrl, baseUrl, metaSize, baseSize, null, null);
        }

        public StreamingInfo(String version, String packageName, String metaUrl, String baseUrl, long metaSize, long baseSize, List<StreamingChunk> segments, List<String> icons) {
            this.version = version;
            this.packageName = packageName;
            this.metaUrl = metaUrl;
            this.baseUrl = baseUrl;
            this.metaSize = metaSize;
            this.baseSize = baseSize;
            this.segments = segments;
            this.icons = icons;
            this.loadTime = MiscUtils.now();
        }

        /**
         * @throws Throwable any exceptions
         */
        public StreamingInfo(JSONObject j) throws Throwable {
            // Each of the eight keys is read with a throwing getter, so a missing key fails the
            // whole construction. Segments and icons arrive as strings and are parsed here.
            this(
                    j.getString("version"),
                    j.getString("packageName"),
                    j.getString("metaUrl"),
                    j.getString("baseUrl"),
                    j.getLong("metaSize"),
                    j.getLong("baseSize"),
                    StreamingChunk.parseLine(j.getString("segments")),
                    parseIcons(j.getString("icons")));
        }

        /**
         * Drops the first and last character, meaning the brackets, then splits on commas and
         * trims each part; for example, "[a.png, b.png]" gives a.png and b.png. Items keep any
         * quotes they had, and "[]" gives one empty string.
         */
        private static List<String> parseIcons(String s) {
            String[] parts = s.substring(1, s.length() - 1).split(",");
            List<String> list = new ArrayList<>();
            for (String part : parts) {
                list.add(part.trim());
            }
            return list;
        }

        public boolean isOutOfDate() {
            long now = MiscUtils.now();
            // 3600_000 ms is one hour.
            return (now - loadTime) > 3600_000;
        }

        public boolean isVersionOK() {
            // Matches the streamingVersion value "9" sent with both server requests.
            return version.equals("9");
        }

        /**
         * Reads key=value lines and sets the field with the same name by reflection, parsing the
         * value to long for long fields and assigning the raw string otherwise. An unknown key or
         * a bad number logs and returns false, keeping the fields already set. This is the format
         * save writes.
         */
        public boolean load(File file) {
            for (String line : FileStore.readLines(file)) {
                String[] parts = line.split("=", 2);
                String key = parts[0];
                String value = parts[1];
                Object v = value;
                try {
                    Field field = StreamingInfo.class.getDeclaredField(key);
                    field.setAccessible(true);
                    Class<?> t = field.getType();
                    if (t == long.class) {
                        v = Long.parseLong(value);
                    }
                    field.set(this, v);
                } catch (Throwable e) {
                    e.printStackTrace();
                    return false;
                }
            }
            return true;
        }

        /**
         * Writes only five fields in the key=value form that load reads; version, segments and
         * icons are not saved.
         */
        public boolean save(File file) {
            String s = "";
            s += "packageName=" + packageName + "\n";
            s += "metaUrl=" + metaUrl + "\n";
            s += "baseUrl=" + baseUrl + "\n";
            s += "metaSize=" + metaSize + "\n";
            s += "baseSize=" + baseSize + "\n";
            return FileStore.writeText(file, s);
        }

        public void show() {
            InstallLog.log("MetaStreamingApk Info", packageName);
            InstallLog.log("MetaStreamingApk Info", metaUrl, metaSize);
            InstallLog.log("MetaStreamingApk Info", baseUrl, baseSize);
            for (StreamingChunk segment : segments) {
                segment.show();
            }
        }
    }

    /**
     * Static tables mapping a chunk type code to its name, file name, priority, download-next
     * threshold and whether it is downloaded; each getter returns a default for codes missing from
     * its table.
     */
    public static class ChunkTypes {
        @SuppressLint("UseSparseArrays")
        private static final Map<Integer, String> namesByType = new HashMap<>();
        
        @SuppressLint("UseSparseArrays")
        private static final Map<Integer, String> fileNamesByType = new HashMap<>();

        @SuppressLint("UseSparseArrays")
        private static final Map<Integer, Integer> prioritiesByType = new HashMap<>();

        @SuppressLint("UseSparseArrays")
        private static final Map<Integer, Long> thresholdsByType = new HashMap<>();

        private static final Set<Integer> needDownloadTypes = new HashSet<>();

        static {
            // Maps each declared int field of ChunkTypes to its name, keyed by the field's value;
            // any field that can't be read statically is skipped.
            synchronized (namesByType) {
                Field[] fields = ChunkTypes.class.getDeclaredFields();
                for (Field field : fields) {
                    if (field.getType() == int.class) {
                        try {
                            Integer value = (Integer) field.get(null);
                            String name = field.getName();
                            namesByType.put(value, name);
                        } catch (Throwable  ignored) {
                            // ignored
                        }
                    }
                }
            }

            synchronized (fileNamesByType) {
                fileNamesByType.put(1, "lib.7z");
                fileNamesByType.put(2, "fake.apk");
                fileNamesByType.put(3, "hole.zip");

                // Types 4 and 5 share streaming.bytes; only one of them is marked for download,
                // chosen below by NativeBridge.enabled.
                fileNamesByType.put(5, "streaming.bytes");
                fileNamesByType.put(4, "streaming.bytes");
                fileNamesByType.put(6, "sequence.bytes");

                fileNamesByType.put(7, "base.info");
            }

            synchronized (prioritiesByType) {
                // Order values: type 2 gets 0, type 1 gets 1, and types 3 to 7 get 2 to 6; unknown
                // types get Integer.MAX_VALUE.
                prioritiesByType.put(2, 0);
                prioritiesByType.put(1, 1);
                prioritiesByType.put(3, 2);
                prioritiesByType.put(4, 3);
                prioritiesByType.put(5, 4);
                prioritiesByType.put(6, 5);
                prioritiesByType.put(7, 6);
            }

            synchronized (thresholdsByType) {
                // 128 * 1024 = 131072 for types 1 and 2, 1024 for type 3, and 1048576 for types 4
                // to 7; unknown types also get 1024.
                thresholdsByType.put(1, 128 * 1024L);
                thresholdsByType.put(2, 128 * 1024L);

                thresholdsByType.put(3, 1024L);

                thresholdsByType.put(5, 1024 * 1024L);
                thresholdsByType.put(4, 1024 * 1024L);
                thresholdsByType.put(6, 1024 * 1024L);

                thresholdsByType.put(7, 1024 * 1024L);
            }

            synchronized (needDownloadTypes) {
                needDownloadTypes.add(1);
                needDownloadTypes.add(2);
                needDownloadTypes.add(3);
                // Type 4 when NativeBridge.enabled is true, else type 5; type 7 is never in the
                // set.
                needDownloadTypes.add(NativeBridge.enabled ? 4 : 5);
                needDownloadTypes.add(6);
            }
        }

        static String getName(int type) {
            return namesByType.containsKey(type) ? namesByType.get(type) : "UNKNOWN";
        }

        public static String getFileName(int type) {
            return fileNamesByType.containsKey(type) ? fileNamesByType.get(type) : "unknown";
        }

        public static int getPriority(int type) {
            return prioritiesByType.containsKey(type) ? prioritiesByType.get(type) : Integer.MAX_VALUE;
        }

        static long getDownloadNextThreshold(int type) {
            return thresholdsByType.containsKey(type) ? thresholdsByType.get(type) : 1024L;
        }

        static boolean needDownload(int type) {
            return needDownloadTypes.contains(type);
        }
    }

    /**
     * Per-package StreamingInfo cache; an entry older than an hour is removed when it is read.
     */
    private static final Map<String, StreamingInfo> infoCache = new HashMap<>();

    /**
     * Package names from the last successful list sync; an empty set means no sync has succeeded
     * yet.
     */
    private static final Set<String> packageList = new HashSet<>();

    private static volatile long lastSyncTime = 0;

    /**
     * Set by syncList for its whole run; autoGetList0 and syncList return early while it is true.
     */
    private static volatile boolean syncing = false;

    public static void asyncAutoGetList() {
        autoGetList0(true);
    }

    /**
     * Skips the fetch while a sync is running, or when the list is non-empty and was synced less
     * than an hour ago; otherwise runs syncList on AsyncExecutor or on the caller's thread.
     */
    private static void autoGetList0(boolean async) {
        if (syncing) return;
        synchronized (packageList) {
            if (packageList.size() > 0 && (MiscUtils.now() - lastSyncTime) < 3600_000) {
                return;
            }
        }
        if (syncing) return;
        if (async) {
            AsyncExecutor.execute(StreamingApkManager::syncList);
        }
        else {
            syncList();
        }
    }

    /**
     * Returns null for a package not on the synced list, for a failed fetch, or for a version
     * other than "9". A call made while the list is empty only starts a background sync and
     * returns null.
     */
    public static StreamingInfo getInfo(String packageName) {
        StreamingInfo info = StreamingApkManager.getInfoFromList(packageName);
        if (info == null || !info.isVersionOK()) {
            return null;
        }
        else {
            return info;
        }
    }

    private static StreamingInfo getInfo0(String packageName) {
        try {
            HttpApi.Params params = new HttpApi.Params()
                    .add("streamingVersion", "9")
                    .add("packageName", packageName);
            // The response is cached only when the HTTP call succeeds and its JSON success field
            // is true; a false success falls through to the final warning and null.
            HttpApi.Response response = StreamingApiClient.instance.get("/getInfoV1", params);
            if (response.isSuccess()) {
                InstallLog.log("MetaStreamingApk", "as string", response.getString());
                InstallLog.log("MetaStreamingApk", "as json", response.getJson());
                JSONObject obj = response.getJson();
                if (obj.getBoolean("success")) {
                    StreamingInfo streamingInfo = new StreamingInfo(obj);
                    synchronized (infoCache) {
                        infoCache.put(packageName, streamingInfo);
                        return streamingInfo;
                    }
                }
            }
            else {
                InstallLog.warn("MetaStreamingApk", "getInfo0 failed", response.getError());
                return null;
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        InstallLog.warn("MetaStreamingApk", "getInfo0 final null");
        return null;
    }

    private static StreamingInfo getInfoByCache(String packageName) {
        synchronized (infoCache) {
            InstallLog.log("MetaStreamingApk", "getInfoByCache", "size", infoCache.size());
            if (infoCache.containsKey(packageName)) {
                StreamingInfo streamingInfo = infoCache.get(packageName);
                // A stale entry is removed and fetched again; if the new fetch fails, no cache
                // entry remains for the package.
                if (!streamingInfo.isOutOfDate()) {
                    return streamingInfo;
                }
                infoCache.remove(packageName);
            }
        }
        return getInfo0(packageName);
    }

    private static StreamingInfo getInfoFromList(String packageName) {
        synchronized (packageList) {
            InstallLog.log("MetaStreamingApk", "getInfoFromList", packageName, "size", packageList.size());
            // With an empty list this starts an async sync and returns null right away, so the
            // caller has to ask again after the sync lands.
            if (packageList.size() <= 0) {
                autoGetList0(true);
                InstallLog.log("MetaStreamingApk", "getInfoFromList list empty");
                return null;
            }
            else {
                if (!packageList.contains(packageName)) {
                    InstallLog.log("MetaStreamingApk", "getInfoFromList list not contains");
                    return null;
                }
            }
        }
        return getInfoByCache(packageName);
    }

    /**
     * Returns a copy, so callers can iterate it while a sync rewrites the set.
     */
    public static Set<String> getList() {
        synchronized (packageList) {
            return new HashSet<>(packageList);
        }
    }

    public static void show() {
        synchronized (packageList) {
            InstallLog.log("MetaStreamingApk", "------- list -------");
            for (String s : packageList) {
                InstallLog.log("MetaStreamingApk", s);
            }
        }

        synchronized (infoCache) {
            for (StreamingInfo info : infoCache.values()) {
                info.show();
            }
        }
    }

    public static void syncAutoGetList() {
        autoGetList0(false);
    }

    /**
     * Clears syncing once syncList0 returns; syncList0 catches Throwable on each attempt.
     */
    private static void syncList() {
        if (syncing) return;
        syncing = true;
        syncList0(3);
        syncing = false;
    }

    private static void syncList0(int retry) {
        // Pre-decrement: a start of 3 makes attempts with retry 2, 1 and 0, and the fourth call
        // returns at once, so at most three requests are sent. Each failure or exception recurses
        // with the reduced value.
        if (--retry < 0) return;
        InstallLog.log("MetaStreamingApk", "syncList0 retry", retry);
        try {
            HttpApi.Body body = new HttpApi.Body();
            HttpApi.Params params = body.add("streamingVersion", "9");
            // Adds the current VersionInfo fields to the same parameter map that holds
            // streamingVersion.
            VersionInfo.current.putInfo(params.params);
            HttpApi.Response response = StreamingApiClient.instance.post("/getListV1", body);
            if (!response.isSuccess()) {
                syncList0(retry);
                return;
            }
            String s = response.getString();
            // Expects an array of quoted names: strips the outer brackets, splits on commas, trims
            // each item, then strips its quotes; for example, ["a.b", "c.d"] gives a.b and c.d.
            String[] list = s.substring(1, s.length() - 1).split(",");
            synchronized (packageList) {
                // The set is replaced under the lock, and lastSyncTime moves only when parsing
                // gets this far, so a failed sync leaves the one-hour freshness window as it was.
                packageList.clear();
                for (String item : list) {
                    item = item.trim();
                    packageList.add(item.substring(1, item.length() - 1));
                }
                lastSyncTime = MiscUtils.now();
                InstallLog.log("MetaStreamingApk", "syncList0 success", "list size", packageList.size());
            }
        } catch (Throwable e) {
            e.printStackTrace();
            syncList0(retry);
        }
    }
}
