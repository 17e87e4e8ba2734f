/*
 * Holds only Callback, the hook that receives an operation's Result.
 */
package core.meta.metaapp.common.progress;

import core.meta.metaapp.common.serialize.item.Result;

public class ProgressTracker {

    public interface Callback {
        void onResult(Result result);
    }
}
