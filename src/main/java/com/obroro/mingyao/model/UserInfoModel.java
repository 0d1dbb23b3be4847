/*
 * Holds the user profile from getUserInfo. Data groups the nested R1_User (nickname and avatar
 * URL) with the balance, saving, credit and riding fields. Data and R1_User both implement
 * Serializable, which lets Data go through ACache.put(String, Serializable) and come back from
 * getAsObject.
 */
package com.obroro.mingyao.model;

import java.io.Serializable;

/** Reply of getUserInfo; Data is cached in ACache as "user_info". */
public class UserInfoModel extends BaseDTOModel {
    private Data data;

    public Data getData() { return data; }
    public void setData(Data data) { this.data = data; }

    public static class Data implements Serializable {
        private R1_User r1_User;
        private String r2_Money;
        private String r3_Save;
        /**
         * Credit is an int, unlike the other figures here, so it needs no parsing and defaults to
         * 0.
         */
        private int r4_Credit;
        private String r5_Riding;

        public R1_User getR1_User() { return r1_User; }
        public void setR1_User(R1_User r1_User) { this.r1_User = r1_User; }
        public String getR2_Money() { return r2_Money; }
        public void setR2_Money(String r2_Money) { this.r2_Money = r2_Money; }
        public String getR3_Save() { return r3_Save; }
        public void setR3_Save(String r3_Save) { this.r3_Save = r3_Save; }
        public int getR4_Credit() { return r4_Credit; }
        public void setR4_Credit(int r4_Credit) { this.r4_Credit = r4_Credit; }
        public String getR5_Riding() { return r5_Riding; }
        public void setR5_Riding(String r5_Riding) { this.r5_Riding = r5_Riding; }

        /**
         * Must stay Serializable, because Data holds it as a field and serializing Data writes
         * this object too.
         */
        public static class R1_User implements Serializable {
            private String nickname;
            private String imageUrl;

            public String getNickname() { return nickname; }
            public void setNickname(String nickname) { this.nickname = nickname; }
            public String getImageUrl() { return imageUrl; }
            public void setImageUrl(String imageUrl) { this.imageUrl = imageUrl; }
        }
    }
}
