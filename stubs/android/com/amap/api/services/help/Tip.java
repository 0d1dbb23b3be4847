// Stand-in for AMap search SDK's com.amap.api.services.help.Tip (one input tip).
package com.amap.api.services.help;

import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.PlaceList;

public class Tip {
    private final PlaceList.Place place;

    Tip(PlaceList.Place place) {
        this.place = place;
    }

    public LatLonPoint getPoint() {
        return new LatLonPoint(place.lat, place.lon);
    }

    public String getName() {
        return place.name;
    }

    public String getAddress() {
        return place.address;
    }

    public String getAdcode() {
        return place.adcode;
    }
}
