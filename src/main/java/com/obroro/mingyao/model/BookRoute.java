/*
 * Holds an immutable snapshot of a pending reservation: the bike, the start and target of the
 * walking route, and when it lapses. Being Serializable lets it be cached and read back whole.
 */
package com.obroro.mingyao.model;

import java.io.Serializable;

/** A reservation kept in ACache ("book_flag"): the walking route's ends (GCJ-02) and its expiry in ms. */
public class BookRoute implements Serializable {
    private final String bikeNo;
    private final double mStartlatitue;
    private final double mStartlongitude;
    private final double mTargetlatitue;
    private final double mTargetlongitude;
    private final long timeStamp;

    /**
     * Takes the start point, then the target, each as latitude before longitude; the getters keep
     * the fields' spelling.
     */
    public BookRoute(String bikeNo, double startLatitude, double startLongitude, double targetLatitude, double targetLongitude, long timeStamp) {
        this.bikeNo = bikeNo;
        this.mStartlatitue = startLatitude;
        this.mStartlongitude = startLongitude;
        this.mTargetlatitue = targetLatitude;
        this.mTargetlongitude = targetLongitude;
        this.timeStamp = timeStamp;
    }

    public double getmStartlatitue() { return mStartlatitue; }
    public double getmStartlongitude() { return mStartlongitude; }
    public double getmTargetlatitue() { return mTargetlatitue; }
    public double getmTargetlongitude() { return mTargetlongitude; }
    public long getTimeStamp() { return timeStamp; }
}
