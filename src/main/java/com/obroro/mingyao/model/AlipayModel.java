/*
 * Carries the status change returned by identity verification; fastjson fills `data` through the
 * setter, and it stays null when the reply has no data object.
 */
package com.obroro.mingyao.model;

/** Reply of getIdVerify: R1_Certification = the new user status. */
public class AlipayModel extends BaseDTOModel {
    private Data data;

    public Data getData() { return data; }
    public void setData(Data data) { this.data = data; }

    public static class Data {
        private String r1_Certification;

        public String getR1_Certification() { return r1_Certification; }
        public void setR1_Certification(String r1_Certification) { this.r1_Certification = r1_Certification; }
    }
}
