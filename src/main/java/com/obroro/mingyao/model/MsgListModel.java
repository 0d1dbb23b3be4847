/*
 * Holds the message list shown to the user. Data and each entry are Serializable so the whole list
 * can travel in an Intent extra; a field of a non-serializable type added to either would make
 * that put fail at run time.
 */
package com.obroro.mingyao.model;

import java.io.Serializable;
import java.util.List;

/** Reply of getMsg; Data is passed to MyMsgActivity as an extra. detail = the page URL. */
public class MsgListModel extends BaseDTOModel {
    private Data data;

    public Data getData() { return data; }
    public void setData(Data data) { this.data = data; }

    public static class Data implements Serializable {
        /**
         * Null when the reply omits it, and empty when there are no messages; both must be handled
         * before rendering.
         */
        private List<R1_MsgList> r1_MsgList;

        public List<R1_MsgList> getR1_MsgList() { return r1_MsgList; }
        public void setR1_MsgList(List<R1_MsgList> r1_MsgList) { this.r1_MsgList = r1_MsgList; }

        public static class R1_MsgList implements Serializable {
            private String detail;
            private String msgTitle;
            private String msgIntro;
            /**
             * Image address as text, loaded by the caller; it may be null for a message without a
             * picture.
             */
            private String imgUrl;

            public String getDetail() { return detail; }
            public void setDetail(String detail) { this.detail = detail; }
            public String getMsgTitle() { return msgTitle; }
            public void setMsgTitle(String msgTitle) { this.msgTitle = msgTitle; }
            public String getMsgIntro() { return msgIntro; }
            public void setMsgIntro(String msgIntro) { this.msgIntro = msgIntro; }
            public String getImgUrl() { return imgUrl; }
            public void setImgUrl(String imgUrl) { this.imgUrl = imgUrl; }
        }
    }
}
