// Stand-in for AMap search SDK's com.amap.api.services.core.PoiItem (one place of a search result).
package com.amap.api.services.core;

public class PoiItem {
    private final PlaceList.Place place;

    public PoiItem(PlaceList.Place place) {
        this.place = place;
    }

    public String getTitle() {
        return place.name;
    }

    public String getAdName() {
        return place.district;
    }

    public String getCityName() {
        return PlaceList.CITY;
    }

    public LatLonPoint getLatLonPoint() {
        return new LatLonPoint(place.lat, place.lon);
    }
}
