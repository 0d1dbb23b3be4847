/*
 * Shows the signed-in user's ride history as a paged list. initUI reads the cached "user_id",
 * builds the adapter and requests page 1. Each response to loadPage either replaces the list (page
 * 1) or appends to it, and records the page just loaded and the page count the server reports.
 * When the list reaches its bottom the adapter calls onLoadMoreRequested, which asks for the next
 * page only while more remain. Tapping a row passes that row's data to RouteDetailActivity as the
 * "detail" extra.
 */
package com.obroro.mingyao.controller.my;

import android.content.Intent;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.chad.library.adapter.base.listener.OnItemClickListener;
import com.obroro.mingyao.R;
import com.obroro.mingyao.common.BaseBackActivity;
import com.obroro.mingyao.common.quickadapter.CustomLoadMoreView;
import com.obroro.mingyao.http.ApiCallback;
import com.obroro.mingyao.http.core.HttpResponse;
import com.obroro.mingyao.model.RouteDetailModel;
import com.obroro.mingyao.model.RouteListModel;
import com.obroro.mingyao.pref.ACache;
import com.obroro.mingyao.util.StatusUtil;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * 我的行程：分页加载，点一条打开行程详情
 */
@EActivity(R.layout.activity_my_route)
public class MyRouteActivity extends BaseBackActivity implements BaseQuickAdapter.RequestLoadMoreListener {
    @ViewById(R.id.rv_route)
    RecyclerView mRvRoute;

    private RouteAdapter mAdapter;
    private String userId;
    /**
     * Updated only after a successful response, so a failed page is asked for again with the same
     * number on the next load-more.
     */
    private int mCurrentPage;
    /**
     * Stays 0 until a page arrives, so a load-more before then ends loading instead of requesting.
     */
    private int mPageCount;

    @AfterViews
    void initUI() {
        StatusUtil.setStatus(this, "#FFFFFF", true);
        userId = ACache.get(this).getAsString("user_id");
        mRvRoute.setLayoutManager(new LinearLayoutManager(this));
        mAdapter = new RouteAdapter(new ArrayList<RouteDetailModel.Data>());
        mAdapter.setOnLoadMoreListener(this);
        mAdapter.setLoadMoreView(new CustomLoadMoreView());
        mRvRoute.setAdapter(mAdapter);
        mRvRoute.addOnItemTouchListener(new OnItemClickListener() {
            @Override
            public void onSimpleItemClick(BaseQuickAdapter adapter, View view, int position) {
                // The cast assumes the adapter holds RouteDetailModel.Data; RouteDetailActivity
                // reads it back with getSerializableExtra under the same key.
                startActivity(new Intent(MyRouteActivity.this, RouteDetailActivity.class)
                        .putExtra("detail", (RouteDetailModel.Data) adapter.getItem(position)));
            }
        });
        loadPage(1);
    }

    private void loadPage(final int page) {
        // Only page 1 passes the "加载中" loading text; later pages rely on the load-more footer set
        // up in initUI.
        apiHelper.getRouteList(userId, page, getHttpUIDelegate(), page == 1 ? "加载中" : "", new ApiCallback<RouteListModel>() {
            @Override
            protected void onApiCallback(HttpResponse response, RouteListModel data) {
                super.onApiCallback(response, data);
                // Success needs an HTTP success, a body, code "10000" and non-null data; anything
                // else takes the failure branch.
                if (response.isSuccessful() && data != null && "10000".equals(data.code) && data.getData() != null) {
                    mCurrentPage = page;
                    mPageCount = data.getData().getR2_PageCount();
                    List<RouteDetailModel.Data> list = data.getData().getR1_RouteList();
                    if (page == 1) {
                        mAdapter.setNewData(list);
                        // The empty view is set only after the first response, so the empty text
                        // does not show while page 1 is still loading.
                        mAdapter.setEmptyView(getEmptyView());
                    } else {
                        mAdapter.addData(list);
                        // loadMoreComplete re-arms the footer so the next scroll to the bottom can
                        // request another page.
                        mAdapter.loadMoreComplete();
                    }
                } else {
                    if (data != null) toast(data.codeMsg);
                    // Page 1 has no load-more footer to reset; the toast appears only when a body
                    // came back.
                    if (page > 1) mAdapter.loadMoreFail();
                }
            }
        });
    }

    private View getEmptyView() {
        TextView empty = new TextView(this);
        empty.setGravity(Gravity.CENTER);
        empty.setPadding(0, 120, 0, 0);
        empty.setText("暂无行程记录");
        return empty;
    }

    @Override
    public void onLoadMoreRequested() {
        // Example: with 3 pages and page 2 loaded, page 3 is requested; with page 3 loaded,
        // loadMoreEnd shows the end footer and requests stop.
        if (mCurrentPage < mPageCount) {
            loadPage(mCurrentPage + 1);
        } else {
            mAdapter.loadMoreEnd();
        }
    }

    private static class RouteAdapter extends BaseQuickAdapter<RouteDetailModel.Data, BaseViewHolder> {
        private SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");

        RouteAdapter(List<RouteDetailModel.Data> data) {
            super(R.layout.item_route, data);
        }

        /**
         * The start time text is multiplied by 1000 for Date, e.g. "1500000000" becomes
         * 1500000000000 ms; a non-numeric value makes parseLong throw NumberFormatException.
         */
        @Override
        protected void convert(BaseViewHolder holder, RouteDetailModel.Data item) {
            // 服务器时间为秒
            holder.setText(R.id.tv_route_time, sdf.format(new Date(Long.parseLong(item.getR3_StartTime()) * 1000)))
                    .setText(R.id.tv_route_bike, "单车编号：" + item.getR2_BikeNo())
                    .setText(R.id.tv_route_ride_time, "骑行" + item.getR5_RideTime() + "分钟")
                    .setText(R.id.tv_route_cost, item.getR7_Cost() + "元");
        }
    }
}
