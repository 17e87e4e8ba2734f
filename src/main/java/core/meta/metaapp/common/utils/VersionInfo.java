/*
 * Holds the version code, version name, channel id and bigApk flag, which putInfo copies into a
 * map. The static current instance is chosen once at class initialisation. When Mode.CURRENT is 3,
 * it is read by reflection from host app classes through MetaCore's context; otherwise it is a
 * fixed core entry.
 */
package core.meta.metaapp.common.utils;

import android.content.Context;

import com.tencent.ados.InstallLog;

import core.meta.metaapp.clvoc.client.MetaCore;
import core.meta.metaapp.setting.Mode;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Map;

public class VersionInfo {
    public static VersionInfo current;
    public final String channelId;
    public final boolean bigApk;
    public final String versionName;
    public final int versionCode;
    
    public VersionInfo(int versionCode, String versionName, String channelId, boolean bigApk) {
        this.versionCode = versionCode;
        this.versionName = versionName;
        this.channelId = channelId;
        this.bigApk = bigApk;
        InstallLog.debug("FE-Info", "init with", this.versionCode, this.versionName, this.channelId, this.bigApk);
    }
    
    static {
        Context context = MetaCore.get().getContext();
        if (Mode.CURRENT == 3) {
            // Class initialisation runs only once, so if no context is set yet, current stays
            // null; nothing in this class assigns it again.
            if (context == null) {
                current = null;
                InstallLog.warn("FE-Info", "FEInfo static init before MetaCore set Context value");
            } else {
                current = loadFromContext(MetaCore.get().getContext());
            }
        } else {
            current = new VersionInfo(1, "core", "core", false);
        }
    }
    
    // Reads version and channel data from the host app's classes by reflection.
    private static VersionInfo loadFromContext(Context context) {
        ClassLoader classLoader = context.getClassLoader();
        // Any failure here, such as a missing class, method or field or a value of the wrong type,
        // yields the placeholder with version 0, name "0", a null channel and false.
        try {
            Class<?> confUtil = Class.forName("com.meta.xyx.utils.ConfUtil", true, classLoader);
            String channelId = invokeStaticMethod(confUtil, "getChannelId", new Class[]{Context.class}, context);
            // The Boolean result is unboxed here; a null or non-Boolean return throws and falls
            // through to the catch.
            boolean bigApk = invokeStaticMethod(confUtil, "isBigAPK", new Class[]{Context.class}, context);
            Class<?> buildConfig = Class.forName("com.meta.xyx.BuildConfig", true, classLoader);
            int versionCode = getStaticField(buildConfig, "VERSION_CODE");
            String versionName = getStaticField(buildConfig, "VERSION_NAME");
            return new VersionInfo(versionCode, versionName, channelId, bigApk);
        } catch (Throwable e) {
            return new VersionInfo(0, "0", null, false);
        }
    }
    
    private static <T> T getStaticField(Class<?> cls, String name) throws Throwable {
        Field declaredField = cls.getDeclaredField(name);
        declaredField.setAccessible(true);
        // get(null) reads a static field. The unchecked cast only fails at the caller's
        // assignment, which is inside its try.
        return (T) declaredField.get(null);
    }
    
    private static <T> T invokeStaticMethod(Class<?> cls, String name, Class<?>[] parameterTypes, Object... args) throws Throwable {
        Method declaredMethod = cls.getDeclaredMethod(name, parameterTypes);
        declaredMethod.setAccessible(true);
        return (T) declaredMethod.invoke(null, args);
    }
    
    public void putInfo(Map<String, Object> map) {
        map.put("versionCode", this.versionCode);
        map.put("versionName", this.versionName);
        map.put("channelId", this.channelId);
        // channelId may be null when loading failed.
        map.put("isBigApk", this.bigApk);
    }
}
