/*
 * Reverse geocoding: search starts an asynchronous GeocodeSearch query for a point, and
 * onRegeocodeSearched turns the result into a PositionEntity for the listener. If no listener is
 * set when the reply comes, the result is dropped.
 */
package com.obroro.mingyao.controller.map;

import android.content.Context;

import com.amap.api.services.core.AMapException;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.geocoder.GeocodeSearch;
import com.amap.api.services.geocoder.RegeocodeQuery;
import com.amap.api.services.geocoder.RegeocodeResult;
import com.obroro.mingyao.model.PositionEntity;

/**
 * Finds the address of a point. The reply goes to onRegecodeGet with the point's own coordinates,
 * and an empty address when none was found.
 */
public class RegeocodeTask implements GeocodeSearch.OnGeocodeSearchListener {
    /**
     * Passed with every RegeocodeQuery, together with the AMAP coordinate type.
     */
    private static final float RADIUS = 200;
    private final GeocodeSearch mGeocodeSearch;
    private OnLocationGetListener mListener;

    public RegeocodeTask(Context context) {
        mGeocodeSearch = new GeocodeSearch(context);
        mGeocodeSearch.setOnGeocodeSearchListener(this);
    }

    public void setOnLocationGetListener(OnLocationGetListener listener) {
        mListener = listener;
    }

    public void search(double latitude, double longitude) {
        // Returns at once; the answer comes later through onRegeocodeSearched.
        mGeocodeSearch.getFromLocationAsyn(new RegeocodeQuery(new LatLonPoint(latitude, longitude), RADIUS, GeocodeSearch.AMAP));
    }

    @Override
    public void onRegeocodeSearched(RegeocodeResult result, int rCode) {
        if (mListener == null || result == null) return;
        PositionEntity entity = new PositionEntity();
        // The coordinates come from the query itself, so they are the searched point even when no
        // address was found.
        entity.latitue = result.getRegeocodeQuery().getPoint().getLatitude();
        entity.longitude = result.getRegeocodeQuery().getPoint().getLongitude();
        entity.address = "";
        // On any other rCode or a missing address, address stays "" and city stays unset.
        if (rCode == AMapException.CODE_AMAP_SUCCESS && result.getRegeocodeAddress() != null) {
            entity.address = result.getRegeocodeAddress().getFormatAddress();
            entity.city = result.getRegeocodeAddress().getCityCode();
        }
        mListener.onRegecodeGet(entity);
    }
}
