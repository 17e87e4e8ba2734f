// Stand-in for the desugaring runtime that Android's build tool adds to the app; no registry
// serves it. Prints the stack trace as the platform would.
package com.google.devtools.build.android.desugar.runtime;

public class ThrowableExtension {

    public static void printStackTrace(Throwable throwable) {
        throwable.printStackTrace();
    }
}
