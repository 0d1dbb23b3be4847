package com.obroro.mingyao.controller.map;

import android.content.Context;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.obroro.mingyao.model.PositionEntity;

/**
 * Locates the user, once or continuously, and hands each fix with its address and city code to
 * the OnLocationGetListener.
 */
public class LocationTask implements AMapLocationListener {
    private final Context mContext;
    private final AMapLocationClient mLocationClient;
    private OnLocationGetListener mListener;

    public LocationTask(Context context) {
        mContext = context.getApplicationContext();
        mLocationClient = new AMapLocationClient(mContext);
        mLocationClient.setLocationListener(this);
    }

    public void setOnLocationGetListener(OnLocationGetListener listener) {
        mListener = listener;
    }

    /** Every new fix, until stopLocate. */
    public void startLocate() {
        mLocationClient.setLocationOption(new AMapLocationClientOption().setOnceLocation(false));
        mLocationClient.startLocation();
    }

    /** One fix. */
    public void startSingleLocate() {
        mLocationClient.setLocationOption(new AMapLocationClientOption().setOnceLocation(true));
        mLocationClient.startLocation();
    }

    public void stopLocate() {
        mLocationClient.stopLocation();
    }

    public void onDestroy() {
        mLocationClient.onDestroy();
    }

    /** One fix, GPS first, given to the listener as it comes (its own client, so this task's listener stays). */
    public void heightPrecisionLocation(AMapLocationListener listener) {
        AMapLocationClient client = new AMapLocationClient(mContext);
        client.setLocationOption(new AMapLocationClientOption().setOnceLocation(true).setGpsFirst(true));
        client.setLocationListener(listener);
        client.startLocation();
    }

    @Override
    public void onLocationChanged(AMapLocation location) {
        if (location == null || mListener == null) return;
        PositionEntity entity = new PositionEntity();
        entity.latitue = location.getLatitude();
        entity.longitude = location.getLongitude();
        entity.address = location.getAddress();
        entity.city = location.getCityCode();
        mListener.onLocationGet(entity);
    }
}
