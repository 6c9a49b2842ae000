/*
 * Wraps one private SharedPreferences file behind a static instance. App.onCreate must call init
 * before any getInstance call, because until then the instance is null. Writes use apply, which
 * changes memory at once and saves to disk in the background.
 */
package com.velrevex.iexuetang.hd.xxwkt.utils;

import android.content.Context;
import android.content.SharedPreferences;

public final class SPHelper {

    public static final String KEY_USER_ID = "USER_ID";
    private static final String KEY_VIP = "VIP";

    /**
     * Set only by init; a later init replaces it.
     */
    private static SPHelper instance;

    private final SharedPreferences preferences;

    private SPHelper(Context context) {
        preferences = context.getSharedPreferences("xxwkt", Context.MODE_PRIVATE);
    }

    public static void init(Context context) {
        // The application context keeps the holder from pinning any activity.
        instance = new SPHelper(context.getApplicationContext());
    }

    public static SPHelper getInstance() {
        return instance;
    }

    /**
     * "0" while nobody is signed in.
     */
    public String getUserID() {
        return preferences.getString(KEY_USER_ID, "0");
    }

    public boolean isVIP() {
        return preferences.getBoolean(KEY_VIP, false);
    }

    public void setVIPState(boolean vip) {
        // apply returns at once; the new value is readable immediately and reaches disk later.
        preferences.edit().putBoolean(KEY_VIP, vip).apply();
    }

    public String getString(String key) {
        // A key that was never saved reads as "".
        return preferences.getString(key, "");
    }

    public void save(String key, String value) {
        preferences.edit().putString(key, value).apply();
    }

    public void remove(String key) {
        preferences.edit().remove(key).apply();
    }
}
