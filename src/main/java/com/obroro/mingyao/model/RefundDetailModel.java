/*
 * Carries the getDepositDetail reply. Data holds a list of R1DetailListBean rows, each with type,
 * payment, time and amount as text. Unlike PayModel it has no page field, so no paging info is
 * read from this reply.
 */
package com.obroro.mingyao.model;

import java.util.List;

/** Reply of getDepositDetail: deposit payments and refunds. payTime epoch seconds. */
public class RefundDetailModel extends BaseDTOModel {
    private Data data;

    public Data getData() { return data; }
    public void setData(Data data) { this.data = data; }

    public static class Data {
        /**
         * Null until set; check it before iterating.
         */
        private List<R1DetailListBean> r1_DetailList;

        public List<R1DetailListBean> getR1_DetailList() { return r1_DetailList; }
        public void setR1_DetailList(List<R1DetailListBean> r1_DetailList) { this.r1_DetailList = r1_DetailList; }

        public static class R1DetailListBean {
            private String type;
            private String payment;
            /**
             * Epoch seconds as text; multiply by 1000 before building a java.util.Date.
             */
            private String payTime;
            private String amount;

            public String getType() { return type; }
            public void setType(String type) { this.type = type; }
            public String getPayment() { return payment; }
            public void setPayment(String payment) { this.payment = payment; }
            public String getPayTime() { return payTime; }
            public void setPayTime(String payTime) { this.payTime = payTime; }
            public String getAmount() { return amount; }
            public void setAmount(String amount) { this.amount = amount; }
        }
    }
}
