/*
 * Each add ORs its flag into the set and records the flag and its description in two lists that
 * stay index-aligned. remove clears bits and drops the entries it fully covers, and merge replays
 * another Result's entries. Each method that touches the fields synchronizes on the instance, so
 * one Result can be filled from several threads.
 */
package core.meta.metaapp.common.serialize.item;

import java.util.ArrayList;
import java.util.List;

/**
 * The outcome of an operation: a set of flag bits, each added with a description. No flag at all
 * means success, so is(0) is true only then.
 */
public class Result {
    public static final long GO_NEXT = 1L;
    public static final long TRY_NEXT_INSTALL_TASK = 1L << 1;
    public static final long PACKAGE_CACHE_NOT_READY = 1L << 2;
    public static final long SOMETHING_NULL = 1L << 3;
    public static final long SOMETHING_WRONG = 1L << 4;
    public static final long INTERRUPTED = 1L << 5;

    private final String name;
    private long flags = 0L;
    private final List<Long> descriptionFlags = new ArrayList<>();
    private final List<String> descriptions = new ArrayList<>();

    public Result(String name) {
        this.name = name;
    }

    public synchronized Result add(long flag, String description) {
        flags |= flag;
        descriptionFlags.add(flag);
        descriptions.add(description);
        return this;
    }

    public synchronized boolean is(long flag) {
        // Every bit of flag must be set. With flags GO_NEXT|SOMETHING_WRONG, is(SOMETHING_WRONG)
        // is true but is(SOMETHING_WRONG|INTERRUPTED) is false.
        return flag == 0L ? flags == 0L : (flags & flag) == flag;
    }

    public synchronized Result remove(long flag) {
        flags &= ~flag;
        // Walks backwards so removing an index doesn't shift entries that are still to be visited.
        for (int i = descriptionFlags.size() - 1; i >= 0; i--) {
            // An entry is dropped only when all its bits are being removed. An entry added with
            // GO_NEXT|INTERRUPTED survives remove(GO_NEXT), even though GO_NEXT is cleared from
            // flags.
            if ((descriptionFlags.get(i) & ~flag) == 0L) {
                descriptionFlags.remove(i);
                descriptions.remove(i);
            }
        }
        return this;
    }

    public synchronized Result reset() {
        flags = 0L;
        descriptionFlags.clear();
        descriptions.clear();
        return this;
    }

    public Result merge(Result other) {
        if (other == null || other == this) {
            return this;
        }
        List<Long> otherFlags;
        List<String> otherDescriptions;
        // The other Result is copied under its own lock, and that lock is released before this one
        // is taken. Two Results merging into each other therefore never hold both locks at once.
        synchronized (other) {
            otherFlags = new ArrayList<>(other.descriptionFlags);
            otherDescriptions = new ArrayList<>(other.descriptions);
        }
        synchronized (this) {
            for (int i = 0; i < otherFlags.size(); i++) {
                add(otherFlags.get(i), otherDescriptions.get(i));
            }
        }
        return this;
    }

    public synchronized String description() {
        return name + " " + descriptions;
    }

    @Override
    public String toString() {
        return description();
    }
}
