/*
 * Holds one page of paid rides and its paging data; fastjson fills both through the setters, and
 * either stays null when absent.
 */
package com.obroro.mingyao.model;

import java.util.List;

/** Reply of getExpenseDetail: rides paid. addtime epoch seconds, basenum bike number, longtime seconds, num yuan. */
public class ExpenseModel extends BaseDTOModel {
    private Data data;

    public Data getData() { return data; }
    public void setData(Data data) { this.data = data; }

    public static class Data {
        /**
         * May be null or empty on the last page, so check it before adapting it to a list.
         */
        private List<R1DetailListBean> r1_DetailList;
        private PageBean page;

        public List<R1DetailListBean> getR1_DetailList() { return r1_DetailList; }
        public void setR1_DetailList(List<R1DetailListBean> r1_DetailList) { this.r1_DetailList = r1_DetailList; }
        public PageBean getPage() { return page; }
        public void setPage(PageBean page) { this.page = page; }

        public static class R1DetailListBean {
            private String logid;
            private String addtime;
            private String basenum;
            /**
             * Seconds as text. For example, "125" is 2 min 5 s: 125 / 60 = 2, remainder 5.
             */
            private String longtime;
            /**
             * A yuan amount as text, so it must be parsed before any sum; it stays a String to
             * keep the server's decimals as sent.
             */
            private String num;

            public String getLogid() { return logid; }
            public void setLogid(String logid) { this.logid = logid; }
            public String getAddtime() { return addtime; }
            public void setAddtime(String addtime) { this.addtime = addtime; }
            public String getBasenum() { return basenum; }
            public void setBasenum(String basenum) { this.basenum = basenum; }
            public String getLongtime() { return longtime; }
            public void setLongtime(String longtime) { this.longtime = longtime; }
            public String getNum() { return num; }
            public void setNum(String num) { this.num = num; }
        }

        /**
         * Adds no fields and behaves exactly as Page.
         */
        public static class PageBean extends Page {
        }
    }
}
