/*
 * Stand-in for the Baidu speech SDK's recogniser, which no registry serves. It hands on to
 * Android's SpeechRecognizer: "asr.start" listens, "asr.stop" stops, "asr.cancel" cancels, and
 * each final result reaches the listeners as an "asr.partial" event whose params are JSON with
 * "result_type":"final_result", "best_result" and "results_recognition". See README.md.
 */
package com.baidu.speech.asr;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;

import com.baidu.speech.EventListener;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class EventManagerAsr {

    private final SpeechRecognizer recognizer;
    private final List<EventListener> listeners = new CopyOnWriteArrayList<>();

    public EventManagerAsr(Context context) {
        recognizer = SpeechRecognizer.createSpeechRecognizer(context);
        recognizer.setRecognitionListener(new RecognitionListener() {
            @Override
            public void onResults(Bundle results) {
                ArrayList<String> texts = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
                if (texts == null || texts.isEmpty()) {
                    return;
                }
                String params;
                try {
                    params = new JSONObject().put("result_type", "final_result").put("best_result", texts.get(0))
                            .put("results_recognition", new JSONArray(texts)).toString();
                } catch (JSONException e) {
                    throw new IllegalStateException(e);
                }
                for (EventListener listener : listeners) {
                    listener.onEvent("asr.partial", params, null, 0, 0);
                }
            }

            @Override
            public void onReadyForSpeech(Bundle params) {
            }

            @Override
            public void onBeginningOfSpeech() {
            }

            @Override
            public void onRmsChanged(float rmsdB) {
            }

            @Override
            public void onBufferReceived(byte[] buffer) {
            }

            @Override
            public void onEndOfSpeech() {
            }

            @Override
            public void onError(int error) {
            }

            // Partial results are dropped, so listeners only ever get final_result params, whereas
            // the Baidu SDK also sends asr.partial events with partial_result while speech goes
            // on.
            @Override
            public void onPartialResults(Bundle partialResults) {
            }

            @Override
            public void onEvent(int eventType, Bundle params) {
            }
        });
    }

    public void registerListener(EventListener listener) {
        listeners.add(listener);
    }

    public void unregisterListener(EventListener listener) {
        listeners.remove(listener);
        if (listeners.isEmpty()) {
            recognizer.destroy();
        }
    }

    /**
     * params is ignored and every start listens in zh-CN free form, whereas the Baidu SDK reads
     * its settings from this JSON.
     */
    public void send(String name, String params, byte[] data, int offset, int length) {
        if ("asr.start".equals(name)) {
            recognizer.startListening(new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
                    .putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
                    .putExtra(RecognizerIntent.EXTRA_LANGUAGE, "zh-CN"));
        } else if ("asr.stop".equals(name)) {
            recognizer.stopListening();
        } else if ("asr.cancel".equals(name)) {
            recognizer.cancel();
        }
    }
}
