/*
 * fastjson fills `data` from the reply through the setters. Data is Serializable, as
 * `BaseDTOModel` is, so the whole reply can be written to a cache.
 */
package com.obroro.mingyao.model;

import java.io.Serializable;

/** Reply of checkReserve: the current reservation (bike position GCJ-02, expiry in epoch seconds). Cached in ACache as "book_flag". */
public class CheckReserveModel extends BaseDTOModel {
    private Data data;

    public Data getData() { return data; }
    public void setData(Data data) { this.data = data; }

    public static class Data implements Serializable {
        /**
         * The coordinates arrive as text and must be parsed to double before use.
         */
        private String r2_Latitude;
        private String r3_Longitude;
        /**
         * Boxed, so it is null when the reply omits it. Being in seconds, it is multiplied by 1000
         * to compare with milliseconds: 1700000000 becomes 1700000000000.
         */
        private Long r4_Timestamp;

        public String getR2_Latitude() { return r2_Latitude; }
        public void setR2_Latitude(String r2_Latitude) { this.r2_Latitude = r2_Latitude; }
        public String getR3_Longitude() { return r3_Longitude; }
        public void setR3_Longitude(String r3_Longitude) { this.r3_Longitude = r3_Longitude; }
        public Long getR4_Timestamp() { return r4_Timestamp; }
        public void setR4_Timestamp(Long r4_Timestamp) { this.r4_Timestamp = r4_Timestamp; }
    }
}
