/*
 * Starts the app: keeps itself as the Context that static helpers use, then starts permissions,
 * speech output and the bed's Bluetooth link in that order.
 */
package com.jx.sleepxy;

import android.app.Application;
import android.content.Context;

import com.jx.sleepxy.ble.BleUtils;
import com.jx.sleepxy.utils.TtsUtils;
import com.qw.soul.permission.SoulPermission;

/**
 * 应用入口：为各工具类提供 Context，并启动与床的蓝牙连接
 */
public class App extends Application {

    private static App instance;

    public static Context getContext() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before the init calls, so getContext returns null only before onCreate runs.
        instance = this;
        SoulPermission.init(this);
        TtsUtils.init(this);
        BleUtils.init(this);
    }
}
