/*
 * Builds the phone's MSP command frames and checks the bed's status frames. request and checksum
 * keep no state. parse writes the eight status bytes into the one shared instance from the
 * Bluetooth thread, while screens read them through the getters; all of these hold the instance
 * lock.
 */
package com.jx.sleepxy.protocol;

/**
 * 床的 MSP v1 协议：'$' 'M'，方向 '<'（手机到床）或 '>'（床到手机），数据长度，命令，数据，
 * 校验（长度、命令与数据逐字节异或）。解析床上报的状态帧，保存最近一次的八个值。
 */
public class MSPProtocol {

    /** 床上报状态：左右软硬度、左右腰部的实时值，再按同样顺序的设置值 */
    public static final int MSP_STATUS = 101;
    /** 充气：左软硬度、右软硬度 */
    public static final int MSP_SET_CHONGQI = 201;
    /** 软硬度：左软硬度、右软硬度、左腰部、右腰部 */
    public static final int MSP_SET_HARDNESS = 202;

    /**
     * Smallest status payload that parse accepts; parse reads payload bytes 0 to 7, which are
     * frame indices 5 to 12.
     */
    private static final int STATUS_SIZE = 8;
    private static final MSPProtocol instance = new MSPProtocol();

    private byte lPresureCurVal;
    private byte rPresureCurVal;
    private byte lWaistCurVal;
    private byte rWaistCurVal;
    private byte lPresureSetVal;
    private byte rPresureSetVal;
    private byte lWaistSetVal;
    private byte rWaistSetVal;

    public static MSPProtocol getInstance() {
        return instance;
    }

    /**
     * 组成手机发给床的命令帧
     */
    public static byte[] request(int command, byte[] payload) {
        // Six bytes of framing: three header bytes, length, command and checksum. Length and
        // command keep only their low byte.
        byte[] frame = new byte[payload.length + 6];
        frame[0] = '$';
        frame[1] = 'M';
        frame[2] = '<';
        frame[3] = (byte) payload.length;
        frame[4] = (byte) command;
        System.arraycopy(payload, 0, frame, 5, payload.length);
        // For example, request(202, {100, 100, 65, 65}) gives length 4 and checksum 4 ^ 202 ^ 100
        // ^ 100 ^ 65 ^ 65 = 206.
        frame[frame.length - 1] = checksum(frame);
        return frame;
    }

    private static byte checksum(byte[] frame) {
        byte sum = 0;
        // Covers index 3 up to the byte before the checksum, which is the length, the command and
        // the payload.
        for (int i = 3; i < frame.length - 1; i++) {
            sum ^= frame[i];
        }
        return sum;
    }

    /**
     * 解析床上报的一帧；帧头、长度、校验或命令不对时返回 false，保存的值不变
     */
    public synchronized boolean parse(byte[] frame) {
        // The checks are ordered so that every index read is in range. The length field must equal
        // frame.length - 6, so a payload of at least 8 bytes guarantees that indices 5 to 12
        // exist.
        if (frame == null || frame.length < 6 || frame[0] != '$' || frame[1] != 'M' || frame[2] != '>'
                || (frame[3] & 0xff) != frame.length - 6 || frame[frame.length - 1] != checksum(frame)
                || (frame[4] & 0xff) != MSP_STATUS || (frame[3] & 0xff) < STATUS_SIZE) {
            return false;
        }
        lPresureCurVal = frame[5];
        rPresureCurVal = frame[6];
        lWaistCurVal = frame[7];
        rWaistCurVal = frame[8];
        lPresureSetVal = frame[9];
        rPresureSetVal = frame[10];
        lWaistSetVal = frame[11];
        rWaistSetVal = frame[12];
        return true;
    }

    public synchronized byte getlPresureCurVal() {
        return lPresureCurVal;
    }

    public synchronized byte getrPresureCurVal() {
        return rPresureCurVal;
    }

    public synchronized byte getlWaistCurVal() {
        return lWaistCurVal;
    }

    public synchronized byte getrWaistCurVal() {
        return rWaistCurVal;
    }

    public synchronized byte getlPresureSetVal() {
        return lPresureSetVal;
    }

    public synchronized byte getrPresureSetVal() {
        return rPresureSetVal;
    }

    public synchronized byte getlWaistSetVal() {
        return lWaistSetVal;
    }

    public synchronized byte getrWaistSetVal() {
        return rWaistSetVal;
    }
}
