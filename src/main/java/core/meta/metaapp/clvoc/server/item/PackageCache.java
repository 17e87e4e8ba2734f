package core.meta.metaapp.clvoc.server.item;

import com.tencent.ados.AppContext;

import meta.core.server.pm.PackageRegistry;

public class PackageCache {

    /**
     * Ready once the context is set and the registered packages are loaded.
     */
    public static boolean isReady() {
        // load() runs only when a context exists, and on every call.
        return AppContext.getContext() != null && PackageRegistry.load();
    }
}
