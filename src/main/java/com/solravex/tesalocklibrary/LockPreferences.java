package com.solravex.tesalocklibrary;

import android.content.Context;
import android.content.SharedPreferences;

class LockPreferences {
    private static final String SHARED_PREFS_MAIN = "2GABVxgMbq8UQvvS";
    private static final String SHARED_PREFS_SECOND = "8%6JOtEYkWkTbe&!4";
    private static final String SHARED_PREFS_OTA = "8%6JOtEYkWkTbeday";
    private static final String SHARED_PREFS_VERSION = "8%version&!4";
    private static final String SHARED_PREF_VAL_KEY = "S4ZcuyI3w7wnub14t";
    private static final String SHARED_PREF_VAL_SECOND_KEY = "lb69N9Wn3$wzy%*FX";
    private static final String SHARED_PREF_VAL_OTA_KEY = "lb69N9Wn3$wzy%day";
    private static final String SHARED_PREF_VAL_MODE = "n*J6a!3Ck2v1";
    private static final String SHARED_PREF_VAL_LAST_LOCK_ID = "ALn5a4aBcFJtpsNH";

    static void clearKeys(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFS_MAIN, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.remove(SHARED_PREF_VAL_KEY);
        editor.apply();

        prefs = context.getSharedPreferences(SHARED_PREFS_SECOND, Context.MODE_PRIVATE);
        editor = prefs.edit();
        editor.remove(SHARED_PREF_VAL_SECOND_KEY);
        editor.apply();
    }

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

    static String getLastLockId(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFS_MAIN, Context.MODE_PRIVATE);
        return prefs.getString(SHARED_PREF_VAL_LAST_LOCK_ID, null);
    }

    static void setLastLockId(Context context, String id) {
        SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFS_MAIN, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = prefs.edit();
        edit.putString(SHARED_PREF_VAL_LAST_LOCK_ID, id);
        edit.commit();
    }

    static void setLockKey(Context context, String key) {
        SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFS_MAIN, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = prefs.edit();
        edit.putString(SHARED_PREF_VAL_KEY, key);
        edit.commit();
    }

    static String getLockKey(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFS_MAIN, Context.MODE_PRIVATE);
        return prefs.getString(SHARED_PREF_VAL_KEY, null);
    }

    static String getSecondaryKey(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFS_SECOND, Context.MODE_PRIVATE);
        return prefs.getString(SHARED_PREF_VAL_SECOND_KEY, null);
    }

    static void setSecondaryKey(Context context, String key) {
        SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFS_SECOND, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = prefs.edit();
        edit.putString(SHARED_PREF_VAL_SECOND_KEY, key);
        edit.commit();
    }

    static String getOtaKey(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFS_OTA, Context.MODE_PRIVATE);
        return prefs.getString(SHARED_PREF_VAL_OTA_KEY, null);
    }

    static void setOtaKey(Context context, String key) {
        SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFS_OTA, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = prefs.edit();
        edit.putString(SHARED_PREF_VAL_OTA_KEY, key);
        edit.commit();
    }

    static boolean hasFlag(Context context, String flag) {
        SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFS_VERSION, Context.MODE_PRIVATE);
        return prefs.getBoolean(flag, false);
    }

    static void setFlag(Context context, String flag) {
        SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFS_VERSION, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = prefs.edit();
        edit.putBoolean(flag, true);
        edit.commit();
    }

    static void clearAll(Context context) {
        String lastLockId = getLastLockId(context);

        SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFS_MAIN, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = prefs.edit();
        edit.clear();
        edit.commit();

        prefs = context.getSharedPreferences(SHARED_PREFS_SECOND, Context.MODE_PRIVATE);
        edit = prefs.edit();
        edit.clear();
        edit.commit();

        prefs = context.getSharedPreferences(SHARED_PREFS_OTA, Context.MODE_PRIVATE);
        edit = prefs.edit();
        edit.clear();
        edit.commit();

        prefs = context.getSharedPreferences(SHARED_PREFS_VERSION, Context.MODE_PRIVATE);
        edit = prefs.edit();
        edit.clear();
        edit.commit();
        setLastLockId(context, lastLockId);
    }
}
