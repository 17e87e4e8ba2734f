package core.meta.metaapp.common.G.constant;

import android.app.Application;

public class ExtendedValues {

    /**
     * The name of the process this code runs in.
     */
    public static String getProcessType() {
        // Application.getProcessName needs API level 28 or above.
        return Application.getProcessName();
    }
}
