package com.obroro.mingyao.util;

import com.amap.api.maps.model.LatLng;

/**
 * Conversion between the map's GCJ-02 and GPS WGS-84 by the published formula; points outside
 * China are the same in both.
 */
public class GCJ2WGS {
    private static final double A = 6378245.0;
    private static final double EE = 0.00669342162296594323;

    /** GCJ-02 → WGS-84: the point less its offset (within a few metres). */
    public LatLng delta(double lat, double lon) {
        double[] d = offset(lat, lon);
        return new LatLng(lat - d[0], lon - d[1]);
    }

    /** WGS-84 → GCJ-02. */
    public static LatLng gps84_To_Gcj02(double lat, double lon) {
        double[] d = offset(lat, lon);
        return new LatLng(lat + d[0], lon + d[1]);
    }

    /** The GCJ-02 offset {dLat, dLon} at a point, 0 outside China. */
    private static double[] offset(double lat, double lon) {
        if (lon < 72.004 || lon > 137.8347 || lat < 0.8293 || lat > 55.8271) {
            return new double[]{0, 0};
        }
        double x = lon - 105.0, y = lat - 35.0;
        double dLat = -100.0 + 2.0 * x + 3.0 * y + 0.2 * y * y + 0.1 * x * y + 0.2 * Math.sqrt(Math.abs(x))
                + (20.0 * Math.sin(6.0 * x * Math.PI) + 20.0 * Math.sin(2.0 * x * Math.PI)) * 2.0 / 3.0
                + (20.0 * Math.sin(y * Math.PI) + 40.0 * Math.sin(y / 3.0 * Math.PI)) * 2.0 / 3.0
                + (160.0 * Math.sin(y / 12.0 * Math.PI) + 320 * Math.sin(y * Math.PI / 30.0)) * 2.0 / 3.0;
        double dLon = 300.0 + x + 2.0 * y + 0.1 * x * x + 0.1 * x * y + 0.1 * Math.sqrt(Math.abs(x))
                + (20.0 * Math.sin(6.0 * x * Math.PI) + 20.0 * Math.sin(2.0 * x * Math.PI)) * 2.0 / 3.0
                + (20.0 * Math.sin(x * Math.PI) + 40.0 * Math.sin(x / 3.0 * Math.PI)) * 2.0 / 3.0
                + (150.0 * Math.sin(x / 12.0 * Math.PI) + 300.0 * Math.sin(x / 30.0 * Math.PI)) * 2.0 / 3.0;
        double rad = Math.toRadians(lat);
        double magic = 1 - EE * Math.sin(rad) * Math.sin(rad);
        double sqrtMagic = Math.sqrt(magic);
        dLat = (dLat * 180.0) / ((A * (1 - EE)) / (magic * sqrtMagic) * Math.PI);
        dLon = (dLon * 180.0) / (A / sqrtMagic * Math.cos(rad) * Math.PI);
        return new double[]{dLat, dLon};
    }
}
