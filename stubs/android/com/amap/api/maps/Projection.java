// Stand-in for AMap map SDK's com.amap.api.maps.Projection: a plain linear projection around the
// camera (Web Mercator scale of 256-pixel tiles at the camera's zoom, the target at the view centre).
package com.amap.api.maps;

import android.graphics.Point;

import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;

public class Projection {
    /** Pixels per degree of longitude at zoom 0. */
    static final double PX_PER_DEGREE = 256 / 360.0;
    private final AMap map;

    Projection(AMap map) {
        this.map = map;
    }

    private static double pxPerDegreeLon(CameraPosition c) {
        return PX_PER_DEGREE * Math.pow(2, c.zoom);
    }

    private static double pxPerDegreeLat(CameraPosition c) {
        return pxPerDegreeLon(c) / Math.cos(Math.toRadians(c.target.latitude));
    }

    public Point toScreenLocation(LatLng p) {
        CameraPosition c = map.getCameraPosition();
        return new Point((int) Math.round(map.width() / 2.0 + (p.longitude - c.target.longitude) * pxPerDegreeLon(c)),
                (int) Math.round(map.height() / 2.0 - (p.latitude - c.target.latitude) * pxPerDegreeLat(c)));
    }

    public LatLng fromScreenLocation(Point s) {
        CameraPosition c = map.getCameraPosition();
        return new LatLng(c.target.latitude - (s.y - map.height() / 2.0) / pxPerDegreeLat(c),
                c.target.longitude + (s.x - map.width() / 2.0) / pxPerDegreeLon(c));
    }
}
