/*
 * Lists credit history entries in a paged, pull-to-refresh RecyclerView, showing either all
 * entries or only negative ones depending on whether a "tag" extra was passed. initUI picks the
 * type and title and loads page one. Each successful first-page load builds a new HistoryAdapter
 * with an empty-state view, and onLoadMoreRequested appends later pages using the paging state
 * saved by setPageInfo. HistoryAdapter is public and static so CreditActivity can reuse it for its
 * own list; it renders each entry's remark, time and signed score.
 */
package com.obroro.mingyao.controller.my;

import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.obroro.mingyao.R;
import com.obroro.mingyao.common.BaseBackActivity;
import com.obroro.mingyao.common.quickadapter.CustomLoadMoreView;
import com.obroro.mingyao.http.ApiCallback;
import com.obroro.mingyao.http.core.HttpResponse;
import com.obroro.mingyao.model.CreditHistoryModel;
import com.obroro.mingyao.model.Page;
import com.obroro.mingyao.pref.ACache;
import com.obroro.mingyao.util.StatusUtil;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

@EActivity(R.layout.activity_credit_history)
public class CreditHistoryActivity extends BaseBackActivity implements BaseQuickAdapter.RequestLoadMoreListener, SwipeRefreshLayout.OnRefreshListener {

    @ViewById(R.id.rv_credit_history)
    RecyclerView mRvHistory;
    @ViewById(R.id.tv_credit_title)
    TextView mTvTitle;
    @ViewById(R.id.SwipeRefresh)
    SwipeRefreshLayout mSwipeRefresh;

    /**
     * Type codes sent as the type argument of myCreditHistory.
     */
    public static final String ALL_HISTORY = "0";
    public static final String NEGATIVE_HISTORY = "1";
    /**
     * Paging state copied from the last successful response by setPageInfo.
     */
    private int mCurrentPage;
    private int mTotalPage;
    private int mToTalCount;
    private int mPageSize;
    private String userId;

    private String type;

    private HistoryAdapter mAdapter;

    @AfterViews
    void initUI(){
        StatusUtil.setStatus(this, "#FFFFFF", true);
        // The user id is read without checking for an access token, unlike CreditActivity, so the
        // request is sent with whatever value is cached.
        userId = ACache.get(this).getAsString("user_id");
        mSwipeRefresh.setOnRefreshListener(this);

        String tag = getIntent().getStringExtra("tag");
        // Any non-empty tag selects NEGATIVE_HISTORY, e.g. the "neagtive" sent by CreditActivity.
        if (TextUtils.isEmpty(tag)){
            type = ALL_HISTORY;
            mTvTitle.setText("我的信用历史");
        }else {
            type = NEGATIVE_HISTORY;
            mTvTitle.setText("我的负面信用");
        }
        getCreditHistory();
    }

    /**
     * Always asks for page 1 and installs a new adapter, so a refresh drops any appended pages;
     * failed responses and codes other than "10000" leave the list unchanged.
     */
    private void getCreditHistory() {
        apiHelper.myCreditHistory(userId, type, 1, getHttpUIDelegate(), "", new ApiCallback<CreditHistoryModel>() {

            @Override
            protected void onApiCallback(HttpResponse response, CreditHistoryModel content) {
                super.onApiCallback(response, content);
                if (response.isSuccessful()){
                    if(content.code.equals("10000")){
                        setPageInfo(content.getData().getPage());
                        mRvHistory.setLayoutManager(new LinearLayoutManager(CreditHistoryActivity.this));
                        mAdapter = new HistoryAdapter(R.layout.layout_credit_item, content.getData().getR1_CreditList());
                        mAdapter.setOnLoadMoreListener(CreditHistoryActivity.this);
                        // Load-more is on only when totalCount exceeds pageSize, e.g. 25 records
                        // at 10 per page, while 10 records at 10 per page leave it off.
                        mAdapter.setEnableLoadMore(mToTalCount>mPageSize);
                        // Shown by the adapter when page one comes back with no entries.
                        mAdapter.setEmptyView(getEmptyView("暂无信用历史记录"));
                        mAdapter.setLoadMoreView(new CustomLoadMoreView());
                        mRvHistory.setAdapter(mAdapter);
                    }
                }
            }

        });
    }

    /**
     * First loads and load-more both call this, so mCurrentPage tracks the last page received.
     */
    private void setPageInfo(Page page){
        mCurrentPage = page.getPageIndex();
        mTotalPage = page.getTotalPage();
        mToTalCount = page.getTotalCount();
        mPageSize = page.getPageSize();
    }

    private View getEmptyView(String str){
        // Inflated against the RecyclerView's parent so its layout params match that parent, with
        // attachToRoot false because the adapter adds the view itself.
        View view = getLayoutInflater().inflate(R.layout.layout_credit_empty_view, (ViewGroup) mRvHistory.getParent(),false);
        TextView mTvMsg = (TextView) view.findViewById(R.id.tv_msg);
        mTvMsg.setText(str);
        return view;
    }

    @Override
    public void onLoadMoreRequested() {
        // Refresh stays off while a page is being fetched, so it cannot replace mAdapter
        // mid-request; the callback and the end branch switch it back on.
        mSwipeRefresh.setEnabled(false);
        // Requests mCurrentPage + 1, e.g. page 2 after page 1 of 3; once the last page is reached
        // the end branch runs.
        if (mCurrentPage < mTotalPage) {
            apiHelper.myCreditHistory(userId, type, mCurrentPage+1, getHttpUIDelegate(), "", new ApiCallback<CreditHistoryModel>() {

                @Override
                protected void onApiCallback(HttpResponse response, CreditHistoryModel content) {
                    super.onApiCallback(response, content);
                    mSwipeRefresh.setEnabled(true);
                    if (response.isSuccessful()){
                        if(content.code.equals("10000")){
                            setPageInfo(content.getData().getPage());
                            List<CreditHistoryModel.Data.R1_CreditList> mList = content.getData().getR1_CreditList();
                            // An empty or null page is shown as a load failure rather than as the
                            // end of the list.
                            if (mList != null && mList.size() > 0) {
                                mAdapter.addData(mList);
                                mAdapter.loadMoreComplete();
                            } else {
                                mAdapter.loadMoreFail();
                            }
                        }else {
                            mAdapter.loadMoreFail();
                        }
                    }else {
                        mAdapter.loadMoreFail();
                    }
                }

            });
        } else {
            // loadMoreEnd is delayed by 1000 ms, so the loading footer shows briefly before the
            // end footer.
            mRvHistory.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mAdapter.loadMoreEnd();
                }
            }, 1000);
            mSwipeRefresh.setEnabled(true);
        }
    }

    @Override
    public void onRefresh() {
        getCreditHistory();
        // The spinner hides right after the request is sent, before its response arrives.
        mSwipeRefresh.setRefreshing(false);
    }

    /**
     * Static so it holds no reference to this activity, which lets CreditActivity build it with
     * its own layout and data.
     */
    public static class HistoryAdapter extends BaseQuickAdapter<CreditHistoryModel.Data.R1_CreditList, BaseViewHolder> {
        /**
         * Formats with the device's default time zone, and each adapter instance has its own
         * formatter.
         */
        private SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        public HistoryAdapter(int layoutResId,List<CreditHistoryModel.Data.R1_CreditList> data) {
            super(layoutResId, data);
        }

        @Override
        protected void convert(BaseViewHolder helper, CreditHistoryModel.Data.R1_CreditList item) {
            // The time string is read as seconds and multiplied by 1000 for milliseconds, e.g.
            // "90" becomes 90000 ms; a non-numeric value makes Long.parseLong throw
            // NumberFormatException.
            helper.setText(R.id.tv_remark, item.getRemark()).setText(R.id.tv_time, sdf.format(new Date(Long.parseLong(item.getTime())*1000)));
            // Type "1" gets a "+" sign and every other type gets "-", e.g. a score of 5 with type
            // "2" shows "-5".
            if (item.getType().equals("1")){
                helper.setText(R.id.tv_score, "+"+item.getScorc());
            }else {
                helper.setText(R.id.tv_score, "-"+item.getScorc());
            }
        }

    }
}
