/*
 * Wraps Android SharedPreferences as static typed getters and setters over one private preferences
 * file named by PREFS_NAME, so every key any caller writes shares one store. Each call looks the
 * file up again through the passed Context. Writers open an editor, make one change and commit it
 * with apply(), which writes to disk asynchronously. Readers return the stored value, or the
 * caller's default when the key is absent.
 */
package com.normerex.geocam.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class UserDefaults {

    /**
     * Only static members exist, so instances are blocked.
     */
    private UserDefaults() {
    }

    /**
     * Name of the preferences file; changing it would leave values stored under the old name
     * unreachable.
     */
    private static final String PREFS_NAME = "BinocularsLRS";

    public static void putString(Context context, String key, String value) {
        SharedPreferences.Editor editor = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
        // A null value writes nothing, so the key keeps its previous value instead of being
        // cleared; removeKey is the way to delete. apply() still runs with an empty edit.
        if (value != null) {
            editor.putString(key, value);
        }
        editor.apply();
    }

    public static void removeKey(Context context, String key) {
        SharedPreferences.Editor editor = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
        editor.remove(key);
        editor.apply();
    }

    /**
     * Returns defVal only when the key is absent. As with the other getters, a key stored under a
     * different type makes SharedPreferences throw ClassCastException.
     */
    public static String getString(Context context, String key, String defVal) {
        SharedPreferences pref = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return pref.getString(key, defVal);
    }

    public static void putBoolean(Context context, String key, boolean value) {
        SharedPreferences.Editor editor = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
        editor.putBoolean(key, value);
        editor.apply();
    }

    public static boolean getBoolean(Context context, String key, boolean defVal) {
        SharedPreferences pref = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return pref.getBoolean(key, defVal);
    }

    public static void putInt(Context context, String key, int value) {
        SharedPreferences.Editor editor = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
        editor.putInt(key, value);
        editor.apply();
    }

    public static int getInt(Context context, String key, int defVal) {
        SharedPreferences pref = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return pref.getInt(key, defVal);
    }

    public static void putLong(Context context, String key, long value) {
        SharedPreferences.Editor editor = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
        editor.putLong(key, value);
        editor.apply();
    }

    public static long getLong(Context context, String key, long defVal) {
        SharedPreferences pref = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return pref.getLong(key, defVal);
    }

    public static void putFloat(Context context, String key, float value) {
        SharedPreferences.Editor editor = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
        editor.putFloat(key, value);
        editor.apply();
    }

    public static float getFloat(Context context, String key, float defVal) {
        SharedPreferences pref = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return pref.getFloat(key, defVal);
    }


}
