/*
 * Coordinates the collection and upload of read-pattern data for installed apps.
 * startTickStreamingInfoCollect builds a ZipReadInfo and a RequiredSegmentsInfo for one app, and a
 * repeating task lets NativeBridge fill them and flush them to timestamped files. Later,
 * startUpload walks every installed app and asks the server through /isNeedCollect which kinds of
 * data it wants for that APK's hash. It merges all saved files of each kind into one .upload file,
 * hands that file to StreamingUploader, and then deletes both collection directories. An APK is
 * identified by the SHA-1 of its zip central directory.
 */
package core.meta.metaapp.streaming;

import com.tencent.ados.AsyncExecutor;
import com.tencent.ados.FileMover;
import com.tencent.ados.FileStore;
import com.tencent.ados.HttpApi;
import com.tencent.ados.InstallLog;
import com.tencent.ados.NativeBridge;

import core.meta.metaapp.clvoc.client.MetaCore;
import core.meta.metaapp.common.serialize.item.ZipInfo;
import core.meta.metaapp.common.utils.ByteRange;
import core.meta.metaapp.common.utils.DigestUtils;
import core.meta.metaapp.common.utils.MiscUtils;
import core.meta.metaapp.common.utils.StreamingUploader;
import core.meta.metaapp.common.zip.CentralDirectoryReader;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import meta.core.os.AppPaths;
import meta.core.remote.InstalledAppInfo;

import org.json.JSONObject;

public class StreamingAnalyzeManager {

    /**
     * Returns null when the file is missing or no central directory range can be found.
     */
    public static String getApkHash(File file) {
        if (file == null || !file.exists()) {
            return null;
        }

        ByteRange range = CentralDirectoryReader.findCentralDirectory(file);
        return getApkHash(file, range);
    }

    /**
     * Only the bytes of the central directory range are hashed, not the whole APK.
     */
    public static String getApkHash(File file, ByteRange range) {
        if (range == null) {
            return null;
        }

        return DigestUtils.SHA1.digest(file, range);
    }

    /**
     * Native collection is switched on before any work is scheduled. Any error is swallowed so it
     * never reaches the caller. The background task stops silently if the APK's zip info cannot be
     * read.
     */
    public static void startTickStreamingInfoCollect(String originApkPath, String packageName) {
        try {
            NativeBridge.setCollectEnabled(true);
            AsyncExecutor.execute(() -> {
                ZipInfo zipInfo = new ZipInfo();
                if (!zipInfo.tryGetInfo(originApkPath))
                    return;
                File appDir = AppPaths.getAppDir(packageName);
                // Each run writes to a new timestamped subdirectory of the app folder, so runs
                // never overwrite each other. The package name as the leaf lets the uploader find
                // and match them.
                File sequenceFile = new File(appDir, String.format("%s/%s/%s", "sequence_info_v1",
                        MiscUtils.now(), packageName));
                ZipReadInfo zipReadInfo = new ZipReadInfo(zipInfo, sequenceFile);
                // ZipReadInfo.collectInfo stops scanning once a read starts past the current
                // entry, which is only correct when entries are in file order, so this sort must
                // run before the first tick.
                zipReadInfo.sortAllWithFileSequence();
                // MiscUtils.now() is called again here, so this directory's timestamp can differ
                // from the sequence directory's.
                File requirementFile = new File(appDir, String.format("%s/%s/%s",
                        "requirement_info_v1", MiscUtils.now(), packageName));
                RequiredSegmentsInfo requiredInfo = new RequiredSegmentsInfo(requirementFile);

                // The tick scheduler is given 180 seconds and 500 milliseconds. On each call the
                // native side first pushes its reads into both collectors, and then each collector
                // decides whether to write its file.
                AsyncExecutor.tick(180, TimeUnit.SECONDS, 500, TimeUnit.MILLISECONDS,
                        (timeout, cancel) -> {
                    NativeBridge.collectReadInfo(zipReadInfo);
                    zipReadInfo.collectInfo();
                    NativeBridge.collectRequiredSegments(requiredInfo);
                    requiredInfo.collectInfo();
                });
            });
        }
        catch (Throwable err) {
            err.printStackTrace();
        }
    }

    /**
     * Each package is handled in its own try block so one failure does not stop the rest. The
     * collection directories are deleted after every attempt, whether or not the upload succeeded.
     */
    public static void startUpload() {
        AsyncExecutor.execute(() -> {
            List<InstalledAppInfo> list = MetaCore.get().getInstalledApps(0);
            if (list == null) {
                return;
            }
            for (InstalledAppInfo info : list) {
                String packageName = info.packageName;
                try {
                    uploadFor(packageName);
                }
                catch (Throwable err) {
                    err.printStackTrace();
                }
                File dir = AppPaths.getAppDir(packageName);
                File sequenceInfoDir = new File(dir, "sequence_info_v1");
                FileMover.delete(sequenceInfoDir);
                File requirementInfoDir = new File(dir, "requirement_info_v1");
                FileMover.delete(requirementInfoDir);
            }
        });
    }

    /**
     * Only logs the outcome reported to the callback; no retry happens here.
     */
    private static void upload(File file, String waitingUploadDir) {
        StreamingUploader.upload(file,
                waitingUploadDir, (status) -> {
            InstallLog.w("MetaStreamingAnalyzeManager", "upload",
                    status ? "success" : "failure", file);
        });
    }

    /**
     * Writes the URL to apk_url_inf and uploads it keyed by package and APK hash. Nothing is
     * uploaded when base.apk cannot be hashed or the text write fails.
     */
    public static void uploadApkUrl(String packageName, String url) {
        AsyncExecutor.execute(() -> {
            File root = AppPaths.getAppDir(packageName);
            File file = new File(root, "base.apk");
            String apkHash = getApkHash(file);
            if (apkHash == null) {
                return;
            }
            file = new File(root, "apk_url_inf");
            if (!FileStore.writeText(
                    file, url)) {
                return;
            }
            upload(file, String.format("%s/%s/%s"
                    , "apk_url_inf", packageName, apkHash));
        });
    }

    /**
     * Errors from the server call or from reading the JSON propagate, and startUpload catches them
     * per package.
     */
    private static void uploadFor(String packageName) throws Throwable {
        File root = AppPaths.getAppDir(packageName);
        File file = new File(root, "base.apk");
        // 25 * 1024 * 1024 is 26,214,400 bytes. A missing base.apk reports length 0, so it is
        // skipped here too.
        if (file.length() < 25 * 1024 * 1024) {
            return; // 25M 以下不上传
        }

        // Packages whose detected type is 1 are skipped before any hashing or network call.
        if (StreamingTypeDetector.getType(packageName) == 1) {
            return;
        }
        String baseApkHash = getApkHash(file);
        if (baseApkHash == null) {
            return;
        }

        HttpApi.Response result = StreamingApiClient.instance.get("/isNeedCollect", new HttpApi.Params()
                .add("packageName", packageName)
                .add("apkHash", baseApkHash));
        if (!result.isSuccess()) {
            InstallLog.e("MetaStreamingAnalyzeManager", "upload failed for"
                    , packageName, result.getError());
            return;
        }
        JSONObject inf = result.getJson();
        // JSONObject.getBoolean throws when the key is absent, which ends this package's upload
        // through the catch in startUpload.
        if (inf.getBoolean("requirement")) {
            uploadRequirementInfo(root, packageName, baseApkHash);
        }
        // Requirement data has already been sent by this point, so apps already in the streaming
        // config still upload it.
        if (MetaCore.get().isStreamingApk(packageName)) {
            // 已经在流式配置中的，不用再上传顺序信息
            return;
        }
        if (inf.getBoolean("sequence")) {
            uploadSequenceInfo(root, packageName, baseApkHash);
        }
    }

    private static void uploadRequirementInfo(File root, String packageName, String baseApkHash) {
        // Segments are merged under a key of hex start, hex end and the required flag, so start
        // 4096, end 8192 and required true give 1000~2000~1. For a repeated key, the smallest
        // position is kept.
        Map<String, RequiredSegmentsInfo.Segment> segmentMap = new HashMap<>();
        // stats is reset before each file's positions are passed to parse, and autoKibana runs
        // once per file, so each file is measured on its own.
        BlockTimeStats stats = new BlockTimeStats(packageName, baseApkHash);
        for (File infoFile : FileMover.listFiles(new File(root, "requirement_info_v1"))) {
            // Matches when the package name appears anywhere in the full path, not only in the
            // leaf name.
            if (!infoFile.getAbsolutePath().contains(packageName)) {
                continue;
            }
            RequiredSegmentsInfo requiredSegmentsInfo =
                    FileStore.readObject(infoFile
                    , new RequiredSegmentsInfo(null));
            // Files that cannot be loaded are skipped.
            if (requiredSegmentsInfo == null) {
                continue;
            }
            stats.reset();
            for (RequiredSegmentsInfo.Segment segment : requiredSegmentsInfo.segments) {
                stats.parse(segment.position);
                String key = String.format("%x~%x~%s", segment.start
                        , segment.end
                        , segment.required ? "1" : "0");
                if (!segmentMap.containsKey(key)) {
                    segmentMap.put(key, segment);
                    continue;
                }
                RequiredSegmentsInfo.Segment exist = segmentMap.get(key);
                if (segment.position < exist.position) {
                    exist.position = segment.position;
                }
                if (!segment.required) { // required只要有一次不是，就不是了
                    exist.required = false;
                }
            }
            stats.autoKibana();
        }
        // The merged result is saved as <package>.upload inside requirement_info_v1, which
        // startUpload deletes afterwards.
        RequiredSegmentsInfo requiredSegmentsInfo =
                new RequiredSegmentsInfo(
                        new File(root, String.format("%s/%s.upload", "requirement_info_v1"
                                , packageName)));
        requiredSegmentsInfo.segments.addAll(segmentMap.values());
        requiredSegmentsInfo.save();
        uploadWithSHA1(requiredSegmentsInfo.file
                , String.format("%s/%s/%s", "requirement_info_v1", packageName
                , baseApkHash));
    }

    private static void uploadSequenceInfo(File root, String packageName, String baseApkHash) {
        // Uses the same key form as the requirement merge, with the match flag as the last part.
        Map<String, ZipReadInfo.ZipSegment> segmentMap = new HashMap<>();
        for (File infoFile : FileMover.listFiles(new File(root, "sequence_info_v1"))) {
            if (!infoFile.getAbsolutePath().contains(packageName)) {
                continue;
            }
            ZipReadInfo zipReadInfo = FileStore.readObject(infoFile
                    , new ZipReadInfo(null));
            // Files recording under 30,000 ms of collection are skipped. ZipReadInfo.collectInfo
            // forces a save once 30 seconds have passed, so a long enough run leaves a file that
            // qualifies.
            if (zipReadInfo == null || zipReadInfo.elapsed < 30 * 1000L) {
                continue;// 收集时间太短，信息太少
            }
            // True only when the file's leaf name is exactly the package name. Other files were
            // admitted only because their path contains it.
            boolean match = infoFile.getName().equals(packageName);
            for (ZipReadInfo.ZipSegment segment : zipReadInfo.segments) {
                // Entries that were never read keep Integer.MAX_VALUE as their sequence and are
                // left out.
                if (segment.sequence == Integer.MAX_VALUE) {
                    continue;
                }
                segment.matched = match;
                final String key = String.format("%x~%x~%s", segment.start
                        , segment.end
                        , match ? "1" : "0");
                if (!segmentMap.containsKey(key)) {
                    segmentMap.put(key, segment);
                    continue;
                }
                ZipReadInfo.ZipSegment exist = segmentMap.get(key);
                // For a repeated key, the earliest sequence wins, and ui becomes true if any file
                // marked it.
                if (segment.sequence < exist.sequence) {
                    exist.sequence = segment.sequence;
                }
                if (segment.ui) { // ui只要有一次是，就是了
                    exist.ui = true;
                }
                if (!segment.matched) { // matched只要有一次不是，就不是了
                    exist.matched = false;
                }
            }
        }
        ZipReadInfo zipReadInfo = new ZipReadInfo(
                new File(root, String.format("%s/%s.upload", "sequence_info_v1"
                        , packageName)));
        zipReadInfo.segments.addAll(segmentMap.values());
        zipReadInfo.save();
        uploadWithSHA1(zipReadInfo.file
                , String.format("%s/%s/%s", "sequence_info_v1", packageName
                , baseApkHash));
    }

    private static void uploadWithSHA1(File uploadFile, String waitingUploadName) {
        upload(uploadFile, String.format("%s/%s"
                , waitingUploadName
                , DigestUtils.SHA1.digest(uploadFile)));
    }
}
