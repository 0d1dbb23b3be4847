package com.obroro.mingyao.model;

import com.amap.api.maps.model.LatLng;

import java.util.List;

/** A bike as the map shows it: number, GCJ-02 position, red packet, destination names, power. */
public class Bike {
    private final String bikeNo;
    private final LatLng position;
    private final boolean hasGift;
    private final List<String> destination;
    private final String power;

    public Bike(String bikeNo, LatLng position, boolean hasGift, List<String> destination, String power) {
        this.bikeNo = bikeNo;
        this.position = position;
        this.hasGift = hasGift;
        this.destination = destination;
        this.power = power;
    }
}
