/*
 * Carries the session data returned by login. Each field is a String filled by fastjson through
 * its setter and null when absent; the same Data object is what subscribers receive.
 */
package com.obroro.mingyao.model;

/** Reply of login; Data is also the EventBus login event. */
public class LoginModel extends BaseDTOModel {
    private Data data;

    public Data getData() { return data; }
    public void setData(Data data) { this.data = data; }

    public static class Data {
        private String r1_UserId;
        /**
         * Sent by the server with the user id. It is kept as plain text with no expiry held here.
         */
        private String r2_AccessToken;
        private String r3_Phone;
        /**
         * Deposit status as text, compared as a string rather than parsed.
         */
        private String r4_Foregift;

        public String getR1_UserId() { return r1_UserId; }
        public void setR1_UserId(String r1_UserId) { this.r1_UserId = r1_UserId; }
        public String getR2_AccessToken() { return r2_AccessToken; }
        public void setR2_AccessToken(String r2_AccessToken) { this.r2_AccessToken = r2_AccessToken; }
        public String getR3_Phone() { return r3_Phone; }
        public void setR3_Phone(String r3_Phone) { this.r3_Phone = r3_Phone; }
        public String getR4_Foregift() { return r4_Foregift; }
        public void setR4_Foregift(String r4_Foregift) { this.r4_Foregift = r4_Foregift; }
    }
}
