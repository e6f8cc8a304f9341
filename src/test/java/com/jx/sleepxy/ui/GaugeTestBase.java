package com.jx.sleepxy.ui;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.jx.sleepxy.R;
import com.jx.sleepxy.stubs.BedStandIn;

import java.time.Duration;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Opens the screen as the launcher does, and plays the phone's Bluetooth and the bed. */
@RunWith(RobolectricTestRunner.class)
public abstract class GaugeTestBase {

    protected final Application app = RuntimeEnvironment.getApplication();
    protected ActivityController<GaugeActivity> controller;
    protected GaugeActivity activity;
    protected BedStandIn bed;

    @SuppressWarnings("unchecked")
    protected GaugeActivity open() throws Exception {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<?> launcher = Class.forName(launch.getComponent().getClassName());
        controller = Robolectric.buildActivity((Class<GaugeActivity>) launcher, launch).setup();
        activity = controller.get();
        idle();
        return activity;
    }

    @After
    public void close() {
        if (controller != null && !activity.isDestroyed()) {
            controller.pause().stop().destroy();
        }
    }

    /** Bluetooth switched on, as the system announces it. */
    protected void bluetoothOn() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        idle();
    }

    /** Bluetooth on and the bed switched on next to the phone. */
    protected void connectBed() {
        bluetoothOn();
        bed = new BedStandIn();
        bed.advertise();
        idle();
    }

    protected void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected void run(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    @SuppressWarnings("unchecked")
    protected <T extends View> T view(int id) {
        return (T) activity.findViewById(id);
    }

    protected void fill(String height, String weight, String age) {
        ((EditText) view(R.id.et_height)).setText(height);
        ((EditText) view(R.id.et_weight)).setText(weight);
        ((EditText) view(R.id.et_age)).setText(age);
    }

    protected void press() {
        view(R.id.btn_start_gauge).performClick();
        idle();
    }

    protected String button() {
        return ((Button) view(R.id.btn_start_gauge)).getText().toString();
    }

    /** The left and right hardness, left and right waist that a command frame sets. */
    protected static int[] targets(byte[] frame) {
        int[] values = new int[frame[3]];
        for (int i = 0; i < values.length; i++) {
            values[i] = frame[5 + i] & 0xff;
        }
        return values;
    }
}
