package com.jx.sleepxy.event;

/**
 * 蓝牙连接状态变化，由 BleUtils 在 EventBus 上发出
 */
public class BleConEvent {

    public boolean isBleConnected;

    public BleConEvent(boolean isBleConnected) {
        this.isBleConnected = isBleConnected;
    }
}
