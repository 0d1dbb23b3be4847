package com.obroro.mingyao;

import android.app.Application;

import com.obroro.mingyao.controller.bluetooth.BluetoothLeService;
import com.orm.SugarContext;

/**
 * 应用入口：保存单例和已绑定的蓝牙服务，启动 Sugar ORM。
 */
public class App extends Application {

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
    }

    public BluetoothLeService getBluetoothLeService() {
        return bluetoothLeService;
    }

    public void setBluetoothLeService(BluetoothLeService bluetoothLeService) {
        this.bluetoothLeService = bluetoothLeService;
    }
}
