package com.tencent.ados;

/**
 * Lazily creates one instance on the first get() and returns it from then on.
 */
public abstract class Singleton<T> {
    /**
     * volatile so another thread never sees a half-built instance; a null from create() is retried
     * on the next get.
     */
    private volatile T instance;

    protected abstract T create();

    public T get() {
        if (instance == null) {
            synchronized (this) {
                if (instance == null) {
                    instance = create();
                }
            }
        }
        return instance;
    }
}
