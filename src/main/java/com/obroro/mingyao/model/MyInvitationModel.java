/*
 * A plain bean for the data part of the myInvitation reply, filled through its setters and read
 * back through its getters.
 */
package com.obroro.mingyao.model;

/** Reply of myInvitation: the invitation code and how many were sent. */
public class MyInvitationModel extends BaseDTOModel {
    private Data data;

    public Data getData() { return data; }
    public void setData(Data data) { this.data = data; }

    public static class Data {
        private String r1_Invitation;
        /**
         * sendnum is kept as text, so a count needs parsing before any arithmetic.
         */
        private String sendnum;

        public String getR1_Invitation() { return r1_Invitation; }
        public void setR1_Invitation(String r1_Invitation) { this.r1_Invitation = r1_Invitation; }
        public String getSendnum() { return sendnum; }
        public void setSendnum(String sendnum) { this.sendnum = sendnum; }
    }
}
