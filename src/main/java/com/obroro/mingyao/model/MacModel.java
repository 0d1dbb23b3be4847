/*
 * Holds what the app needs to reach one bike's lock over Bluetooth, filled by fastjson through the
 * setters.
 */
package com.obroro.mingyao.model;

/** Reply of getMac: the lock's MAC, 16-byte key and 6-byte password (base64 in JSON). */
public class MacModel extends BaseDTOModel {
    private Data data;

    public Data getData() { return data; }
    public void setData(Data data) { this.data = data; }

    public static class Data {
        private String macaddress;
        /**
         * fastjson turns the base64 text into bytes. The length is not checked here, so any size
         * reaches the caller unchanged.
         */
        private byte[] key;
        private byte[] pass;

        public String getMacaddress() { return macaddress; }
        public void setMacaddress(String macaddress) { this.macaddress = macaddress; }
        public byte[] getKey() { return key; }
        public void setKey(byte[] key) { this.key = key; }
        public byte[] getPass() { return pass; }
        public void setPass(byte[] pass) { this.pass = pass; }
    }
}
