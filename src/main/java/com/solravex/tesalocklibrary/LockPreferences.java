/*
 * Keeps library state in four private SharedPreferences files: a main file with the user email,
 * library mode and device id, a weekly-sync date file, a daily-sync date file, and a file of
 * boolean flags. Each accessor opens its file by name on every call and keeps nothing in fields.
 * clearKeys and setLibraryMode write with apply, which updates memory at once and writes to disk
 * later, while the other setters and clearAll write with commit, which writes synchronously and
 * ignores the returned success flag. clearAll empties all four files but restores the device id.
 */
package com.solravex.tesalocklibrary;

import android.content.Context;
import android.content.SharedPreferences;

class LockPreferences {
    /**
     * File and key names are opaque literals; renaming any of them leaves values already stored
     * under the old name unreachable.
     */
    private static final String SHARED_PREFS_MAIN = "2GABVxgMbq8UQvvS";
    private static final String SHARED_PREFS_WEEKLY_SYNC = "8%6JOtEYkWkTbe&!4";
    private static final String SHARED_PREFS_DAILY_SYNC = "8%6JOtEYkWkTbeday";
    private static final String SHARED_PREFS_VERSION = "8%version&!4";
    private static final String SHARED_PREF_VAL_EMAIL = "S4ZcuyI3w7wnub14t";
    private static final String SHARED_PREF_VAL_WEEKLY_SYNC_DATE = "lb69N9Wn3$wzy%*FX";
    private static final String SHARED_PREF_VAL_DAILY_SYNC_DATE = "lb69N9Wn3$wzy%day";
    private static final String SHARED_PREF_VAL_MODE = "n*J6a!3Ck2v1";
    private static final String SHARED_PREF_VAL_DEVICE_ID = "ALn5a4aBcFJtpsNH";

    /**
     * Removes only the email and the weekly-sync date; mode, device id, daily-sync date and flags
     * remain.
     */
    static void clearKeys(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFS_MAIN, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.remove(SHARED_PREF_VAL_EMAIL);
        editor.apply();

        prefs = context.getSharedPreferences(SHARED_PREFS_WEEKLY_SYNC, Context.MODE_PRIVATE);
        editor = prefs.edit();
        editor.remove(SHARED_PREF_VAL_WEEKLY_SYNC_DATE);
        editor.apply();
    }

    /**
     * The mode is stored as an enum ordinal and defaults to PRODUCTION when absent. Reordering
     * LIBRARY_MODE changes what stored numbers mean, and a stored number past the end of values()
     * throws ArrayIndexOutOfBoundsException.
     */
    static LIBRARY_MODE getLibraryMode(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFS_MAIN, Context.MODE_PRIVATE);
        int modeNumber = prefs.getInt(SHARED_PREF_VAL_MODE, LIBRARY_MODE.PRODUCTION.ordinal());
        return LIBRARY_MODE.values()[modeNumber];
    }

    static void setLibraryMode(Context context, LIBRARY_MODE mode) {
        SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFS_MAIN, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = prefs.edit();
        edit.putInt(SHARED_PREF_VAL_MODE, mode.ordinal());
        edit.apply();
    }

    /**
     * Returns null if no id has been stored yet.
     */
    static String getDeviceId(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFS_MAIN, Context.MODE_PRIVATE);
        return prefs.getString(SHARED_PREF_VAL_DEVICE_ID, null);
    }

    static void setDeviceId(Context context, String id) {
        SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFS_MAIN, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = prefs.edit();
        edit.putString(SHARED_PREF_VAL_DEVICE_ID, id);
        edit.commit();
    }

    static void setUserEmail(Context context, String email) {
        SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFS_MAIN, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = prefs.edit();
        edit.putString(SHARED_PREF_VAL_EMAIL, email);
        edit.commit();
    }

    static String getUserEmail(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFS_MAIN, Context.MODE_PRIVATE);
        return prefs.getString(SHARED_PREF_VAL_EMAIL, null);
    }

    static String getWeeklySyncDate(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFS_WEEKLY_SYNC, Context.MODE_PRIVATE);
        return prefs.getString(SHARED_PREF_VAL_WEEKLY_SYNC_DATE, null);
    }

    static void setWeeklySyncDate(Context context, String date) {
        SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFS_WEEKLY_SYNC, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = prefs.edit();
        edit.putString(SHARED_PREF_VAL_WEEKLY_SYNC_DATE, date);
        edit.commit();
    }

    static String getDailySyncDate(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFS_DAILY_SYNC, Context.MODE_PRIVATE);
        return prefs.getString(SHARED_PREF_VAL_DAILY_SYNC_DATE, null);
    }

    static void setDailySyncDate(Context context, String date) {
        SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFS_DAILY_SYNC, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = prefs.edit();
        edit.putString(SHARED_PREF_VAL_DAILY_SYNC_DATE, date);
        edit.commit();
    }

    /**
     * Flags live in their own file; an absent flag reads as false.
     */
    static boolean hasFlag(Context context, String flag) {
        SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFS_VERSION, Context.MODE_PRIVATE);
        return prefs.getBoolean(flag, false);
    }

    /**
     * Flags can only be set to true; clearAll is the only code here that resets them.
     */
    static void setFlag(Context context, String flag) {
        SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFS_VERSION, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = prefs.edit();
        edit.putBoolean(flag, true);
        edit.commit();
    }

    static void clearAll(Context context) {
        // The id is read before anything is cleared so that it can be written back. If it was
        // null, putString with null leaves the key absent.
        String deviceId = getDeviceId(context);

        SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFS_MAIN, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = prefs.edit();
        edit.clear();
        edit.commit();

        prefs = context.getSharedPreferences(SHARED_PREFS_WEEKLY_SYNC, Context.MODE_PRIVATE);
        edit = prefs.edit();
        edit.clear();
        edit.commit();

        prefs = context.getSharedPreferences(SHARED_PREFS_DAILY_SYNC, Context.MODE_PRIVATE);
        edit = prefs.edit();
        edit.clear();
        edit.commit();

        prefs = context.getSharedPreferences(SHARED_PREFS_VERSION, Context.MODE_PRIVATE);
        edit = prefs.edit();
        edit.clear();
        edit.commit();
        setDeviceId(context, deviceId);
    }
}
