/*
 * Stand-in for the Baidu speech SDK (com.baidu.speech), which no registry serves: only what the
 * app calls. See README.md, "Stand-ins".
 */
package com.baidu.speech;

import android.content.Context;

import com.baidu.speech.asr.EventManagerAsr;

public class EventManagerFactory {

    /** "asr" gives the recogniser; there is no other kind here. */
    public static EventManagerAsr create(Context context, String name) {
        return "asr".equals(name) ? new EventManagerAsr(context) : null;
    }
}
