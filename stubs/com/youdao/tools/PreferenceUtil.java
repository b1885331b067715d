// Stand-in for com.youdao.tools.PreferenceUtil (outside library): static access to the default SharedPreferences.
package com.youdao.tools;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Wraps the default SharedPreferences. Getters return def when the key is missing, of another type
 * or when init has not run; setters write synchronously (commit), since callers may exit right after.
 */
public class PreferenceUtil {
    private static Context sContext;

    public static void init(Context context) {
        sContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    private static SharedPreferences prefs() {
        return sContext == null ? null : PreferenceManager.getDefaultSharedPreferences(sContext);
    }

    public static String getString(String key, String def) {
        try {
            return prefs().getString(key, def);
        } catch (Throwable e) {
            return def;
        }
    }

    public static void putString(String key, String value) {
        try {
            prefs().edit().putString(key, value).commit();
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    public static boolean getBoolean(String key, boolean def) {
        try {
            return prefs().getBoolean(key, def);
        } catch (Throwable e) {
            return def;
        }
    }

    public static void putBoolean(String key, boolean value) {
        try {
            prefs().edit().putBoolean(key, value).commit();
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    public static int getInt(String key, int def) {
        try {
            return prefs().getInt(key, def);
        } catch (Throwable e) {
            return def;
        }
    }

    public static void putInt(String key, int value) {
        try {
            prefs().edit().putInt(key, value).commit();
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    public static long getLong(String key, long def) {
        try {
            return prefs().getLong(key, def);
        } catch (Throwable e) {
            return def;
        }
    }

    public static void putLong(String key, long value) {
        try {
            prefs().edit().putLong(key, value).commit();
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    public static boolean contains(String key) {
        try {
            return prefs().contains(key);
        } catch (Throwable e) {
            return false;
        }
    }
}
