// Stand-in for AMap location SDK's com.amap.api.location.AMapLocation: a fix with its address.
package com.amap.api.location;

import android.location.Location;

public class AMapLocation extends Location {
    private String address = "", cityCode = "";

    public AMapLocation(Location location) {
        super(location);
    }

    void setAddress(String address, String cityCode) {
        this.address = address;
        this.cityCode = cityCode;
    }

    public String getAddress() {
        return address;
    }

    public String getCityCode() {
        return cityCode;
    }
}
