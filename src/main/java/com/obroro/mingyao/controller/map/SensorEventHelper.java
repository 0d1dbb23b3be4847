package com.obroro.mingyao.controller.map;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.view.WindowManager;

import com.amap.api.maps.model.Marker;

/**
 * Turns the location marker with the compass heading.
 */
public class SensorEventHelper implements SensorEventListener {
    private final SensorManager mSensorManager;
    private final Sensor mSensor;
    private final WindowManager mWindowManager;
    private Marker mMarker;

    public SensorEventHelper(Context context) {
        mSensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        mSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION);
        mWindowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
    }

    /** A device without a compass leaves the marker as it is. */
    public void registerSensorListener() {
        if (mSensor != null) {
            mSensorManager.registerListener(this, mSensor, SensorManager.SENSOR_DELAY_NORMAL);
        }
    }

    public void unRegisterSensorListener() {
        mSensorManager.unregisterListener(this);
    }

    public void setCurrentMarker(Marker marker) {
        mMarker = marker;
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        if (mMarker == null) return;
        // The azimuth is measured from the device's natural orientation; the screen may be turned.
        float heading = (event.values[0] + mWindowManager.getDefaultDisplay().getRotation() * 90) % 360;
        // The marker's angle is counter-clockwise.
        mMarker.setRotateAngle(360 - heading);
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
