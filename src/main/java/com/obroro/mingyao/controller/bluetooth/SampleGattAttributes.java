package com.obroro.mingyao.controller.bluetooth;

import android.content.IntentFilter;

import java.util.UUID;

/**
 * The lock's GATT service and characteristics, and the broadcasts BluetoothLeService sends.
 */
public class SampleGattAttributes {
    /** The lock's service. */
    public static final UUID LOCK_SERVICE = UUID.fromString("0000fee7-0000-1000-8000-00805f9b34fb");
    /** Commands are written here. */
    public static final UUID LOCK_WRITE = UUID.fromString("000036f5-0000-1000-8000-00805f9b34fb");
    /** The lock's replies arrive here as notifications. */
    public static final UUID LOCK_NOTIFY = UUID.fromString("000036f6-0000-1000-8000-00805f9b34fb");
    /** Client characteristic configuration descriptor, switches the notifications on. */
    public static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    public static IntentFilter makeGattUpdateIntentFilter() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothLeService.ACTION_GATT_CONNECTED);
        filter.addAction(BluetoothLeService.ACTION_GATT_DISCONNECTED);
        filter.addAction(BluetoothLeService.ACTION_GATT_SERVICES_DISCOVERED);
        filter.addAction(BluetoothLeService.ACTION_BLE_REAL_DATA);
        return filter;
    }
}
