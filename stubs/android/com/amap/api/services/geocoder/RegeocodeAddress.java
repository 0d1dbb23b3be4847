// Stand-in for AMap search SDK's com.amap.api.services.geocoder.RegeocodeAddress (a point's address).
package com.amap.api.services.geocoder;

public class RegeocodeAddress {
    private final String formatAddress, cityCode;

    RegeocodeAddress(String formatAddress, String cityCode) {
        this.formatAddress = formatAddress;
        this.cityCode = cityCode;
    }

    public String getFormatAddress() {
        return formatAddress;
    }

    public String getCityCode() {
        return cityCode;
    }
}
