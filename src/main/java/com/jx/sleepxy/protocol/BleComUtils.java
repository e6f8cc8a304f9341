/*
 * Turns a string of binary digits into payload bytes, eight digits per byte, and writes them
 * through BleUtils as one MSP command frame.
 */
package com.jx.sleepxy.protocol;

import com.jx.sleepxy.ble.BleUtils;

/**
 * 向床发送命令：二进制数字串每 8 位为一个字节，按顺序组成 MSP 命令帧
 */
public class BleComUtils {

    /**
     * 左软硬度、右软硬度
     */
    public static void sendChongqi(String bits) {
        send(MSPProtocol.MSP_SET_CHONGQI, bits);
    }

    /**
     * 左软硬度、右软硬度、左腰部、右腰部
     */
    public static void sendHardness(String bits) {
        send(MSPProtocol.MSP_SET_HARDNESS, bits);
    }

    private static void send(int command, String bits) {
        // Digits past the last full group of eight are ignored; for example "0110010001000001"
        // gives the bytes 100 and 65.
        byte[] payload = new byte[bits.length() / 8];
        for (int i = 0; i < payload.length; i++) {
            payload[i] = (byte) Integer.parseInt(bits.substring(i * 8, i * 8 + 8), 2);
        }
        BleUtils.getInstance().write(MSPProtocol.request(command, payload));
    }
}
