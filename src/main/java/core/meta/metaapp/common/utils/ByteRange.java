/*
 * Holds a half-open byte span, start inclusive and end exclusive, that can be written to and read
 * back from a ByteArray and turned into an HTTP Range header. The fields are volatile, and the
 * methods that combine both fields are synchronized.
 */
package core.meta.metaapp.common.utils;

import core.meta.metaapp.common.serialize.base.IBytesSer;
import core.meta.metaapp.common.serialize.item.ByteArray;

public class ByteRange implements IBytesSer {

    protected volatile long start;
    protected volatile long end;

    public ByteRange() {
    }

    public ByteRange(long start, long end) {
        this.start = start;
        this.end = end;
    }

    /**
     * Reads the two longs in the same order serialize writes them, start then end.
     */
    @Override
    public void deserialize(ByteArray ba) {
        start = ba.readLong();
        end = ba.readLong();
    }

    @Override
    public void serialize(ByteArray ba) {
        ba.write(start);
        ba.write(end);
    }

    @Override
    public synchronized String toString() {
        return "[range=" + start + "-" + end + "]";
    }

    @Override
    public int version() {
        return 0;
    }

    public void setStart(long start) {
        this.start = start;
    }

    public void setEnd(long end) {
        this.end = end;
    }

    public synchronized void setLength(long len) {
        this.end = this.start + len;
    }

    public long getStart() {
        return start;
    }

    public long getEnd() {
        return end;
    }

    public synchronized long getLength() {
        return this.end - this.start;
    }

    public synchronized boolean isValid() {
        return this.start < this.end;
    }

    /**
     * Converts the exclusive end to HTTP's inclusive one: start 100 and end 200 give
     * "bytes=100-199", which covers getLength() = 100 bytes.
     */
    public synchronized String toRangeHeader() {
        return "bytes=" + start + "-" + (end - 1);
    }
}
