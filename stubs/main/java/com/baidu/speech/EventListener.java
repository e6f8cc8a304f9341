/*
 * Stand-in for the Baidu speech SDK (com.baidu.speech), which no registry serves: only what the
 * app calls. See README.md, "Stand-ins".
 */
package com.baidu.speech;

public interface EventListener {
    void onEvent(String name, String params, byte[] data, int offset, int length);
}
