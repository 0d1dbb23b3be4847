// Stand-in for AMap search SDK's com.amap.api.services.route.WalkPath (one walking path).
package com.amap.api.services.route;

import com.amap.api.services.core.LatLonPoint;

import java.util.List;

public class WalkPath {
    private final float distance;
    private final long duration;
    private final List<LatLonPoint> polyline;

    WalkPath(float distance, long duration, List<LatLonPoint> polyline) {
        this.distance = distance;
        this.duration = duration;
        this.polyline = polyline;
    }

    /** Metres. */
    public float getDistance() {
        return distance;
    }

    /** Seconds. */
    public long getDuration() {
        return duration;
    }

    /**
     * Just the two ends here, not the SDK's points along the streets.
     */
    public List<LatLonPoint> getPolyline() {
        return polyline;
    }
}
