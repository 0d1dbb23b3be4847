package com.obroro.mingyao.model;

/** A found Bluetooth device. */
public class BleDevice {
}
