/*
 * Wraps the reserveBike reply. Data is Serializable, so the expiry can travel through Java
 * serialization.
 */
package com.obroro.mingyao.model;

import java.io.Serializable;

/** Reply of reserveBike. R1_Timestamp: expiry, epoch seconds. */
public class ReserveModel extends BaseDTOModel {
    private Data data;

    public Data getData() { return data; }
    public void setData(Data data) { this.data = data; }

    public static class Data implements Serializable {
        /**
         * A boxed Long, so it is null when unset, and unboxing it then throws
         * NullPointerException.
         */
        private Long r1_Timestamp;

        public Long getR1_Timestamp() { return r1_Timestamp; }
        public void setR1_Timestamp(Long r1_Timestamp) { this.r1_Timestamp = r1_Timestamp; }
    }
}
