/*
 * Holds one page of the user's coupons and its paging data; fastjson fills both through the
 * setters, and either stays null when absent.
 */
package com.obroro.mingyao.model;

import java.util.List;

/** Reply of myCoupon. freeTime: free minutes; endTime: epoch seconds. */
public class MyCouponModel extends BaseDTOModel {
    private Data data;

    public Data getData() { return data; }
    public void setData(Data data) { this.data = data; }

    public static class Data {
        private Page page;
        private List<R1_CouponList> r1_CouponList;

        public Page getPage() { return page; }
        public void setPage(Page page) { this.page = page; }
        public List<R1_CouponList> getR1_CouponList() { return r1_CouponList; }
        public void setR1_CouponList(List<R1_CouponList> r1_CouponList) { this.r1_CouponList = r1_CouponList; }

        public static class R1_CouponList {
            /**
             * Minutes as text. "30" means the first 30 minutes of a ride are free, so it must be
             * parsed before comparing.
             */
            private String freeTime;
            /**
             * Seconds as text. Multiply by 1000 for milliseconds before comparing with
             * `System.currentTimeMillis()`.
             */
            private String endTime;

            public String getFreeTime() { return freeTime; }
            public void setFreeTime(String freeTime) { this.freeTime = freeTime; }
            public String getEndTime() { return endTime; }
            public void setEndTime(String endTime) { this.endTime = endTime; }
        }
    }
}
