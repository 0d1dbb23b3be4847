package com.obroro.mingyao.model;

/**
 * A located or reverse-geocoded point (GCJ-02) with its address; city holds the city code.
 */
public class PositionEntity {
    public double latitue;
    public double longitude;
    public String address;
    public String city;
}
