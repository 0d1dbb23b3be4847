/*
 * Nests Data and R1_DetailList only to hold a single payTime string; WalletDetailModel itself has
 * no fields.
 */
package com.obroro.mingyao.model;

/** A wallet record row. */
public class WalletDetailModel {

    public static class Data {

        public static class R1_DetailList {
            private String payTime;

            public String getPayTime() { return payTime; }
            public void setPayTime(String payTime) { this.payTime = payTime; }
        }
    }
}
