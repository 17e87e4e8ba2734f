package core.meta.metaapp.common.serialize.item;

import core.meta.metaapp.common.utils.ByteRange;
import core.meta.metaapp.common.zip.CentralDirectoryReader;
import core.meta.metaapp.common.zip.ZipLocalEntry;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The local entries of a zip file.
 */
public class ZipInfo {
    public List<ZipLocalEntry> segments = new ArrayList<>();

    /**
     * Reads the entries of the file; false when it isn't a zip.
     */
    public boolean tryGetInfo(String apkPath) {
        // segments is replaced only on success; when either lookup fails it keeps its earlier
        // value, which is an empty list on a fresh instance.
        File file = new File(apkPath);
        ByteRange cd = CentralDirectoryReader.findCentralDirectory(file);
        if (cd == null) {
            return false;
        }
        List<ZipLocalEntry> entries = CentralDirectoryReader.readEntries(file, cd);
        if (entries == null) {
            return false;
        }
        segments = entries;
        return true;
    }
}
