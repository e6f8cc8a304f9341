/*
 * Drives the gauge screen end to end on Robolectric, against the bed object from GaugeTestBase. It
 * checks the command frames sent for each mode and side, and how a check starts, is cancelled or
 * is refused. It also checks how connection events reach the screen, the rules that turn height,
 * sex, weight, age and posture into results, and MSPProtocol's frame checks. Helpers read each
 * command frame's payload as chamber values and step the main looper in 100 ms slices.
 */
package com.jx.sleepxy.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.jx.sleepxy.R;
import com.jx.sleepxy.ble.BleUtils;
import com.jx.sleepxy.protocol.MSPProtocol;

import java.lang.reflect.Field;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class BedLinkTest extends GaugeTestBase {

    /**
     * Views that a running check disables and that are enabled again when the check ends or is
     * cancelled.
     */
    private static final int[] INPUTS = {R.id.et_height, R.id.et_weight, R.id.et_age, R.id.rgBtnMan, R.id.btnFemale,
            R.id.rbLy, R.id.rbLc, R.id.rbLf, R.id.iv_guage_switch};

    @Test
    public void startingSendsLeft100WithTheRightSidesLastSetValueAndLocksTheInputs() throws Exception {
        openWithBed();
        view(R.id.iv_guage_switch).performClick();
        press();
        // With the right side shown, the first command sets left hardness to 0 and right hardness
        // to 100.
        assertArrayEquals(new int[]{0, 100}, targets(bed.commands.get(0)));
        press();
        view(R.id.iv_guage_switch).performClick();
        ((EditText) view(R.id.et_weight)).onEditorAction(EditorInfo.IME_ACTION_SEND);
        idle();
        assertArrayEquals(new int[]{100, 100}, targets(bed.commands.get(1)));
        assertEquals("取消检测", button());
        assertInputs(false);
    }

    @Test
    public void modeOneRunsItsChainOnTheLeftAndOnTheRight() throws Exception {
        openWithBed();
        // On the left, the left hardness goes 100, 20, 80, 40, 65, in two-value frames.
        assertArrayEquals(new int[]{100, 20, 80, 40, 65}, chain(2)[0]);
        view(R.id.iv_guage_switch).performClick();
        int[][] right = chain(2);
        assertArrayEquals(new int[]{100, 20, 80, 40, 65}, right[1]);
        // While the right side runs its chain, the left is held at the 65 that its own check ended
        // on.
        assertArrayEquals(new int[]{65, 65, 65, 65, 65}, right[0]);
    }

    @Test
    public void modeTwoRunsTheHardnessAndWaistChain() throws Exception {
        setMode("yzm_two");
        openWithBed();
        // Mode two sends four-value frames. Chamber 0 is left hardness and chamber 2 is left
        // waist, and each holds every step for two frames.
        int[][] sent = chain(4);
        assertArrayEquals(new int[]{100, 40, 40, 80, 80, 65, 65}, sent[0]);
        assertArrayEquals(new int[]{0, 0, 20, 20, 40, 40, 65}, sent[2]);
    }

    @Test
    public void modeThreeSendsItsChainThroughSendHardness() throws Exception {
        setMode("yzm_three");
        openWithBed();
        // Mode three sends the same left hardness chain as mode one, but in four-value frames.
        assertArrayEquals(new int[]{100, 20, 80, 40, 65}, chain(4)[0]);
    }

    @Test
    public void theButtonCancelsARunningCheckAndTheNextCheckRunsItsWholeChain() throws Exception {
        openWithBed();
        press();
        run(4);
        press();
        assertEquals("开始检测", button());
        assertInputs(true);
        int sent = bed.commands.size();
        // After cancelling, 4 more seconds of frames must send nothing, and the next check starts
        // its chain from the first step.
        run(4);
        assertEquals(sent, bed.commands.size());
        assertArrayEquals(new int[]{100, 20, 80, 40, 65}, chain(2)[0]);
    }

    @Test
    public void aLeftCheckTheBedNeverFinishesEndsAfter50Seconds() throws Exception {
        open();
        fill("170", "65", "30");
        // The bed never answers, so the check has to end on its own; the hardness text is then 偏硬.
        waitForTheCountdown();
        assertEquals("偏硬", text(R.id.tv_gauge_hardness));
        // Two more seconds let the one-second number roll reach 70.
        run(2);
        assertEquals("70", text(R.id.nrv_gauge));
        assertEquals("侧卧枕高14 仰卧枕高10 软硬度适中 推荐枕头沉香舒眠枕", text(R.id.tvPillow));
    }

    @Test
    public void aRightCheckTheBedNeverFinishesEndsAfter130Seconds() throws Exception {
        open();
        fill("170", "65", "30");
        view(R.id.iv_guage_switch).performClick();
        waitForTheCountdown();
        // The same sleeper checked on the right side ends with (适中).
        assertEquals("(适中)", text(R.id.tv_gauge_hardness));
    }

    @Test
    public void aCheckIsRefusedWithoutBluetoothABedOrValidInputs() throws Exception {
        open();
        fill("170", "65", "30");
        // Refusals come in this order: Bluetooth off, then no bed, then each empty field in turn
        // taking focus. After that, weight 9, age 4 or age 101 each give the weight error toast.
        // None of them sends a command.
        press();
        assertEquals("请先打开蓝牙", ShadowToast.getTextOfLatestToast());
        bluetoothOn();
        press();
        assertEquals("请连接蓝牙设备", ShadowToast.getTextOfLatestToast());
        connectBed();
        String[][] empty = {{"", "65", "30"}, {"170", "", "30"}, {"170", "65", ""}};
        int[] focus = {R.id.et_height, R.id.et_weight, R.id.et_age};
        for (int i = 0; i < empty.length; i++) {
            fill(empty[i][0], empty[i][1], empty[i][2]);
            press();
            assertTrue(view(focus[i]).isFocused());
        }
        for (String[] wrong : new String[][]{{"9", "30"}, {"65", "4"}, {"65", "101"}}) {
            ShadowToast.reset();
            fill("170", wrong[0], wrong[1]);
            press();
            assertEquals(activity.getString(R.string.set_weight_text_error), ShadowToast.getTextOfLatestToast());
        }
        assertTrue(bed.commands.isEmpty());
        assertEquals("开始检测", button());
    }

    @Test
    public void theLinksConnectionEventsTurnTheScreensStateOnAndOff() throws Exception {
        open();
        connectBed();
        assertTrue(activity.isBleConnected);
        bed.dropLink();
        assertFalse(activity.isBleConnected);
        // BleUtils scans again after a disconnect and reconnects to the bed, which is still
        // advertising, so the state returns after a few frames.
        idle();
        assertTrue(activity.isBleConnected);
    }

    @Test
    public void heightSexWeightAgeAndPostureRules() throws Exception {
        open();
        silentBed();
        // Edge heights for each sex, each with the expected chewo, yangwo, levelName and
        // productName; for example, a woman of 149 cm gets 10 and 4, and one of 150 cm gets 11 and
        // 6.
        Object[][] heights = {
                {R.id.btnFemale, "149", 10, 4, "偏硬", "香遇好睡枕"}, {R.id.btnFemale, "150", 11, 6, "适中", "沉香舒眠枕"},
                {R.id.btnFemale, "169", 12, 8, "适中", "沉香舒眠枕"}, {R.id.btnFemale, "170", 13, 10, "偏软", "亲水方枕"},
                {R.id.rgBtnMan, "154", 11, 6, "偏硬", "香遇好睡枕"}, {R.id.rgBtnMan, "155", 13, 8, "适中", "沉香舒眠枕"},
                {R.id.rgBtnMan, "174", 14, 10, "适中", "沉香舒眠枕"}, {R.id.rgBtnMan, "175", 15, 11, "偏软", "亲水方枕"}};
        for (Object[] band : heights) {
            view((int) band[0]).performClick();
            check((String) band[1], "65", "30");
            assertArrayEquals(band, new Object[]{band[0], band[1], field("chewo"), field("yangwo"),
                    field("levelName"), field("productName")});
        }
        String[] weights = {"39", "40", "69", "70", "200"};
        String[] ages = {"5", "18", "19", "100"};
        // tables[sex][weight][age] is the expected gauge_res; for example, a man (index 1) of 70
        // kg aged 19 expects tables[1][3][2] = 80. Weights and ages come in neighbouring pairs
        // such as 39/40 and 18/19.
        int[][][] tables = {
                {{30, 40, 50, 65}, {40, 50, 55, 70}, {45, 60, 65, 80}, {55, 70, 75, 80}, {60, 75, 80, 80}},
                {{35, 45, 55, 70}, {40, 55, 60, 75}, {45, 65, 70, 85}, {55, 75, 80, 85}, {60, 80, 85, 85}}};
        int[] sexes = {R.id.btnFemale, R.id.rgBtnMan};
        for (int s = 0; s < sexes.length; s++) {
            view(sexes[s]).performClick();
            for (int w = 0; w < weights.length; w++) {
                for (int a = 0; a < ages.length; a++) {
                    check("170", weights[w], ages[a]);
                    assertEquals(weights[w] + "kg " + ages[a], tables[s][w][a], activity.gauge_res);
                }
            }
        }
        // Runs with the man still selected from the loop above; each posture at 170 cm, 65 kg,
        // aged 30 gives its own gauge_res.
        int[][] postures = {{R.id.rbLc, 55}, {R.id.rbLf, 60}, {R.id.rbLy, 70}};
        for (int[] posture : postures) {
            view(posture[0]).performClick();
            check("170", "65", "30");
            assertEquals(posture[1], activity.gauge_res);
        }
    }

    @Test
    public void corruptStatusFramesChangeNothing() {
        MSPProtocol protocol = MSPProtocol.getInstance();
        // A valid status frame with 8 payload bytes; the loop below builds its checksum by XOR
        // over indices 3 to 12, and 200 is stored as a signed byte.
        byte[] status = {'$', 'M', '>', 8, (byte) MSPProtocol.MSP_STATUS, 1, 2, 3, 4, (byte) 200, 6, 7, 8, 0};
        for (int i = 3; i < 13; i++) {
            status[13] ^= status[i];
        }
        assertTrue(protocol.parse(status.clone()));
        // Bumping the header (0, 2), length (3), command (4), a payload byte (9) or the checksum
        // (13) must each be refused. So must a frame cut to 12 bytes, whose length field no longer
        // matches.
        for (int i : new int[]{0, 2, 3, 4, 9, 13}) {
            byte[] corrupt = status.clone();
            corrupt[i]++;
            assertFalse(protocol.parse(corrupt));
        }
        assertFalse(protocol.parse(java.util.Arrays.copyOf(status, 12)));
        // Refused frames leave the first frame's values in place; & 0xff turns the stored byte -56
        // back into 200.
        assertArrayEquals(new int[]{1, 2, 3, 4, 200, 6, 7, 8}, new int[]{protocol.getlPresureCurVal(),
                protocol.getrPresureCurVal(), protocol.getlWaistCurVal(), protocol.getrWaistCurVal(),
                protocol.getlPresureSetVal() & 0xff, protocol.getrPresureSetVal(), protocol.getlWaistSetVal(),
                protocol.getrWaistSetVal()});
    }

    @Test
    public void decimalsBecomeEightBinaryDigits() {
        assertEquals("01100100", BleUtils.convertDecimalToBinary("100"));
        assertEquals("00000000", BleUtils.convertDecimalToBinary("0"));
        assertEquals("11111111", BleUtils.convertDecimalToBinary("255"));
    }

    /** Runs a check on the side shown to its end; what its commands of that size set, chamber by chamber. */
    private int[][] chain(int size) {
        bed.commands.clear();
        press();
        // run(25) is 250 idle calls of 100 ms each, which is 25 s of looper time for the whole
        // chain; the screen must then be back in its start state.
        run(25);
        assertEquals("(适中)", text(R.id.tv_gauge_hardness));
        assertEquals("开始检测", button());
        assertInputs(true);
        // Rows are chambers and columns are commands in the order sent; every frame must carry
        // exactly size values.
        int[][] sent = new int[size][bed.commands.size()];
        for (int i = 0; i < bed.commands.size(); i++) {
            assertEquals(size, bed.commands.get(i)[3]);
            for (int chamber = 0; chamber < size; chamber++) {
                sent[chamber][i] = targets(bed.commands.get(i))[chamber];
            }
        }
        return sent;
    }

    private void assertInputs(boolean enabled) {
        for (int id : INPUTS) {
            assertEquals(enabled, view(id).isEnabled());
        }
    }

    private void setMode(String key) {
        // commit writes synchronously into the default preferences, where
        // PreferenceUtils.getBoolean looks.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(key, true).commit();
    }

    private void waitForTheCountdown() throws InterruptedException {
        silentBed();
        press();
        // Waits in real time, at most 1400 × 100 ms = 140 s, stepping the looper after each sleep,
        // until the button reads 开始检测 again.
        for (int i = 0; i < 1400 && !button().equals("开始检测"); i++) {
            Thread.sleep(100);
            idle();
        }
    }

    /** A check started and cancelled again, which leaves what it worked out. */
    private void check(String height, String weight, String age) {
        fill(height, weight, age);
        press();
        press();
    }

    private Object field(String name) throws Exception {
        // Reads a private field of GaugeActivity by reflection.
        Field field = GaugeActivity.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(activity);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }
}
