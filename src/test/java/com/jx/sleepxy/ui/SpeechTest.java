/*
 * Robolectric tests of the voice guidance during a gauge check: the prompts spoken at fixed times,
 * the spoken question-and-answer flow, the dialogs that follow a refused permission, and speech
 * stopping on leaving. Robolectric's shadows record what text-to-speech said and which recognizer
 * intents were started. Answers are injected as recognition results, and permission replies are
 * fed back as activity results.
 */
package com.jx.sleepxy.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.provider.Settings;
import android.speech.SpeechRecognizer;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.jx.sleepxy.R;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.ShadowTextToSpeech;

public class SpeechTest extends GaugeTestBase {

    /**
     * Spoken at the start of a check and at 20 seconds; the tests match both texts exactly.
     */
    private static final String FIRST = "好的，现在请您先保持左边侧卧姿势";
    private static final String SECOND = "现在再请您保持右边侧卧姿势!";

    @Test
    public void aCheckSpeaksItsPromptsAt0And20And40Seconds() throws Exception {
        ShadowTextToSpeech tts = startCheck();
        assertEquals(Arrays.asList(FIRST), tts.getSpokenTextList());
        // Nineteen run steps still leave only the first prompt; the twentieth brings the second,
        // and twenty more bring the third at 40 seconds.
        run(19);
        assertEquals(1, tts.getSpokenTextList().size());
        run(1);
        assertEquals(SECOND, tts.getLastSpokenText());
        run(20);
        assertEquals("请您将双手放平，保持平稳姿势!", tts.getLastSpokenText());
    }

    @Test
    public void aPostureAnswerBringsTheNextQuestionAndListeningGoesOnAfterEachPrompt() throws Exception {
        ShadowTextToSpeech tts = startCheck();
        ShadowSpeechRecognizer recognizer = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer());
        Intent listening = recognizer.getLastRecognizerIntent();
        assertNotNull(listening);
        answer(recognizer, "我平时侧卧");
        assertEquals("好的，我们将根据您的睡姿进行检测，您有午睡的习惯么", tts.getLastSpokenText());
        // A new intent object means the app called startListening again after speaking the
        // question.
        assertNotSame(listening, recognizer.getLastRecognizerIntent());
        listening = recognizer.getLastRecognizerIntent();
        answer(recognizer, "没有");
        run(20);
        assertEquals(SECOND, tts.getLastSpokenText());
        // The intent is unchanged, so no new listening was started after the "没有" answer or after
        // the 20-second prompt.
        assertSame(listening, recognizer.getLastRecognizerIntent());
    }

    @Test
    public void refusedPermissionsBringTheDialogThatAsksAgainOrOpensTheSettings() throws Exception {
        open();
        ShadowActivity screen = shadowOf(activity);
        assertEquals(Manifest.permission.RECORD_AUDIO, screen.getLastRequestedPermission().requestedPermissions[0]);
        // Rationale is set for RECORD_AUDIO only, so refusing it gives the ask-again dialog, while
        // READ_PHONE_STATE, asked only after the first answer, gives the settings dialog.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO, true);
        AlertDialog askAgain = refuse(screen);
        assertEquals(activity.getString(R.string.voice_notice), message(askAgain));
        assertEquals(Manifest.permission.READ_PHONE_STATE, screen.getLastRequestedPermission().requestedPermissions[0]);
        AlertDialog settings = refuse(screen);
        assertEquals("读取手机状态权限已被禁止，请到设置中打开读取手机状态权限", message(settings));
        press(settings, "去设置");
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, intent.getAction());
        assertEquals("package:com.jx.sleepxy", intent.getDataString());
        // The earlier dialog still works: its "授权" button requests RECORD_AUDIO again.
        press(askAgain, "授权");
        assertEquals(Manifest.permission.RECORD_AUDIO, screen.getLastRequestedPermission().requestedPermissions[0]);
    }

    @Test
    public void backAndUpStopTheSpeechAndClosingStopsTheCountdownThePromptsAndTheGauge() throws Exception {
        ShadowTextToSpeech tts = startCheck();
        assertFalse(tts.isStopped());
        // Back stops the speech, but the 20-second prompt still comes, so isStopped turns false
        // again.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(tts.isStopped());
        run(20);
        assertFalse(tts.isStopped());
        activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertTrue(tts.isStopped());
        assertTrue(activity.isFinishing());
        controller.pause().stop().destroy();
        TextView seconds = view(R.id.tv_gauge_val);
        String shown = seconds.getText().toString();
        View gauge = view(R.id.iv_gauge);
        float angle = gauge.getRotation();
        // After destroy, 1.5 s of real time plus 25 run steps give any timer still running the
        // chance to speak, count or turn the gauge.
        Thread.sleep(1500);
        run(25);
        // The two prompts are FIRST and SECOND; the 40-second prompt must never come.
        assertEquals(2, tts.getSpokenTextList().size());
        assertEquals(shown, seconds.getText().toString());
        assertEquals(angle, gauge.getRotation(), 0f);
    }

    /** A check started with the bed reported connected; the bed itself never answers. */
    private ShadowTextToSpeech startCheck() throws Exception {
        open();
        silentBed();
        fill("170", "65", "30");
        press();
        // The latest TextToSpeech instance is taken, so it is the one created by this check whose
        // spoken text the tests read.
        return shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
    }

    private void answer(ShadowSpeechRecognizer recognizer, String text) {
        Bundle results = new Bundle();
        // The answer goes first, where the recognizer stub takes best_result from; "其他" is only a
        // second alternative.
        results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Arrays.asList(text, "其他")));
        recognizer.triggerOnResults(results);
        idle();
    }

    /** Refuses the permission asked for, as the system's permission screen answers. */
    private AlertDialog refuse(ShadowActivity screen) {
        // Robolectric runs the permission request as an activity for result; replying RESULT_OK
        // with the asked names and one PERMISSION_DENIED reproduces the system screen's refusal.
        // The single result assumes one permission per request.
        Intent request = screen.getNextStartedActivityForResult().intent;
        screen.receiveResult(request, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, screen.getLastRequestedPermission().requestedPermissions)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[]{PackageManager.PERMISSION_DENIED}));
        // idle() lets the fragment's callback run and the dialog appear before the dialog is
        // fetched.
        idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static String message(AlertDialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    private void press(AlertDialog dialog, String label) {
        Button button = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        // Checking the positive button's label first makes a wrong dialog fail here rather than at
        // a later assertion.
        assertEquals(label, button.getText().toString());
        button.performClick();
        idle();
    }
}
