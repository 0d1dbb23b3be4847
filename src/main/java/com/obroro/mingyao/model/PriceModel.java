/*
 * Carries the getPriceAndBaseTime tariff as two strings inside Data.
 */
package com.obroro.mingyao.model;

/** Reply of getPriceAndBaseTime: price in yuan per basetime minutes. */
public class PriceModel extends BaseDTOModel {
    private Data data;

    public Data getData() { return data; }
    public void setData(Data data) { this.data = data; }

    public static class Data {
        private String price;
        /**
         * Parse both before arithmetic; for example, price "1" with basetime "30" reads as 1 yuan
         * per 30 minutes.
         */
        private String basetime;

        public String getPrice() { return price; }
        public void setPrice(String price) { this.price = price; }
        public String getBasetime() { return basetime; }
        public void setBasetime(String basetime) { this.basetime = basetime; }
    }
}
