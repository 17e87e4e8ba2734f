/*
 * Groups the small callback interfaces this package passes around: a no-argument action, an int
 * callback, a typed value callback and a zip entry list transformer.
 */
package com.tencent.ados;

import core.meta.metaapp.common.zip.ZipLocalEntry;

import java.util.List;

public class Callbacks {

    public interface Action {
        public void perform();
    }

    public interface IntCallback {
        public void accept(int flag);
    }

    public interface ValueCallback<T extends CallbackValue> {

        public void accept(T value);

    }

    public interface ListTransformer {
        /**
         * Maps the zip local entries read from an archive to a list of ZipItem values.
         */
        List<ZipItem> transform(List<ZipLocalEntry> source);
    }
}
