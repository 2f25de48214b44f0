/*
 * Wraps the default SharedPreferences with static getters and setters keyed by string. Each method
 * accepts a null Context: getters return a fallback and setters return without writing. Writes go
 * through apply(), which updates the in-memory values at once and persists them asynchronously, so
 * an immediate read sees the new value. The plain-named methods at the end only forward to the
 * suffixed ones.
 */
package app.ops;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class PreferenceHelper {

    /**
     * A null context and a missing key both give true.
     */
    public static boolean getBooleanDefaultTrue(Context context, String key) {

        if (context == null) return true;

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);

        return preferences.getBoolean(key, true);
    }

    public static boolean getBoolean2(Context context, String key, boolean defaultValue) {

        if (context == null) return defaultValue;

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);

        return preferences.getBoolean(key, defaultValue);
    }

    /**
     * Reads, adds one and writes back: a stored 4 becomes 5 and 5 is returned, and with no stored
     * value the first call stores and returns 1. With a null context, nothing is written and 1 is
     * returned.
     */
    public static int incrementLaunchCount(Context context) {

        int launchCount = getLaunchCount(context);
        launchCount++;

        putInt2(context, "launchCount", launchCount);
        return launchCount;
    }

    public static int getInt2(Context context, String key, int defValue) {

        if (context == null) {
            return defValue;
        }

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);

        return preferences.getInt(key, defValue);
    }

    /**
     * A missing key and a null context both give 0; callers cannot supply their own default.
     */
    public static long getLong2(Context context, String key) {

        if (context == null) {
            return 0;
        }

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);

        return preferences.getLong(key, 0);
    }

    public static int getLaunchCount(Context context) {
        return getInt2(context, "launchCount", 0);
    }


    /**
     * Returns null both for a null context and for a missing key.
     */
    public static String getString2(Context context, String key) {

        if (context == null) {
            return null;
        }

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);

        return preferences.getString(key, null);
    }

    /**
     * Unlike the other getters, a null context returns null rather than defValue; defValue applies
     * only to a missing key.
     */
    public static String getStringOrDefault(Context context, String key, String defValue) {

        if (context == null) {
            return null;
        }

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);

        return preferences.getString(key, defValue);
    }

    public static void putBoolean2(Context context, String key, boolean value) {

        if (context == null) return;

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);

        preferences.edit().putBoolean(key, value).apply();
    }

    public static void putInt2(Context context, String key, int value) {

        if (context == null) return;

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);

        preferences.edit().putInt(key, value).apply();
    }

    public static void putLong2(Context context, String key, long value) {

        if (context == null) return;

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);

        preferences.edit().putLong(key, value).apply();
    }

    /**
     * Overwrites any existing value for the key; passing a null value makes SharedPreferences
     * remove the key instead.
     */
    public static void putString2(Context context, String key, String value) {

        if (context == null) {
            return;
        }
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);

        preferences.edit().putString(key, value).apply();
    }

    // The names other callers use for the members above.

    public static boolean getBoolean(Context context, String key, boolean defaultValue) {
        return getBoolean2(context, key, defaultValue);
    }

    public static long getLong(Context context, String key) {
        return getLong2(context, key);
    }

    public static void putBoolean(Context context, String key, boolean value) {
        putBoolean2(context, key, value);
    }

    public static void putString(Context context, String key, String value) {
        putString2(context, key, value);
    }

    /**
     * Another forwarding name with the same effect as putString.
     */
    public static void setString(Context context, String key, String value) {
        putString2(context, key, value);
    }
}
