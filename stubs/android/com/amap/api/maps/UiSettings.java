// Stand-in for AMap map SDK's com.amap.api.maps.UiSettings. The stand-in map has neither tilt,
// rotation nor zoom controls, so these settings change nothing.
package com.amap.api.maps;

public class UiSettings {
    public void setTiltGesturesEnabled(boolean enabled) {
    }

    public void setRotateGesturesEnabled(boolean enabled) {
    }

    public void setZoomControlsEnabled(boolean enabled) {
    }
}
