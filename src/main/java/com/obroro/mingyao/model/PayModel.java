/*
 * Models the getPayDetail reply. Data pairs one page of recharge rows (R1DetailListBean) with
 * paging info in PageBean, which adds nothing to Page. Every row field is text, so amounts and
 * times need parsing before use.
 */
package com.obroro.mingyao.model;

import java.util.List;

/** Reply of getPayDetail: recharges. payTime epoch seconds. */
public class PayModel extends BaseDTOModel {
    private Data data;

    public Data getData() { return data; }
    public void setData(Data data) { this.data = data; }

    public static class Data {
        private List<R1DetailListBean> r1_DetailList;
        /**
         * Paging for r1_DetailList; read totalPage to decide whether to request the next page.
         */
        private PageBean page;

        public List<R1DetailListBean> getR1_DetailList() { return r1_DetailList; }
        public void setR1_DetailList(List<R1DetailListBean> r1_DetailList) { this.r1_DetailList = r1_DetailList; }
        public PageBean getPage() { return page; }
        public void setPage(PageBean page) { this.page = page; }

        public static class R1DetailListBean {
            private String payment;
            private String type;
            /**
             * Epoch seconds as text; for example, "90" means 90 s after the epoch. Multiply by
             * 1000 for millisecond APIs.
             */
            private String payTime;
            private String amount;

            public String getPayment() { return payment; }
            public void setPayment(String payment) { this.payment = payment; }
            public String getType() { return type; }
            public void setType(String type) { this.type = type; }
            public String getPayTime() { return payTime; }
            public void setPayTime(String payTime) { this.payTime = payTime; }
            public String getAmount() { return amount; }
            public void setAmount(String amount) { this.amount = amount; }
        }

        public static class PageBean extends Page {
        }
    }
}
