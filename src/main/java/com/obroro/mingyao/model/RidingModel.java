/*
 * Holds the live ride snapshot from getRiding. Distance, time, cost and saving are strings,
 * r5_Status is an int, and the bike number and order number sit alongside them.
 */
package com.obroro.mingyao.model;

/** Reply of getRiding. R5_Status 0 = not riding, 1 = riding; distance km, time minutes, cost yuan, save grams; R7_LogId = order number. */
public class RidingModel extends BaseDTOModel {
    private Data data;

    public Data getData() { return data; }
    public void setData(Data data) { this.data = data; }

    public static class Data {
        /**
         * Parse these with Double.parseDouble before arithmetic; a null or non-numeric value
         * throws.
         */
        private String r1_Distance;
        private String r2_RideTime;
        private String r3_RideCost;
        private String r4_Save;
        /**
         * An int, so an unset status reads as 0, the same as not riding.
         */
        private int r5_Status;
        private String r6_BikeNo;
        private String r7_LogId;

        public String getR1_Distance() { return r1_Distance; }
        public void setR1_Distance(String r1_Distance) { this.r1_Distance = r1_Distance; }
        public String getR2_RideTime() { return r2_RideTime; }
        public void setR2_RideTime(String r2_RideTime) { this.r2_RideTime = r2_RideTime; }
        public String getR3_RideCost() { return r3_RideCost; }
        public void setR3_RideCost(String r3_RideCost) { this.r3_RideCost = r3_RideCost; }
        public String getR4_Save() { return r4_Save; }
        public void setR4_Save(String r4_Save) { this.r4_Save = r4_Save; }
        public int getR5_Status() { return r5_Status; }
        public void setR5_Status(int r5_Status) { this.r5_Status = r5_Status; }
        public String getR6_BikeNo() { return r6_BikeNo; }
        public void setR6_BikeNo(String r6_BikeNo) { this.r6_BikeNo = r6_BikeNo; }
        public String getR7_LogId() { return r7_LogId; }
        public void setR7_LogId(String r7_LogId) { this.r7_LogId = r7_LogId; }
    }
}
