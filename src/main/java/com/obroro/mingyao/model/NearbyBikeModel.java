/*
 * Carries the bike list of the getNearby reply. Data wraps a list of R1_BikeList entries, and each
 * entry is one bike with its number, gift flag, allowed destinations, position and power.
 */
package com.obroro.mingyao.model;

import java.util.List;

/** Reply of getNearby. Bike positions are WGS-84; hasGift "0" = none; destination: codes 1-5 joined by commas, or "0". */
public class NearbyBikeModel extends BaseDTOModel {
    private Data data;

    public Data getData() { return data; }
    public void setData(Data data) { this.data = data; }

    public static class Data {
        /**
         * Stays null until setR1_BikeList is called, so check it before iterating.
         */
        private List<R1_BikeList> r1_BikeList;

        public List<R1_BikeList> getR1_BikeList() { return r1_BikeList; }
        public void setR1_BikeList(List<R1_BikeList> r1_BikeList) { this.r1_BikeList = r1_BikeList; }

        public static class R1_BikeList {
            private String bikeNo;
            private String hasGift;
            /**
             * Check for "0" first, then split on commas to get the codes; for example, "2,4" gives
             * codes 2 and 4.
             */
            private String destination;
            /**
             * Primitive doubles default to 0.0, so an unset coordinate reads as 0 and not null.
             * GCJ2WGS.gps84_To_Gcj02 converts these WGS-84 values for the GCJ-02 map.
             */
            private double latitude;
            private double longitude;
            private String power;

            public String getBikeNo() { return bikeNo; }
            public void setBikeNo(String bikeNo) { this.bikeNo = bikeNo; }
            public String getHasGift() { return hasGift; }
            public void setHasGift(String hasGift) { this.hasGift = hasGift; }
            public String getDestination() { return destination; }
            public void setDestination(String destination) { this.destination = destination; }
            public double getLatitude() { return latitude; }
            public void setLatitude(double latitude) { this.latitude = latitude; }
            public double getLongitude() { return longitude; }
            public void setLongitude(double longitude) { this.longitude = longitude; }
            public String getPower() { return power; }
            public void setPower(String power) { this.power = power; }
        }
    }
}
