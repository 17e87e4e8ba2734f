/*
 * Records byte ranges reported as read, each with a start, end, position and required flag, and
 * persists them through BytesSer as a header, a count and the fields of each segment. Callers add
 * segments with addInf and then call collectInfo periodically, so the list is written only after
 * it has changed. All list access is synchronized on the instance.
 */
package core.meta.metaapp.streaming;

import android.support.annotation.Keep;

import com.tencent.ados.FileStore;
import com.tencent.ados.InstallLog;

import core.meta.metaapp.common.serialize.base.BytesSer;
import core.meta.metaapp.common.serialize.item.ByteArray;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class RequiredSegmentsInfo extends BytesSer {

    /**
     * Reading and writing use the same field order, so changing only one of the two methods breaks
     * existing files.
     */
    static class Segment {
        int start = 0;
        int end = 0;
        int position = 0;
        boolean required = false;

        public void deserialize(ByteArray input) {
            start = input.readInt();
            end = input.readInt();
            position = input.readInt();
            required = input.readBool();
        }

        public void serialize(ByteArray output) {
            output.write(start);
            output.write(end);
            output.write(position);
            output.write(required);
        }
    }

    private Header header = new Header();
    /**
     * Grows for as long as collection runs, and save writes the whole list each time.
     */
    public List<Segment> segments = new ArrayList<>();
    public final File file;
    private boolean dirty = false;

    public RequiredSegmentsInfo(File file) {
        this.file = file;
    }

    /**
     * The required flag is left false here; only deserialize can set it to true.
     */
    @Keep
    public synchronized void addInf(int start, int end, int position) {
        Segment segment = new Segment();
        segment.start = start;
        segment.end = end;
        segment.position = position;
        segments.add(segment);
        dirty = true;
    }

    /**
     * Skips the write when nothing was added since the last save, so frequent polling costs
     * little. Dirty is cleared even when save returns early because the file is null.
     */
    public synchronized void collectInfo() {
        if (!dirty) {
            return;
        }
        save();
        dirty = false;
    }

    /**
     * Clears the list before reading so a reused instance holds only the file's segments. The
     * count read first decides how many segments follow.
     */
    @Override
    protected synchronized void deserialize(ByteArray input) {
        header.deserialize(input);

        segments.clear();
        int size = input.readInt();
        for (int i = 0; i < size; i++) {
            Segment segment = new Segment();
            segment.deserialize(input);
            segments.add(segment);
        }
    }

    /**
     * A null file marks an instance built only to be read into, so saving it is refused.
     */
    public synchronized void save() {
        if (file == null) {
            InstallLog.w("RequiredSegmentsInfo", "save file is null");
            return;
        }
        if (segments.size() == 0) {
            // 无内容
            return;
        }
        FileStore.writeObject(file, this);
    }

    @Override
    protected synchronized void serialize(ByteArray output) {
        header.serialize(output);

        output.write(segments.size());
        for (Segment segment : segments) {
            segment.serialize(output);
        }
    }

    @Override
    protected int version() {
        return 3;
    }
}
