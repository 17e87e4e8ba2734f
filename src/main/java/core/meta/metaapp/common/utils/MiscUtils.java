/*
 * Gathers small static helpers used across the app: file opening and existence checks, quiet
 * closing and clearing, ABI selection, reflective array printing, intent and bundle logging, Wi-Fi
 * checks and collection filtering. Most helpers catch Throwable and return null, false, a default
 * or nothing instead of throwing, so callers must check results rather than expect exceptions. The
 * logging helpers feed each other: logIntent passes the component to logComponent and the extras
 * to logBundle, which uses arrayToString for array values.
 */
package core.meta.metaapp.common.utils;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;

import com.tencent.ados.InstallLog;
import com.tencent.ados.FileMover;
import com.tencent.ados.ItemMatcher;
import com.tencent.ados.Task;

import core.meta.metaapp.clvoc.client.MetaCore;

import java.io.Closeable;
import java.io.File;
import java.io.RandomAccessFile;
import java.lang.reflect.Array;
import java.nio.Buffer;
import java.util.Collection;
import java.util.Iterator;
import java.util.Set;

public class MiscUtils {

    private static final String[] EMPTY_STRINGS = new String[0];
    private static final String[] SUPPORTED_ABIS = {"arm64-v8a", "armeabi-v7a", "armeabi",};

    public static long now() {
        return System.currentTimeMillis();
    }

    /**
     * Returns null when opening fails for any reason; in "rw" mode the file is first passed to
     * FileMover.prepareFile.
     */
    public static RandomAccessFile openRandomAccessFile(File file, String mode) {
        try {
            if ("rw".equals(mode)) {
                FileMover.prepareFile(file);
            }
            return new RandomAccessFile(file, mode);
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Indexes the array from Thread.getStackTrace for the current thread; an index at or past its
     * length gives null.
     */
    public static StackTraceElement getStackTraceElement(int index) {
        StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
        if (stackTrace.length > index) {
            return stackTrace[index];
        }
        return null;
    }


    /**
     * Prints at most limit items of any array type, then prefixes the full length and marks cut
     * output: an int[] {1, 2, 3} with limit 2 gives "len = 3 | 1, 2,  ...". A non-array, or a null
     * argument whose exception is caught, gives null.
     */
    public static String arrayToString(Object array, int limit) {
        try {
            if (array.getClass().isArray()) {
                int len = Array.getLength(array);
                int count = Math.min(len, limit);
                StringBuilder builder = new StringBuilder();
                for (int i = 0; i < count; i++) {
                    Object item = Array.get(array, i);
                    if (item != null) {
                        builder.append(item.toString());
                        builder.append(", ");
                    } else {
                        builder.append("null, ");
                    }
                }
                builder.insert(0, "len = " + len + " | ");
                if (len > count) {
                    builder.append(" ...");
                }
                return builder.toString();
            }
        } catch (Throwable ignored) {
        }
        return null;
    }

    /**
     * Chooses which of the offered ABIs to load. The first pass takes each device ABI, primary
     * then secondary, finds it in SUPPORTED_ABIS and accepts the first offered ABI from that
     * position onward, so older compatible ABIs act as fallbacks: a device reporting arm64-v8a
     * offered {armeabi, armeabi-v7a} gets armeabi-v7a. The second pass accepts an exact match to a
     * device ABI not in SUPPORTED_ABIS. Null or empty input, or no match, gives null.
     */
    public static String pickSupportedAbi(Collection<String> abis) {
        if (abis != null) {
            if (abis.size() == 0) {
                return null;
            }
        } else {
            return null;
        }
        String[] cpuAbis = new String[]{Build.CPU_ABI, Build.CPU_ABI2};
        for (String cpuAbi : cpuAbis) {
            for (int i = 0; i < SUPPORTED_ABIS.length; i++) {
                if (cpuAbi.equals(SUPPORTED_ABIS[i])) {
                    for (int j = i; j < SUPPORTED_ABIS.length; j++) {
                        for (String abi : abis) {
                            if (abi.equals(SUPPORTED_ABIS[j])) {
                                return abi;
                            }
                        }
                    }
                }
            }
        }
        for (String cpuAbi : cpuAbis) {
            for (String abi : abis) {
                if (abi.equals(cpuAbi)) {
                    return abi;
                }
            }
        }
        return null;
    }

    /**
     * Any Throwable from the task is swallowed.
     */
    public static void runQuietly(Task runnable) {
        try {
            runnable.execute();
        } catch (Throwable t) {
        }
    }

    public static void logIntent(String tag, Intent intent) {
        logIntent(tag, "", intent);
    }

    public static void logComponent(String tag, String subTag, ComponentName component) {
        try {
            InstallLog.log(tag, subTag, "COMPONENT", component.getPackageName(), component.getClassName());
        } catch (Throwable ignored) {
        }
    }

    /**
     * Each intent getter is guarded on its own so one failure still leaves the other fields
     * logged; a null intent logs nothing.
     */
    public static void logIntent(String tag, String subTag, Intent intent) {
        if (intent == null) {
            return;
        }
        String action = null;
        try {
            action = intent.getAction();
        } catch (Throwable ignored) {
        }
        ComponentName component = null;
        try {
            component = intent.getComponent();
        } catch (Throwable ignored) {
        }
        Bundle extras = null;
        try {
            extras = intent.getExtras();
        } catch (Throwable ignored) {
        }
        InstallLog.log(tag, subTag, ">>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>");
        InstallLog.log(tag, subTag, "ACTION", action);
        logComponent(tag, subTag, component);
        logBundle(tag, subTag, extras);
        InstallLog.log(tag, "<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<");
    }

    /**
     * Nested Bundle values are logged by recursion instead of as one entry; array values are also
     * printed up to 32 items. A failure stops the walk and logs the exception under the tag.
     */
    public static void logBundle(String tag, String subTag, Bundle extras) {
        if (extras == null) {
            return;
        }
        try {
            Set<String> keys = extras.keySet();
            for (String key : keys) {
                Object v = extras.get(key);
                if (v != null) {
                    Class aCls = v.getClass();
                    if (aCls.equals(Bundle.class)) {
                        logBundle(tag, subTag, (Bundle)v);
                    } else {
                        InstallLog.log(tag, subTag, "EXTRAS", aCls.getSimpleName(), ":", key, "=", v);
                        String array = arrayToString(v, 32);
                        if (array != null) {
                            InstallLog.log(tag, subTag, "array:", array);
                        }
                    }
                }
            }
        } catch (Throwable e) {
            InstallLog.log(tag, e.toString());
        }
    }

    public static void closeQuietly(Closeable... closeables) {
        closeAllQuietly(closeables);
    }

    /**
     * clear() resets position and limit for reuse; it does not erase contents. Null buffers are
     * skipped.
     */
    public static void clearQuietly(Buffer... buffers) {
        for (Buffer buffer : buffers) {
            if (buffer != null) {
                try {
                    buffer.clear();
                } catch (Throwable ignored) {
                }
            }
        }
    }

    /**
     * Blank paths and any exception count as missing, so only an existing file returns false.
     */
    public static boolean isMissingFile(String path) {
        try {
            if (!isBlank(path)) {
                return !new File(path).exists();
            }
        } catch (Throwable e) {
            return true;
        }
        return true;
    }

    /**
     * Needs a collection whose iterator supports remove; returns true when at least one item
     * matched and was removed, judged by the size change.
     */
    public static <T> boolean removeMatching(Collection<T> collection, ItemMatcher<T> matcher) {
        int size = collection.size();
        Iterator<T> iterator = collection.iterator();
        while (iterator.hasNext()) {
            T item = iterator.next();
            if (matcher.test(item)) {
                iterator.remove();
            }
        }
        return collection.size() != size;
    }

    /**
     * Reads Wi-Fi state through the context from MetaCore; defaultValue is returned when the
     * connectivity service is missing or anything throws, while a null network info means not
     * connected.
     */
    public static boolean isWifiConnected(boolean defaultValue) {
        try {
            Context context = MetaCore.get().getContext();
            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (connectivityManager == null) {
                InstallLog.logError("isWifi", "connectivityManager == null");
                return defaultValue;
            }
            NetworkInfo networkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            return networkInfo != null && networkInfo.isConnected();
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return defaultValue;
    }

    /**
     * Closes each non-null element in turn; a failing close does not stop the rest.
     */
    public static void closeAllQuietly(Closeable[] closeables) {
        for (Closeable closeable : closeables) {
            if (closeable != null) {
                try {
                    closeable.close();
                } catch (Throwable ignored) {
                }
            }
        }
    }

    /**
     * Whitespace-only strings count as blank.
     */
    public static boolean isBlank(String str) {
        return str == null || str.trim().length() == 0;
    }
}
