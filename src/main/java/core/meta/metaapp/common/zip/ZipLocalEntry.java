package core.meta.metaapp.common.zip;

import core.meta.metaapp.common.utils.ByteRange;

/**
 * A zip entry's name and the span of its local header and data.
 */
public class ZipLocalEntry extends ByteRange {
    private final String name;

    public ZipLocalEntry(String name, long start, long end) {
        super(start, end);
        this.name = name;
    }

    public String getName() {
        return name;
    }

    @Override
    public synchronized String toString() {
        // Name followed straight by the range's own text, with no separator.
        return name + super.toString();
    }
}
