/*
 * Reads a boolean switch from the app's default SharedPreferences through App's shared Context.
 */
package com.jx.sleepxy.utils;

import android.preference.PreferenceManager;

import com.jx.sleepxy.App;

public class PreferenceUtils {

    /**
     * 应用默认 SharedPreferences 中的开关，未设置时为 false
     */
    public static boolean getBoolean(String key) {
        return PreferenceManager.getDefaultSharedPreferences(App.getContext()).getBoolean(key, false);
    }
}
