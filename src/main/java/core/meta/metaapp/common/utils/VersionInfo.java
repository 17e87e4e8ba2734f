package core.meta.metaapp.common.utils;

import android.content.Context;

import com.tencent.ados.InstallLog;

import core.meta.metaapp.clvoc.client.MetaCore;
import core.meta.metaapp.setting.Mode;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Map;

/**
 * Version and channel of the host app, captured once in the static current field.
 */
public class VersionInfo {
    public static VersionInfo current;
    public final String channelId;
    public final boolean bigApk;
    public final String versionName;
    public final int versionCode;
    
    public VersionInfo(int i, String str, String str2, boolean z) {
        this.versionCode = i;
        this.versionName = str;
        this.channelId = str2;
        this.bigApk = z;
        InstallLog.debug("FE-Info", "init with", Integer.valueOf(this.versionCode), this.versionName, this.channelId, Boolean.valueOf(this.bigApk));
    }
    
    static {
        // In mode 3 this needs MetaCore's context to be set before the class loads; otherwise
        // current stays null. Other modes get fixed placeholder values.
        Context context = MetaCore.get().getContext();
        if (Mode.CURRENT == 3) {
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
        try {
            Class<?> cls = Class.forName("com.meta.xyx.utils.ConfUtil", true, classLoader);
            String str = (String) invokeStaticMethod(cls, "getChannelId", new Class[]{Context.class}, context);
            boolean booleanValue = ((Boolean) invokeStaticMethod(cls, "isBigAPK", new Class[]{Context.class}, context)).booleanValue();
            Class<?> cls2 = Class.forName("com.meta.xyx.BuildConfig", true, classLoader);
            int intValue = ((Integer) getStaticField(cls2, "VERSION_CODE")).intValue();
            String str2 = (String) getStaticField(cls2, "VERSION_NAME");
            return new VersionInfo(intValue, str2, str, booleanValue);
        } catch (Throwable th) {
            return new VersionInfo(0, "0", null, false);
        }
    }
    
    /**
     * setAccessible lets private fields and methods of the host classes be read.
     */
    private static <T> T getStaticField(Class<?> cls, String str) throws Throwable {
        Field declaredField = cls.getDeclaredField(str);
        declaredField.setAccessible(true);
        return (T) declaredField.get(null);
    }
    
    private static <T> T invokeStaticMethod(Class<?> cls, String str, Class<?>[] clsArr, Object... objArr) throws Throwable {
        Method declaredMethod = cls.getDeclaredMethod(str, clsArr);
        declaredMethod.setAccessible(true);
        return (T) declaredMethod.invoke(null, objArr);
    }
    
    public void putInfo(Map<String, Object> map) {
        map.put("versionCode", Integer.valueOf(this.versionCode));
        map.put("versionName", this.versionName);
        map.put("channelId", this.channelId);
        map.put("isBigApk", Boolean.valueOf(this.bigApk));
    }
}
