package com.obroro.mingyao.model;

import java.io.Serializable;

/**
 * A place picked in the search screen and kept in the history (a Sugar ORM record). city holds the
 * place's adcode for an input tip and its city name for a place search result.
 */
public class PositionItem extends Position implements Serializable {
    public double latitue;
    public double longitude;
    public String name;
    public String address;
    public String city;

    public PositionItem() {
    }

    public PositionItem(double latitue, double longitude, String name, String address, String city) {
        this.latitue = latitue;
        this.longitude = longitude;
        this.name = name;
        this.address = address;
        this.city = city;
    }

    public double getLatitue() {
        return latitue;
    }

    public double getLongitude() {
        return longitude;
    }

    public String getName() {
        return name;
    }

    public String getAddress() {
        return address;
    }
}
