package com.obroro.mingyao.controller.map;

import com.amap.api.maps.AMap;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * The bike markers on the map: each new list replaces the one shown.
 */
public class BikeManager {
    private final AMap mAMap;
    private final List<Marker> mBikes = new ArrayList<>();

    public BikeManager(AMap aMap) {
        mAMap = aMap;
    }

    /** Shows these bikes in place of the ones shown; null shows none. */
    public void addBikeOptiption(ArrayList<MarkerOptions> options) {
        clearBike();
        if (options == null) return;
        for (MarkerOptions option : options) {
            mBikes.add(mAMap.addMarker(option));
        }
    }

    public void clearBike() {
        for (Marker marker : mBikes) {
            marker.remove();
        }
        mBikes.clear();
    }
}
