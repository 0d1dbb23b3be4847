/*
 * Represents one finished ride from getRouteDetail. Data and its R8_Track points both implement
 * Serializable, so a whole ride with its track can be serialized at once. RouteListModel reuses
 * Data for each row of its list.
 */
package com.obroro.mingyao.model;

import java.io.Serializable;
import java.util.List;

/** Reply of getRouteDetail: one ride. Times epoch seconds, ride time minutes, distance km, cost yuan; R8_Track: the reported points, GCJ-02. */
public class RouteDetailModel extends BaseDTOModel {
    private Data data;

    public Data getData() { return data; }
    public void setData(Data data) { this.data = data; }

    public static class Data implements Serializable {
        private String r1_RouteId;
        private String r2_BikeNo;
        private String r3_StartTime;
        /**
         * End minus start gives seconds; for example, 1800 seconds is 30 minutes, the unit
         * r5_RideTime uses.
         */
        private String r4_EndTime;
        private String r5_RideTime;
        private String r6_Distance;
        private String r7_Cost;
        /**
         * Points in reported order, already in GCJ-02, so they go on the map without GCJ2WGS
         * conversion. The list is null until set.
         */
        private List<R8_Track> r8_Track;

        public String getR1_RouteId() { return r1_RouteId; }
        public void setR1_RouteId(String r1_RouteId) { this.r1_RouteId = r1_RouteId; }
        public String getR2_BikeNo() { return r2_BikeNo; }
        public void setR2_BikeNo(String r2_BikeNo) { this.r2_BikeNo = r2_BikeNo; }
        public String getR3_StartTime() { return r3_StartTime; }
        public void setR3_StartTime(String r3_StartTime) { this.r3_StartTime = r3_StartTime; }
        public String getR4_EndTime() { return r4_EndTime; }
        public void setR4_EndTime(String r4_EndTime) { this.r4_EndTime = r4_EndTime; }
        public String getR5_RideTime() { return r5_RideTime; }
        public void setR5_RideTime(String r5_RideTime) { this.r5_RideTime = r5_RideTime; }
        public String getR6_Distance() { return r6_Distance; }
        public void setR6_Distance(String r6_Distance) { this.r6_Distance = r6_Distance; }
        public String getR7_Cost() { return r7_Cost; }
        public void setR7_Cost(String r7_Cost) { this.r7_Cost = r7_Cost; }
        public List<R8_Track> getR8_Track() { return r8_Track; }
        public void setR8_Track(List<R8_Track> r8_Track) { this.r8_Track = r8_Track; }

        /**
         * Must be Serializable too, or serializing Data fails with NotSerializableException on the
         * track entries.
         */
        public static class R8_Track implements Serializable {
            /**
             * Doubles default to 0.0, so a point missing a coordinate reads as 0.
             */
            private double latitude;
            private double longitude;

            public double getLatitude() { return latitude; }
            public void setLatitude(double latitude) { this.latitude = latitude; }
            public double getLongitude() { return longitude; }
            public void setLongitude(double longitude) { this.longitude = longitude; }
        }
    }
}
