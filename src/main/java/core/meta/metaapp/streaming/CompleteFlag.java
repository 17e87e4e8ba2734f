/*
 * Persists a per-package completion flag as a one-boolean serialized object in the file s_ok under
 * the app directory. The shared INSTANCE is both the data carrier and the read target.
 * makeComplete sets the field and writes it. isComplete clears the field, lets readObject fill it
 * through deserialize, then returns it, so both methods are synchronized over that one field.
 */
package core.meta.metaapp.streaming;

import com.tencent.ados.FileStore;

import core.meta.metaapp.common.serialize.base.BytesSer;
import core.meta.metaapp.common.serialize.item.ByteArray;

import java.io.File;

import meta.core.os.AppPaths;

public class CompleteFlag extends BytesSer {

    public static final CompleteFlag INSTANCE = new CompleteFlag();

    private boolean complete = false;

    @Override
    protected void deserialize(ByteArray b) {
        complete = b.readBool();
    }

    public synchronized boolean isComplete(String packageName) {
        // Cleared first so a missing or unreadable file reads as not complete.
        complete = false;
        File file = new File(AppPaths.getAppDir(packageName), "s_ok");
        FileStore.readObject(file, INSTANCE);
        return complete;
    }

    public synchronized void makeComplete(String packageName) {
        complete = true;
        File file = new File(AppPaths.getAppDir(packageName), "s_ok");
        FileStore.writeObject(file, INSTANCE);
    }

    @Override
    protected void serialize(ByteArray b) {
        b.write(complete);
    }

    @Override
    protected int version() {
        return 0;
    }
}
