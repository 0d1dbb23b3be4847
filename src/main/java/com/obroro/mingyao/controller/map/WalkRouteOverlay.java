package com.obroro.mingyao.controller.map;

import android.content.Context;

import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.LatLngBounds;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.Polyline;
import com.amap.api.maps.model.PolylineOptions;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.route.WalkPath;
import com.obroro.mingyao.R;

import java.util.ArrayList;
import java.util.List;

/**
 * A walking route on the map: its path, a start marker titled "起点" and, for a reserved bike, an
 * end marker at the bike (whose own marker may not be shown then).
 */
public class WalkRouteOverlay {
    private static final int ROUTE_COLOR = 0xFF1AAD19;
    private static final float ROUTE_WIDTH = 12;
    private final AMap mAMap;
    private final List<LatLng> mPoints = new ArrayList<>();
    private final LatLng mStart;
    private final LatLng mTarget;
    private Polyline mPolyline;
    private Marker mStartMarker;
    private Marker mEndMarker;

    public WalkRouteOverlay(Context context, AMap aMap, WalkPath path, LatLonPoint start, LatLonPoint target) {
        mAMap = aMap;
        mStart = new LatLng(start.getLatitude(), start.getLongitude());
        mTarget = new LatLng(target.getLatitude(), target.getLongitude());
        for (LatLonPoint p : path.getPolyline()) {
            mPoints.add(new LatLng(p.getLatitude(), p.getLongitude()));
        }
    }

    /** Draws the route; isBook adds the end marker at the reserved bike. */
    public void addToMap(boolean isBook) {
        removeFromMap();
        mPolyline = mAMap.addPolyline(new PolylineOptions().addAll(mPoints).color(ROUTE_COLOR).width(ROUTE_WIDTH));
        mStartMarker = mAMap.addMarker(new MarkerOptions().position(mStart).title("起点")
                .icon(BitmapDescriptorFactory.fromResource(R.drawable.location_start)).anchor(0.5f, 1.0f));
        mStartMarker.setClickable(false);
        if (isBook) {
            mEndMarker = mAMap.addMarker(new MarkerOptions().position(mTarget).title("终点")
                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.marker_bike)).anchor(0.5f, 1.0f));
            mEndMarker.setClickable(false);
        }
    }

    public void removeFromMap() {
        if (mPolyline != null) mPolyline.remove();
        if (mStartMarker != null) mStartMarker.remove();
        if (mEndMarker != null) mEndMarker.remove();
        mPolyline = null;
        mStartMarker = null;
        mEndMarker = null;
    }

    /** Moves the camera so the whole route shows, padding pixels inside the map's edges. */
    public void zoomToSpan(int padding) {
        LatLngBounds.Builder builder = LatLngBounds.builder().include(mStart).include(mTarget);
        for (LatLng p : mPoints) {
            builder.include(p);
        }
        mAMap.animateCamera(CameraUpdateFactory.newLatLngBounds(builder.build(), padding));
    }
}
