package com.jx.sleepxy.ui;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start (mvn test -Pstart): the app as Android starts it, its Application and the manifest's
 * launcher screen, the permissions granted, then Bluetooth on and the bed stand-in switched on.
 * Waits for the app to report the bed connected, saves the screen to target/gauge.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h720dp-xhdpi")
public class StartApp extends GaugeTestBase {

    @Test
    public void start() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_PHONE_STATE);
        open();
        connectBed();
        for (int i = 0; i < 50 && !activity.isBleConnected; i++) {
            run(1);
        }
        System.out.println("床的蓝牙连接 / bed connection: " + (activity.isBleConnected ? "connected" : "not connected"));
        run(1);
        View window = activity.getWindow().getDecorView();
        Bitmap screen = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(screen));
        try (FileOutputStream out = new FileOutputStream("target/gauge.png")) {
            screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen saved to target/gauge.png");
        assertTrue(activity.isBleConnected);
    }
}
