package com.jx.sleepxy.ui;

import static org.robolectric.Shadows.shadowOf;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.animation.ValueAnimator;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.jx.sleepxy.R;
import com.jx.sleepxy.event.BleConEvent;
import com.jx.sleepxy.stubs.BedStandIn;

import java.time.Duration;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowValueAnimator;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Opens the screen as the launcher does, and plays the phone's Bluetooth and the bed. Animations
 * repeat as on Android (Robolectric would stop an endless one after its second turn, and with it
 * a running check); frames then run only as the clock is moved on.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = GaugeTestBase.RepeatingAnimator.class)
public abstract class GaugeTestBase {

    @Implements(ValueAnimator.class)
    public static class RepeatingAnimator extends ShadowValueAnimator {
        @RealObject
        private ValueAnimator animator;

        @Implementation
        @Override
        protected void setRepeatCount(int count) {
            reflector(AnimatorReflector.class, animator).setRepeatCount(count);
        }

        @ForType(ValueAnimator.class)
        interface AnimatorReflector {
            @Direct
            void setRepeatCount(int count);
        }
    }

    protected final Application app = RuntimeEnvironment.getApplication();
    protected ActivityController<GaugeActivity> controller;
    protected GaugeActivity activity;
    protected BedStandIn bed;

    @Before
    public void frameByFrame() {
        ShadowChoreographer.setPaused(true);
    }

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

    /** The screen open with the bed connected, for a sleeper of 170 cm, 65 kg, aged 30. */
    protected void openWithBed() throws Exception {
        open();
        connectBed();
        fill("170", "65", "30");
    }

    /** The link reports a bed connected that never answers. */
    protected void silentBed() {
        bluetoothOn();
        EventBus.getDefault().post(new BleConEvent(true));
    }

    /** A few frames: what is posted runs after the frame that a running animation asks for. */
    protected void idle() {
        for (int i = 0; i < 5; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }

    protected void run(int seconds) {
        for (int i = 0; i < seconds * 10; i++) {
            idle();
        }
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
