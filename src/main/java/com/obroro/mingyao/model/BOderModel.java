/*
 * The order number sits two levels deep, as `getData().getData()`; either level is null when the
 * reply leaves it out.
 */
package com.obroro.mingyao.model;

/** Reply of createBluetoothOrder: Data.data = the order number. */
public class BOderModel extends BaseDTOModel {
    private Data data;

    public Data getData() { return data; }
    public void setData(Data data) { this.data = data; }

    public static class Data {
        private String data;

        public String getData() { return data; }
        public void setData(String data) { this.data = data; }
    }
}
