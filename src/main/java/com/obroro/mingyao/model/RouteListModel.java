/*
 * Wraps one page of getRouteList. r1_RouteList reuses RouteDetailModel.Data for each ride, and
 * r2_PageCount gives the number of pages.
 */
package com.obroro.mingyao.model;

import java.util.List;

/** Reply of getRouteList: one page of rides, newest first. */
public class RouteListModel extends BaseDTOModel {
    private Data data;

    public Data getData() { return data; }
    public void setData(Data data) { this.data = data; }

    public static class Data {
        private List<RouteDetailModel.Data> r1_RouteList;
        /**
         * An int, so it is 0 when unset. Stop requesting pages once the current page reaches this
         * count.
         */
        private int r2_PageCount;

        public List<RouteDetailModel.Data> getR1_RouteList() { return r1_RouteList; }
        public void setR1_RouteList(List<RouteDetailModel.Data> r1_RouteList) { this.r1_RouteList = r1_RouteList; }
        public int getR2_PageCount() { return r2_PageCount; }
        public void setR2_PageCount(int r2_PageCount) { this.r2_PageCount = r2_PageCount; }
    }
}
