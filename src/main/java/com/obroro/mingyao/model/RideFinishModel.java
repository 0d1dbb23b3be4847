/*
 * Describes the end of a ride as returned by rideFinish. Data holds the charge, ride time, route
 * id and balance, plus the red-packet details, with R6_Position as a nested latitude/longitude
 * pair. Most fields are strings, so numeric checks need parsing.
 */
package com.obroro.mingyao.model;

/** Reply of rideFinish. R4_Gift "0" = no red packet, else its amount; R6_Position/R8_Range (metres)/R7_Destination say where it can be opened. */
public class RideFinishModel extends BaseDTOModel {
    private Data data;

    public Data getData() { return data; }
    public void setData(Data data) { this.data = data; }

    public static class Data {
        private String r1_Amount;
        private String r2_RideTime;
        private String r3_RouteId;
        /**
         * Test with "0".equals(r4_Gift), so that a null value counts as no red packet instead of
         * throwing.
         */
        private String r4_Gift;
        private String r5_Balance;
        /**
         * Null when not set. Its doubles default to 0.0, so a position of 0,0 can also mean the
         * coordinates were never filled in.
         */
        private R6_Position r6_Position;
        private String r7_Destination;
        /**
         * Metres as text; for example, "100" parses to a radius of 100 metres around r6_Position.
         */
        private String r8_Range;
        private String tickInfo;

        public String getR1_Amount() { return r1_Amount; }
        public void setR1_Amount(String r1_Amount) { this.r1_Amount = r1_Amount; }
        public String getR2_RideTime() { return r2_RideTime; }
        public void setR2_RideTime(String r2_RideTime) { this.r2_RideTime = r2_RideTime; }
        public String getR3_RouteId() { return r3_RouteId; }
        public void setR3_RouteId(String r3_RouteId) { this.r3_RouteId = r3_RouteId; }
        public String getR4_Gift() { return r4_Gift; }
        public void setR4_Gift(String r4_Gift) { this.r4_Gift = r4_Gift; }
        public String getR5_Balance() { return r5_Balance; }
        public void setR5_Balance(String r5_Balance) { this.r5_Balance = r5_Balance; }
        public R6_Position getR6_Position() { return r6_Position; }
        public void setR6_Position(R6_Position r6_Position) { this.r6_Position = r6_Position; }
        public String getR7_Destination() { return r7_Destination; }
        public void setR7_Destination(String r7_Destination) { this.r7_Destination = r7_Destination; }
        public String getR8_Range() { return r8_Range; }
        public void setR8_Range(String r8_Range) { this.r8_Range = r8_Range; }
        public String getTickInfo() { return tickInfo; }
        public void setTickInfo(String tickInfo) { this.tickInfo = tickInfo; }

        public static class R6_Position {
            private double latitude;
            private double longitude;

            public double getLatitude() { return latitude; }
            public void setLatitude(double latitude) { this.latitude = latitude; }
            public double getLongitude() { return longitude; }
            public void setLongitude(double longitude) { this.longitude = longitude; }
        }
    }
}
