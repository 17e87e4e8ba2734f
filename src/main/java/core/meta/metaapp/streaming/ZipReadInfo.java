/*
 * Tracks, for each entry of a zip file, the earliest read sequence reported for it and whether any
 * read of it carried the UI flag, and persists this through BytesSer. The constructor copies entry
 * ranges from a ZipInfo, and sortAllWithFileSequence puts them in offset order. addInf buffers
 * reported reads, and collectInfo folds the buffer into the entries. It writes the file when
 * something changed or once the 30-second mark passes, at most once per second. Loaded instances
 * carry the elapsed collection time that the upload side filters on.
 */
package core.meta.metaapp.streaming;

import android.support.annotation.Keep;
import android.util.Log;

import com.tencent.ados.FileStore;
import com.tencent.ados.InstallLog;

import core.meta.metaapp.common.serialize.base.BytesSer;
import core.meta.metaapp.common.serialize.item.ByteArray;
import core.meta.metaapp.common.serialize.item.ZipInfo;
import core.meta.metaapp.common.utils.MiscUtils;
import core.meta.metaapp.common.zip.ZipLocalEntry;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class ZipReadInfo extends BytesSer {

    /**
     * Start and end bound a half-open byte range. The name is shown by toString but not
     * serialized, so loaded segments keep "-".
     */
    static class ZipSegment {
        public String name = "-";
        public int start = -1;
        public int end = -1;
        public int sequence = Integer.MAX_VALUE;
        public boolean ui = false;
        public boolean matched = false;

        public synchronized void deserialize(ByteArray input) {
            start = input.readInt();
            end = input.readInt();
            sequence = input.readInt();
            ui = input.readBool();
            matched = input.readBool();
        }

        public synchronized void serialize(ByteArray output) {
            output.write(start);
            output.write(end);
            output.write(sequence);
            output.write(ui);
            output.write(matched);
        }

        @Override
        public String toString() {
            return name + " [" + start + '-' + end + "]" + sequence + ':' + (ui ? "ui" : "--");
        }
    }

    public Header header = new Header();
    public String fileName = null;
    public String tag = null;
    public final List<ZipSegment> segments = new ArrayList<>();
    /**
     * Set when the instance is built, so a loaded instance measures age from the time it was
     * loaded.
     */
    public final long createdAt = MiscUtils.now();
    /**
     * Milliseconds between creation and the last save. It is persisted and read back by
     * deserialize.
     */
    public long elapsed = 0;
    public final File file;
    private boolean dirty = false;
    /**
     * Reads reported since the last collectInfo. They are never serialized.
     */
    private List<ZipSegment> pending = new ArrayList<>();
    private long lastSaveTime = 0;

    public ZipReadInfo(ZipInfo zipInfo, File file) {
        this(file);
        if (zipInfo == null) {
            InstallLog.i("ZipReadInfo", "ctor zipInfo is null");
            return;
        }
        for (ZipLocalEntry src : zipInfo.segments) {
            ZipSegment target = new ZipSegment();
            target.start = (int) src.getStart();
            target.end = (int) src.getEnd();
            target.name = src.getName();
            this.segments.add(target);
        }
    }

    public ZipReadInfo(File file) {
        this.file = file;
    }

    @Keep
    public synchronized void addInf(int start, int end, int sequence, boolean canUI) {
        ZipSegment segment = new ZipSegment();
        segment.start = start;
        segment.end = end;
        segment.sequence = sequence;
        segment.ui = canUI;
        pending.add(segment);
    }

    public synchronized void collectInfo() {
        // pendings按起始顺序排序，过滤掉多余的记录
        Collections.sort(pending, (o1, o2) -> o1.start - o2.start);
        // Assumes the segments are sorted by start. For each entry, sorted pending reads that
        // start in [start, end) are merged and removed, and the scan breaks at the first read
        // starting at or past end. For example, entry [100, 200) with reads at 120 (sequence 3)
        // and 150 (sequence 7, ui) ends with sequence 3 and ui true.
        for (ZipSegment curr : segments) {
            Iterator<ZipSegment> iterator = pending.iterator();
            while (iterator.hasNext()) {
                ZipSegment read = iterator.next();
                if (read.start >= curr.start && read.start < curr.end) {
                    if (read.ui) {
                        curr.ui = true;
                        dirty = true;
                    }
                    if (read.sequence < curr.sequence) {
                        curr.sequence = read.sequence;
                        dirty = true;
                    }
                    iterator.remove();
                } else if (read.start >= curr.end) {
                    break;
                }
            }
            // Stops scanning entries once every read has been consumed.
            if (pending.size() == 0) {
                break;
            }
        }
        // Reads that fell in no entry, such as those in gaps between entries, are dropped here.
        pending.clear();

        final long now = MiscUtils.now();
        if (now - lastSaveTime < 1000) { // 频率控制在最多每秒写一次
            return;
        }
        long elapsed = now - createdAt;
        final long N = 30000; // 30秒补充一次记录
        // Saves when data changed. It also saves once when the stored elapsed is still under 30
        // seconds but the real age is over, so a quiet run still records having passed 30 seconds.
        // After that save, the first condition stays false.
        if ((this.elapsed <  N && elapsed > N)
            || dirty) {
            save();
        }
    }

    @Override
    protected synchronized void deserialize(ByteArray input) {
        header.deserialize(input);

        fileName = input.readString();
        tag = input.readString();
        elapsed = input.readLong();
        int size = input.readInt();
        segments.clear();
        for (int i = 0; i < size; i++) {
            ZipSegment element  = new ZipSegment();
            element.deserialize(input);
            segments.add(element);
        }
    }

    public synchronized void save() {
        if (file == null) {
            InstallLog.e("ZipReadInfo", "save file is null");
            return;
        }
        if (segments.size() == 0) {
            // 无内容
            return;
        }
        // elapsed and lastSaveTime change only when a write actually happens, which is what the
        // throttle in collectInfo measures against.
        long now = MiscUtils.now();
        elapsed = now - createdAt;
        lastSaveTime = now;
        dirty = false;
        FileStore.writeObject(file, this);
    }

    @Override
    protected synchronized void serialize(ByteArray output) {
        header.serialize(output);

        output.write(fileName);
        output.write(tag);
        output.write(elapsed);
        output.write(segments.size());
        for (ZipSegment segment : segments) {
            segment.serialize(output);
        }
    }

    /**
     * Logs a separator line, then one line per segment with its name, range, sequence and UI mark.
     */
    public void show() {
        InstallLog.w("ZipReadInfo", "-------------------------------------------------------------------------");
        for (ZipSegment segment : segments) {
            Log.i("ZipReadInfo", segment.toString());
        }
    }

    @Override
    protected int version() {
        return 5;
    }

    /**
     * Must run before collectInfo, whose early break depends on this order.
     */
    public synchronized void sortAllWithFileSequence() { // 按照条目在文件中的起始位置重排
        Collections.sort(segments, (o1, o2) -> o1.start - o2.start);
    }
}
