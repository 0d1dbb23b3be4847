/*
 * Keeps the running Application in a static field, set in onCreate, so any code can reach it
 * through getInstance(). It also holds the bound Bluetooth LE service. onCreate starts Sugar ORM
 * and gives the share SDK its context before any screen runs.
 */
package com.obroro.mingyao;

import android.app.Application;

import com.obroro.mingyao.controller.bluetooth.BluetoothLeService;
import com.orm.SugarContext;
import com.umeng.socialize.utils.DeviceConfig;

/**
 * 应用入口：保存单例和已绑定的蓝牙服务，启动 Sugar ORM，交给分享 SDK 应用上下文。
 */
public class App extends Application {

    /**
     * Null until onCreate has run.
     */
    private static App instance;
    private BluetoothLeService bluetoothLeService;

    public static App getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        SugarContext.init(this);
        DeviceConfig.context = this; // the share SDK's context, as its init sets it
    }

    public BluetoothLeService getBluetoothLeService() {
        return bluetoothLeService;
    }

    public void setBluetoothLeService(BluetoothLeService bluetoothLeService) {
        this.bluetoothLeService = bluetoothLeService;
    }
}
