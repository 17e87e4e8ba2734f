/*
 * Holds one process-wide Android Context that stays null until startup stores it and that
 * getContext then returns. It also exposes constant classes that subclass library value classes,
 * and an IntStringMap helper for keeping id-to-key tables in caller-supplied maps.
 */
package com.tencent.ados;

import android.content.Context;

import core.meta.metaapp.common.G.constant.BaseValues;
import core.meta.metaapp.common.G.constant.DefaultValues;
import core.meta.metaapp.common.G.constant.ExtendedValues;

import java.util.Map;

public class AppContext {

    protected static Context context = null;

    public static Context getContext() {
        return context;
    }

    public static class DefaultConstants extends DefaultValues {

    }

    public static class ExtendedConstants extends ExtendedValues {}

    public static class BaseConstants extends BaseValues {}

    public static class IntStringMap {
        /**
         * Puts the key under the id, replacing any key already stored for that id, and returns the
         * same id so the call can directly initialize a constant field.
         */
        protected static int register(int id, String key, Map<Integer, String> map) {
            map.put(id, key);
            return id;
        }

        /**
         * Returns null when no key was registered for the id.
         */
        protected static String lookup(int i, Map<Integer, String> map) {
            return map.get(i);
        }
    }

    public static void startup(Context context) {
        AppContext.context = context;
    }

}
