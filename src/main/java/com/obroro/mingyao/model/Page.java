/*
 * A plain paging holder with four int fields, each 0 until set. PayModel's PageBean extends it to
 * reuse these fields.
 */
package com.obroro.mingyao.model;

/** Paging of a list reply. */
public class Page {
    /**
     * Comparing pageIndex with totalPage tells whether more pages remain to be requested.
     */
    private int pageIndex;
    private int totalPage;
    private int totalCount;
    private int pageSize;

    public int getPageIndex() { return pageIndex; }
    public void setPageIndex(int pageIndex) { this.pageIndex = pageIndex; }
    public int getTotalPage() { return totalPage; }
    public void setTotalPage(int totalPage) { this.totalPage = totalPage; }
    public int getTotalCount() { return totalCount; }
    public void setTotalCount(int totalCount) { this.totalCount = totalCount; }
    public int getPageSize() { return pageSize; }
    public void setPageSize(int pageSize) { this.pageSize = pageSize; }
}
