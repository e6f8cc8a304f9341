/*
 * Shows a short toast through App's Context, so no Activity is needed, but App.onCreate must have
 * run.
 */
package com.jx.sleepxy.utils;

import android.widget.Toast;

import com.jx.sleepxy.App;

public class ToastUtil {

    public static void showMessage(String message) {
        Toast.makeText(App.getContext(), message, Toast.LENGTH_SHORT).show();
    }

    public static void showMessage(int resId) {
        Toast.makeText(App.getContext(), resId, Toast.LENGTH_SHORT).show();
    }
}
