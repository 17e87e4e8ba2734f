/*
 * Fetches only chosen parts of a remote zip through HTTP Range requests into a local file that
 * mirrors the remote byte offsets. probeRange sizes the local file to the remote length, downloads
 * the last 4 KiB and asks CentralDirectoryReader for the central directory range; fetchEntries
 * downloads that range and parses its entries; downloadEntries then writes selected entries at
 * their own offsets. Because every piece lands at its remote offset, the reader can treat the
 * sparse local file as the whole archive. Every method returns null or false on failure instead of
 * throwing.
 */
package core.meta.metaapp.common.zip;

import com.tencent.ados.FileMover;
import com.tencent.ados.HttpClientConfigs;
import com.tencent.ados.InstallLog;

import core.meta.metaapp.common.utils.ByteRange;
import core.meta.metaapp.common.utils.MiscUtils;

import java.io.File;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.List;

import okhttp3.Request;
import okhttp3.Response;

public class ZipDownloader {

    public static List<ZipLocalEntry> fetchEntries(String apkUrl, File tempFile) {
        ByteRange tailRange = probeRange(apkUrl, tempFile);
        return fetchEntries(apkUrl, tempFile, tailRange);
    }

    /**
     * Writes the range at tailRange.getStart() so the central directory sits where the reader
     * expects, then parses entries from the local copy. A null tailRange, as probeRange gives on
     * failure, ends in the catch and a null result.
     */
    public static List<ZipLocalEntry> fetchEntries(String apkUrl, File tempFile, ByteRange tailRange) {
        Request request;
        RandomAccessFile raf = null;
        Response response = null;
        InputStream in = null;
        try {
            request = new Request.Builder()
                    .url(apkUrl)
                    .header("RANGE", tailRange.toRangeHeader())
                    .build();
            response = HttpClientConfigs.LONG_TIMEOUT.execute(request);
            // Returning early here still reaches the finally block, which closes the response.
            // Only a 206 holds the range; an error or the whole file would land at a wrong offset.
            if (response.code() != 206 || response.body() == null) {
                return null;
            }
            raf = new RandomAccessFile(tempFile, "rw");
            raf.seek(tailRange.getStart());
            in = response.body().byteStream();
            byte[] buffer = new byte[16384];
            int len;
            while ((len = in.read(buffer)) != -1) {
                raf.write(buffer, 0, len);
            }
            return CentralDirectoryReader.readEntries(tempFile, tailRange);
        } catch (Throwable e) {
            e.printStackTrace();
        } finally {
            MiscUtils.closeQuietly(raf, in, response);
        }
        return null;
    }

    /**
     * Fetches the entry list first when none is given. Only entries the filter accepts are
     * downloaded, each into its own offset; the first non-206 reply ends with false, leaving
     * earlier entries already written. Returns true when every accepted entry was written,
     * including when the filter accepts none.
     */
    public static boolean downloadEntries(
            String apkUrl,
            List<ZipLocalEntry> entries, File tempFile,
            EntryFilter filter
    ) {
        if (entries == null) {
            InstallLog.logInfo("downloadZipLocalFileWithZipLocalFileList list is null");
            entries = fetchEntries(apkUrl, tempFile);
            if (entries == null) {
                InstallLog.logWarn("getInfo return list is null");
                return false;
            }
        }
        Request request;
        RandomAccessFile raf = null;
        Response response = null;
        InputStream in = null;
        try {
            raf = new RandomAccessFile(tempFile, "rw");
            for (ZipLocalEntry entry : entries) {
                if (!filter.on(entry)) {
                    continue;
                }
                request = new Request.Builder()
                        .header("RANGE", entry.toRangeHeader())
                        .url(apkUrl)
                        .build();
                response = HttpClientConfigs.LONG_TIMEOUT.execute(request);
                InstallLog.logInfo("download", entry.getName(), response.code());
                if (response.code() != 206 || response.body() == null) {
                    return false;
                }
                raf.seek(entry.getStart());
                byte[] buffer = new byte[16384];
                int len;
                in = response.body().byteStream();
                while ((len = in.read(buffer)) != -1) {
                    raf.write(buffer, 0, len);
                }
                // Closes each reply once its body is copied, since the loop reassigns response and
                // finally only closes the last one.
                response.close();
            }
            return true;
        } catch (Throwable e) {
            e.printStackTrace();
        } finally {
            MiscUtils.closeQuietly(raf, in, response);
        }
        return false;
    }

    public static ByteRange probeRange(String apkUrl, File tempFile) {
        Request request;
        Response infoResponse = null;
        Response response = null;
        InputStream in = null;
        RandomAccessFile raf = null;
        try {
            if (tempFile.getParentFile().exists()) {
                InstallLog.logInfo("getInfo", apkUrl);
            }
            // This plain GET is used only for its content length; its body is never read and the
            // reply is closed in finally.
            request = new Request.Builder().url(apkUrl).build();
            infoResponse = HttpClientConfigs.LONG_TIMEOUT.execute(request);
            if (infoResponse.body() == null) {
                return null;
            }
            long apkFileLength = infoResponse.body().contentLength();
            InstallLog.logInfo("file length", apkFileLength);
            FileMover.prepareFile(tempFile);
            raf = new RandomAccessFile(tempFile, "rw");
            // Presizing to the remote length lets later seeks reach any remote offset.
            raf.setLength(apkFileLength);
            // Only the last 4 KiB are fetched to locate the central directory
            long offset = apkFileLength - 4096L;
            // For a 1,000,000-byte file this spans 995904 to 1000000, sent as
            // "bytes=995904-999999".
            ByteRange testSeg = new ByteRange(offset, apkFileLength);
            InstallLog.logInfo("testSeg", testSeg.toRangeHeader());
            request = new Request.Builder()
                    .url(apkUrl)
                    .header("RANGE", testSeg.toRangeHeader())
                    .build();
            response = HttpClientConfigs.LONG_TIMEOUT.execute(request);
            if (response.code() != 206 || response.body() == null) {
                return null;
            }
            raf.seek(offset);
            in = response.body().byteStream();
            byte[] buffer = new byte[16384];
            int len;
            while ((len = in.read(buffer)) != -1) {
                raf.write(buffer, 0, len);
            }
            // The reader is given the tail segment just written, and its result, possibly null, is
            // returned as is.
            ByteRange centralDirectory = CentralDirectoryReader.findCentralDirectory(
                    tempFile, testSeg);
            InstallLog.logInfo("centralDirectory seg", centralDirectory);
            return centralDirectory;
        } catch (Throwable e) {
            e.printStackTrace();
        } finally {
            MiscUtils.closeQuietly(raf, infoResponse, response, in);
        }
        return null;
    }

    public interface EntryFilter {
        boolean on(ZipLocalEntry entry);
    }
}
