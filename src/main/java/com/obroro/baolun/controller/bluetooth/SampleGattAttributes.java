/*
 * Holds the UUIDs of the lock's GATT service, its write and notify characteristics and the
 * standard notification descriptor, plus four broadcast action names. makeGattUpdateIntentFilter
 * puts those four actions into one IntentFilter, so a receiver registered with it gets each of
 * these broadcasts.
 */
package com.obroro.baolun.controller.bluetooth;

import android.content.IntentFilter;

import java.util.UUID;

/**
 * 车锁的蓝牙服务与特征值，以及BluetoothLeService发出的广播
 */
public class SampleGattAttributes {
    /** 车锁的服务 */
    public static final UUID bltServerUUID = UUID.fromString("0000fee7-0000-1000-8000-00805f9b34fb");
    /** 写入指令的特征值 */
    public static final UUID writeDataUUID = UUID.fromString("000036f5-0000-1000-8000-00805f9b34fb");
    /** 车锁回复的特征值(通知) */
    public static final UUID readDataUUID = UUID.fromString("000036f6-0000-1000-8000-00805f9b34fb");
    /** 打开通知用的描述符(标准的Client Characteristic Configuration) */
    public static final UUID CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /**
     * The filter matches these strings exactly, so senders and receivers must use these constants
     * rather than copies of the text.
     */
    public static final String ACTION_GATT_CONNECTED = "com.nokelock..ACTION_GATT_CONNECTED";
    public static final String ACTION_GATT_DISCONNECTED = "com.nokelock..ACTION_GATT_DISCONNECTED";
    public static final String ACTION_GATT_SERVICES_DISCOVERED = "com.nokelock..ACTION_GATT_SERVICES_DISCOVERED";
    public static final String ACTION_BLE_REAL_DATA = "com.nokelock..ACTION_BLE_REAL_DATA";

    public static IntentFilter makeGattUpdateIntentFilter() {
        // Only the four actions above are added; a new action constant needs its own addAction
        // here to reach receivers.
        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_GATT_CONNECTED);
        filter.addAction(ACTION_GATT_DISCONNECTED);
        filter.addAction(ACTION_GATT_SERVICES_DISCOVERED);
        filter.addAction(ACTION_BLE_REAL_DATA);
        return filter;
    }
}
