/*
 * Collects errors under a key built from class, method and info, counting repeats and keeping the
 * first and last elapsed times since construction. report uses the Result state, merged with the
 * parent, to decide whether to send anything, and adds reset_count and result_desc to the extras
 * before upload. upload copies the extras and the records, then sends one map per record on a
 * background thread.
 */
package core.meta.metaapp.common.utils;

import bridge.core.KibanaHelper;

import com.tencent.ados.AppContext;
import com.tencent.ados.AsyncExecutor;

import core.meta.metaapp.common.serialize.item.Result;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ErrorCollector extends Result {
    private final long startTime;
    private final Map<String, ErrorRecord> errors;
    private final Map<String, Object> extras;
    private final String name;
    private final Result parent;
    private int resetCount;
    /**
     * Shared parent for every collector built without one.
     */
    private static final Result DEFAULT_PARENT = new Result("errorCollector");

    public ErrorCollector(String name) {
        this(name, DEFAULT_PARENT);
    }

    public ErrorCollector(String name, Result parent) {
        super(name);
        this.startTime = MiscUtils.now();
        this.errors = new HashMap<>();
        this.extras = new HashMap<>();
        this.resetCount = 0;
        this.name = name;
        this.parent = parent;
    }

    @Override 
    public Result reset() {
        // report sends this count as reset_count.
        this.resetCount++;
        return super.reset();
    }

    public void report() {
        // Nothing is sent when no errors were recorded, or when any of the following checks on the
        // merged or current result matches.
        if (this.errors.size() == 0) {
            return;
        }
        if (merge(this.parent).is(0L)) {
            return;
        }
        if (is(Result.INTERRUPTED)) {
            return;
        }
        if (is(Result.GO_NEXT)) {
            return;
        }
        this.extras.put("reset_count", this.resetCount);
        this.extras.put("result_desc", description());
        upload();
    }

    public void record(Class<?> errorClass, String method, String... info) {
        // Times are measured from construction, not as absolute timestamps.
        long time = MiscUtils.now() - this.startTime;
        ErrorRecord errorRecord = new ErrorRecord();
        errorRecord.errorClass = errorClass;
        errorRecord.method = method;
        Collections.addAll(errorRecord.info, info);
        errorRecord.lastTime = time;
        // Same class, method and info in the same order give the same key. Two identical calls
        // leave one record with count 2, the first call's firstTime and the second call's
        // lastTime.
        String key = errorRecord.key();
        if (!this.errors.containsKey(key)) {
            errorRecord.count = 1;
            errorRecord.firstTime = time;
            this.errors.put(key, errorRecord);
            return;
        }
        ErrorRecord existing = this.errors.get(key);
        existing.count = existing.count + 1;
        existing.lastTime = time;
    }

    public void addExtra(String key, Object value) {
        this.extras.put(key, value);
    }

    /**
     * Runs on a background thread, on copies taken here, so later records and extras don't race
     * it. All records write into the one copied extras map, so each upload carries the current
     * record's error_* fields, overwriting the previous record's values.
     */
    public void upload() {
        this.extras.put("process_type", AppContext.ExtendedConstants.getProcessType());
        // process_type goes into the live extras before the copy, so it stays in place for later
        // uploads too.
        Map<String, Object> fields = new HashMap<>(this.extras);
        List<ErrorRecord> records = new ArrayList<>(this.errors.values());
        AsyncExecutor.execute(() -> {
            for (ErrorRecord value : records) {
                value.fill(fields);
                KibanaHelper.upload(this.name, fields);
            }
        });
    }

    private class ErrorRecord {
        Class<?> errorClass;
        String method;
        List<String> info;
        int count;
        long firstTime;
        long lastTime;
        
        private ErrorRecord() {
            this.errorClass = null;
            this.method = null;
            this.info = new ArrayList<>();
            this.count = 0;
            this.firstTime = 0L;
            this.lastTime = 0L;
        }
        
        String key() {
            // The key hashes the class's string form, the method and the info list's text such as
            // [a, b], so the order of info matters.
            String str = this.errorClass + this.method + this.info;
            return DigestUtils.SHA1.digest(str);
        }
        
        void fill(Map<String, Object> map) {
            // Each call overwrites these six keys in the given map.
            map.put("error_class", this.errorClass.toString());
            map.put("error_method", this.method);
            map.put("error_info", this.info.toString());
            map.put("error_count", this.count);
            map.put("error_first_time", this.firstTime);
            map.put("error_last_time", this.lastTime);
        }
    }
}
