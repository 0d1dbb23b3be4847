/*
 * Holds one page of credit-history entries plus paging data, both filled by fastjson through the
 * setters; either can be null when the reply omits it.
 */
package com.obroro.mingyao.model;

import java.util.List;

/** Reply of myCreditHistory. time epoch seconds; type "1" = plus; scorc = points. */
public class CreditHistoryModel extends BaseDTOModel {
    private Data data;

    public Data getData() { return data; }
    public void setData(Data data) { this.data = data; }

    public static class Data {
        private Page page;
        private List<R1_CreditList> r1_CreditList;

        public Page getPage() { return page; }
        public void setPage(Page page) { this.page = page; }
        public List<R1_CreditList> getR1_CreditList() { return r1_CreditList; }
        public void setR1_CreditList(List<R1_CreditList> r1_CreditList) { this.r1_CreditList = r1_CreditList; }

        public static class R1_CreditList {
            private String remark;
            /**
             * Seconds held as text. Parse to long and multiply by 1000 for a Date: "1700000000"
             * gives 1700000000000 ms.
             */
            private String time;
            private String type;
            /**
             * Keeps this spelling because the setter name decides which JSON key fastjson matches;
             * renaming it would leave the points null.
             */
            private String scorc;

            public String getRemark() { return remark; }
            public void setRemark(String remark) { this.remark = remark; }
            public String getTime() { return time; }
            public void setTime(String time) { this.time = time; }
            public String getType() { return type; }
            public void setType(String type) { this.type = type; }
            public String getScorc() { return scorc; }
            public void setScorc(String scorc) { this.scorc = scorc; }
        }
    }
}
