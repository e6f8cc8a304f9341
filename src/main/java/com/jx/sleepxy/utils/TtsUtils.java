/*
 * Wraps one TextToSpeech engine created with the application context. Progress callbacks arrive on
 * the engine's own thread and are reposted to the main looper. The single registered
 * TtsSpeechListener is therefore always called on the main thread, with the utterance id, when
 * each utterance starts and when it ends. An error reports the same end as a normal finish.
 */
package com.jx.sleepxy.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;

import java.util.Locale;

/**
 * 语音播报：通过系统 TextToSpeech 用中文播报，并在主线程告知每段播报的开始与结束
 */
public class TtsUtils {

    public interface TtsSpeechListener {
        void speechStart(String name);

        void speechFinish(String name);
    }

    private static TtsUtils instance;

    private TextToSpeech tts;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private TtsSpeechListener ttsSpeechListener;
    /**
     * Gives each speak call a distinct id, "utterance1", "utterance2" and so on; the progress
     * listener only receives callbacks for utterances spoken with an id.
     */
    private int utteranceCount = 0;

    /**
     * 由 Application 调用，播报引擎随应用启动
     */
    public static void init(Context context) {
        instance = new TtsUtils(context.getApplicationContext());
    }

    public static TtsUtils getInstance() {
        return instance;
    }

    private TtsUtils(Context context) {
        tts = new TextToSpeech(context, new TextToSpeech.OnInitListener() {
            @Override
            public void onInit(int status) {
                if (status == TextToSpeech.SUCCESS) {
                    // Chinese is selected only once the engine reports successful initialisation.
                    tts.setLanguage(Locale.CHINESE);
                }
            }
        });
        tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
            @Override
            public void onStart(final String utteranceId) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The listener is read when the posted task runs, so a listener set or
                        // cleared in between is the one that takes effect.
                        if (ttsSpeechListener != null) {
                            ttsSpeechListener.speechStart(utteranceId);
                        }
                    }
                });
            }

            @Override
            public void onDone(String utteranceId) {
                finish(utteranceId);
            }

            @Override
            public void onError(String utteranceId) {
                // Errors end the utterance just as onDone does, so a screen waiting for
                // speechFinish still gets it.
                finish(utteranceId);
            }
        });
    }

    private void finish(final String utteranceId) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (ttsSpeechListener != null) {
                    ttsSpeechListener.speechFinish(utteranceId);
                }
            }
        });
    }

    public void speak(String text) {
        utteranceCount++;
        // QUEUE_FLUSH drops whatever is playing or queued, so the newest text is spoken at once.
        tts.speak(text, TextToSpeech.QUEUE_FLUSH, null, "utterance" + utteranceCount);
    }

    public void stop() {
        tts.stop();
    }

    public void setTtsSpeechListener(TtsSpeechListener listener) {
        ttsSpeechListener = listener;
    }
}
