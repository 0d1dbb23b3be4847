// Stand-in for AMap search SDK's com.amap.api.services.route.RouteSearch: a walking route is the
// straight path between the two points, its great-circle length and a walking time at 1.2 m/s. As
// the service's reply does, the result carries both ends with six decimals. It arrives later on the
// main thread with code 1000.
package com.amap.api.services.route;

import android.content.Context;

import com.amap.api.services.core.AMapException;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.PlaceList;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Arrays;
import java.util.Collections;

public class RouteSearch {
    public interface OnRouteSearchListener {
        void onBusRouteSearched(BusRouteResult result, int errorCode);

        void onDriveRouteSearched(DriveRouteResult result, int errorCode);

        void onWalkRouteSearched(WalkRouteResult result, int errorCode);

        void onRideRouteSearched(RideRouteResult result, int errorCode);
    }

    public static class FromAndTo {
        final LatLonPoint from, to;

        public FromAndTo(LatLonPoint from, LatLonPoint to) {
            this.from = from;
            this.to = to;
        }
    }

    public static class WalkRouteQuery {
        final FromAndTo fromAndTo;

        public WalkRouteQuery(FromAndTo fromAndTo, int mode) {
            this.fromAndTo = fromAndTo;
        }
    }

    private static final double WALK_SPEED = 1.2;
    private OnRouteSearchListener listener;

    /**
     * The context is ignored here; the AMap SDK uses it for its network request.
     */
    public RouteSearch(Context context) {
    }

    public void setRouteSearchListener(OnRouteSearchListener listener) {
        this.listener = listener;
    }

    /**
     * This is computed at once on the calling thread, where the SDK queries its routing service in
     * the background; only the walking callback is ever called here.
     */
    public void calculateWalkRouteAsyn(WalkRouteQuery query) {
        LatLonPoint a = round(query.fromAndTo.from), b = round(query.fromAndTo.to);
        double metres = PlaceList.distance(a.getLatitude(), a.getLongitude(), b.getLatitude(), b.getLongitude());
        WalkPath path = new WalkPath((float) metres, Math.round(metres / WALK_SPEED), Arrays.asList(a, b));
        final WalkRouteResult result = new WalkRouteResult(a, b, Collections.singletonList(path));
        PlaceList.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) listener.onWalkRouteSearched(result, AMapException.CODE_AMAP_SUCCESS);
            }
        });
    }

    private static LatLonPoint round(LatLonPoint p) {
        return new LatLonPoint(new BigDecimal(p.getLatitude()).setScale(6, RoundingMode.HALF_EVEN).doubleValue(),
                new BigDecimal(p.getLongitude()).setScale(6, RoundingMode.HALF_EVEN).doubleValue());
    }
}
