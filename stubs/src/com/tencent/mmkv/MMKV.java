/*
 * Stand-in for Tencent MMKV (com.tencent:mmkv). The served AAR is a thin Java layer over an
 * Android-only native library that cannot load on the JVM under Robolectric, so this replacement
 * keeps the same key-value store, with the members the app calls, in the app's SharedPreferences.
 */
package com.tencent.mmkv;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashSet;
import java.util.Set;

public final class MMKV {
    private static final String DEFAULT_ID = "mmkv.default";
    private static Context appContext;
    private static MMKV defaultInstance;

    /** One write at a time, as MMKV's own: each commit then writes on its caller's thread, never queued behind another. */
    private static final Object WRITE_LOCK = new Object();

    private final SharedPreferences preferences;

    private MMKV(SharedPreferences preferences) {
        this.preferences = preferences;
    }

    /** Must run before {@link #defaultMMKV()}; returns the store's folder, as MMKV does. */
    public static synchronized String initialize(Context context) {
        appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        defaultInstance = null;
        // Only the folder's path is given back: the values go to the SharedPreferences file named
        // by DEFAULT_ID. MMKV itself keeps its files under this folder.
        return appContext.getFilesDir().getAbsolutePath() + "/mmkv";
    }

    public static synchronized MMKV defaultMMKV() {
        if (appContext == null) {
            throw new IllegalStateException("You should Call MMKV.initialize() first.");
        }
        if (defaultInstance == null) {
            defaultInstance = new MMKV(appContext.getSharedPreferences(DEFAULT_ID, Context.MODE_PRIVATE));
        }
        return defaultInstance;
    }

    public boolean encode(String key, boolean value) {
        return write(preferences.edit().putBoolean(key, value));
    }

    public boolean encode(String key, int value) {
        return write(preferences.edit().putInt(key, value));
    }

    public boolean encode(String key, long value) {
        return write(preferences.edit().putLong(key, value));
    }

    public boolean encode(String key, String value) {
        return write(preferences.edit().putString(key, value));
    }

    public boolean encode(String key, Set<String> value) {
        return write(preferences.edit().putStringSet(key, value == null ? null : new HashSet<>(value)));
    }

    public boolean decodeBool(String key) {
        return decodeBool(key, false);
    }

    public boolean decodeBool(String key, boolean defaultValue) {
        try {
            return preferences.getBoolean(key, defaultValue);
        } catch (ClassCastException e) {
            return defaultValue;
        }
    }

    public int decodeInt(String key) {
        return decodeInt(key, 0);
    }

    public int decodeInt(String key, int defaultValue) {
        try {
            return preferences.getInt(key, defaultValue);
        } catch (ClassCastException e) {
            return defaultValue;
        }
    }

    public long decodeLong(String key) {
        return decodeLong(key, 0L);
    }

    public long decodeLong(String key, long defaultValue) {
        try {
            return preferences.getLong(key, defaultValue);
        } catch (ClassCastException e) {
            return defaultValue;
        }
    }

    public String decodeString(String key) {
        return decodeString(key, null);
    }

    public String decodeString(String key, String defaultValue) {
        try {
            return preferences.getString(key, defaultValue);
        } catch (ClassCastException e) {
            return defaultValue;
        }
    }

    public Set<String> decodeStringSet(String key) {
        return decodeStringSet(key, null);
    }

    public Set<String> decodeStringSet(String key, Set<String> defaultValue) {
        try {
            Set<String> value = preferences.getStringSet(key, null);
            return value == null ? defaultValue : new HashSet<>(value);
        } catch (ClassCastException e) {
            return defaultValue;
        }
    }

    public void removeValueForKey(String key) {
        write(preferences.edit().remove(key));
    }

    private static boolean write(SharedPreferences.Editor editor) {
        synchronized (WRITE_LOCK) {
            return editor.commit();
        }
    }
}
