package com.jx.sleepxy.Bean;

/**
 * 语音识别结果（识别回调 params 中的 JSON）
 */
public class VoiceBean {

    private String best_result;

    public String getBest_result() {
        return best_result;
    }
}
