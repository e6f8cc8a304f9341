/*
 * Stand-in for the Baidu speech SDK's TtsMode (com.baidu.tts.client), which no registry serves:
 * only what the app names. See README.md, "Stand-ins".
 */
package com.baidu.tts.client;

public enum TtsMode {
    ONLINE
}
