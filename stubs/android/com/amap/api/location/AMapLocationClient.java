// Stand-in for AMap location SDK's com.amap.api.location.AMapLocationClient (the location device):
// it reports the device's location as Android's LocationManager has it (GPS and network providers,
// coordinates passed on unchanged), with the address of the nearest place of the search stand-in's
// place list. Once mode: the last known fix, or else the first update. Continuous mode: the last
// known fix, then every update. Fixes arrive on the main thread.
package com.amap.api.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.amap.api.services.core.PlaceList;

public class AMapLocationClient implements LocationListener {
    private static final String[] PROVIDERS = {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER};
    private final LocationManager manager;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private AMapLocationClientOption option = new AMapLocationClientOption();
    private AMapLocationListener listener;
    private boolean started;

    public AMapLocationClient(Context context) {
        manager = (LocationManager) context.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
    }

    public void setLocationOption(AMapLocationClientOption option) {
        this.option = option;
    }

    public void setLocationListener(AMapLocationListener listener) {
        this.listener = listener;
    }

    public void startLocation() {
        stopLocation();
        started = true;
        final Location last = lastKnown();
        if (last == null || !option.onceLocation) {
            for (String p : PROVIDERS) {
                if (manager.getProvider(p) != null) manager.requestLocationUpdates(p, 0, 0, this, Looper.getMainLooper());
            }
        }
        if (last != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    onLocationChanged(last);
                }
            });
        }
    }

    public void stopLocation() {
        started = false;
        handler.removeCallbacksAndMessages(null);
        manager.removeUpdates(this);
    }

    public void onDestroy() {
        stopLocation();
        listener = null;
    }

    /** With gpsFirst the GPS fix when there is one, else the newest of the providers' fixes. */
    private Location lastKnown() {
        Location best = null;
        for (String p : PROVIDERS) {
            Location l = manager.getProvider(p) == null ? null : manager.getLastKnownLocation(p);
            if (l == null) continue;
            if (option.gpsFirst && LocationManager.GPS_PROVIDER.equals(p)) return l;
            if (best == null || l.getTime() > best.getTime()) best = l;
        }
        return best;
    }

    @Override
    public void onLocationChanged(Location location) {
        if (!started) return;
        if (option.onceLocation) stopLocation();
        AMapLocation fix = new AMapLocation(location);
        PlaceList.Place p = PlaceList.nearest(location.getLatitude(), location.getLongitude());
        if (p != null) fix.setAddress(p.formatAddress(), PlaceList.CITY_CODE);
        if (listener != null) listener.onLocationChanged(fix);
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }
}
