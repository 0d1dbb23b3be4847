/*
 * Wraps the paid-order details of the checkOrder reply. Data implements Serializable, so it can go
 * through Java serialization, for example ACache.put(String, Serializable).
 */
package com.obroro.mingyao.model;

import java.io.Serializable;

/** Reply of checkOrder: a paid order. P3_PayType "1" Alipay, "3" WeChat; P4_PayTime epoch seconds. */
public class OrderInfoModel extends BaseDTOModel {
    private Data data;

    public Data getData() { return data; }
    public void setData(Data data) { this.data = data; }

    public static class Data implements Serializable {
        private String p2_Amount;
        private String p3_PayType;
        /**
         * Epoch seconds kept as text. Parse to long and multiply by 1000 before building a
         * java.util.Date; for example, "60" becomes 60000 ms.
         */
        private String p4_PayTime;

        public String getP2_Amount() { return p2_Amount; }
        public void setP2_Amount(String p2_Amount) { this.p2_Amount = p2_Amount; }
        public String getP3_PayType() { return p3_PayType; }
        public void setP3_PayType(String p3_PayType) { this.p3_PayType = p3_PayType; }
        public String getP4_PayTime() { return p4_PayTime; }
        public void setP4_PayTime(String p4_PayTime) { this.p4_PayTime = p4_PayTime; }
    }
}
