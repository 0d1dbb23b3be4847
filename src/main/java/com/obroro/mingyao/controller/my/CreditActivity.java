/*
 * Shows the user's credit page: links to the credit rule statement and to the negative-record
 * list, plus a paged, pull-to-refresh list of all credit history entries. Nothing is requested
 * unless both an access token and a user id are cached. A first-page load builds a new adapter
 * (CreditHistoryActivity.HistoryAdapter) and records paging state through setPageInfo.
 * onLoadMoreRequested uses that state to fetch and append the next page, and swipe refresh reloads
 * page one. Swipe refresh is disabled while a load-more runs so that a refresh cannot swap the
 * adapter mid-request.
 */
package com.obroro.mingyao.controller.my;

import android.content.Intent;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.obroro.mingyao.Config;
import com.obroro.mingyao.R;
import com.obroro.mingyao.common.BaseBackActivity;
import com.obroro.mingyao.common.quickadapter.CustomLoadMoreView;
import com.obroro.mingyao.http.ApiCallback;
import com.obroro.mingyao.http.core.HttpResponse;
import com.obroro.mingyao.model.CreditHistoryModel;
import com.obroro.mingyao.model.Page;
import com.obroro.mingyao.pref.ACache;
import com.obroro.mingyao.util.StatusUtil;

import java.util.List;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

@EActivity(R.layout.activity_credit)
public class CreditActivity extends BaseBackActivity implements BaseQuickAdapter.RequestLoadMoreListener, SwipeRefreshLayout.OnRefreshListener {
    /**
     * Stays null when no access token is cached, and the empty checks on it then block every
     * request in this class.
     */
    String userId = null;
    String token;
    String TAG = "mTag CreditActivity ";
    /**
     * Set to "0" in initUI and never changed, the same value as CreditHistoryActivity.ALL_HISTORY.
     */
    String type;

    @ViewById(R.id.layout_credit)
    LinearLayout mLayCredit;
    /**
     * These two are not injected; initUI looks them up with findViewById before any request is
     * made.
     */
    RecyclerView mRvHistory;
    SwipeRefreshLayout mSwipeRefresh;
    /**
     * Null until the first page loads successfully; load-more appends to whichever adapter was
     * built last.
     */
    CreditHistoryActivity.HistoryAdapter mAdapter = null;
    /**
     * Paging state copied from the last successful response; see setPageInfo.
     */
    private int mCurrentPage;
    private int mTotalPage;
    private int mToTalCount;
    private int mPageSize;

    @AfterViews
    void initUI() {
        StatusUtil.setStatus(this, "#FFFFFF", true);
        token = ACache.get(this).getAsString("access_token");
        // The user id is read only when a token exists, so a stale user id without a token loads
        // nothing.
        if (!TextUtils.isEmpty(token)){
            userId = ACache.get(this).getAsString("user_id");
        }
        mRvHistory = (RecyclerView) findViewById(R.id.rv_credit_history);
        mSwipeRefresh = (SwipeRefreshLayout) findViewById(R.id.refresh);
        mSwipeRefresh.setOnRefreshListener(this);
        type = "0";
        if (!TextUtils.isEmpty(userId)){
            getCreditHistory();
        }
    }

    /**
     * Always requests page 1 and installs a new adapter, so a refresh drops any appended pages. A
     * failed response or a code other than "10000" leaves the current list as it is.
     */
    private void getCreditHistory() {
        Log.i(TAG, "getCreditHistory: get credit history");
        if (TextUtils.isEmpty(userId)){
            return;
        }
        apiHelper.myCreditHistory(userId, type, 1, getHttpUIDelegate(), "", new ApiCallback<CreditHistoryModel>() {

            @Override
            protected void onApiCallback(HttpResponse response, CreditHistoryModel content) {
                super.onApiCallback(response, content);
                if (response.isSuccessful()){
                    if(content.code.equals("10000")){
                        setPageInfo(content.getData().getPage());
                        mRvHistory.setLayoutManager(new LinearLayoutManager(CreditActivity.this));
                        mAdapter = new CreditHistoryActivity.HistoryAdapter(R.layout.layout_credit_item, content.getData().getR1_CreditList());
                        mAdapter.setOnLoadMoreListener(CreditActivity.this);
                        // Load-more is on only when there are more records than fit on one page,
                        // e.g. totalCount 25 with pageSize 10 turns it on, while 8 or 10 leave it
                        // off.
                        mAdapter.setEnableLoadMore(mToTalCount>mPageSize);
                        mAdapter.setLoadMoreView(new CustomLoadMoreView());
                        mRvHistory.setAdapter(mAdapter);
                    }
                }
            }

        });
    }

    /**
     * First loads and load-more both call this, so mCurrentPage always holds the page index of the
     * last successful response.
     */
    private void setPageInfo(Page page){
        mCurrentPage = page.getPageIndex();
        mTotalPage = page.getTotalPage();
        mToTalCount = page.getTotalCount();
        mPageSize = page.getPageSize();
    }

    @Click({R.id.tv_credit_rule_statment,R.id.tv_negative_record})
    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()){
            case R.id.tv_credit_rule_statment:
                Intent intent = new Intent(this, UserGuideActivity_.class);
                // The page URL joins the configured server base with Config.CREDIT_STATEMENT as
                // the file parameter, and the title comes from a string resource.
                intent.putExtra("url", Config.getServerUrl(this) + "index.php?s=/home/Notice/index.html&file=" + Config.CREDIT_STATEMENT);
                intent.putExtra("title", getText(R.string.credit_statement));
                startActivity(intent);
                break;
            case R.id.tv_negative_record:
                // CreditHistoryActivity checks only that "tag" is non-empty, so this extra selects
                // its negative list.
                startActivity(new Intent(this,CreditHistoryActivity_.class).putExtra("tag","neagtive"));
                break;
        }
    }

    @Override
    public void onLoadMoreRequested() {
        // The request callback below and the end branch both switch refresh back on.
        mSwipeRefresh.setEnabled(false);
        // Asks for the page after the last one received, e.g. page 1 of 3 requests page 2, while
        // page 3 of 3 goes to the end branch.
        if (mCurrentPage < mTotalPage) {
            if (TextUtils.isEmpty(userId)){
                return;
            }
            apiHelper.myCreditHistory(userId, type, mCurrentPage+1, getHttpUIDelegate(), "", new ApiCallback<CreditHistoryModel>() {

                @Override
                protected void onApiCallback(HttpResponse response, CreditHistoryModel content) {
                    super.onApiCallback(response, content);
                    mSwipeRefresh.setEnabled(true);
                    if (response.isSuccessful()){
                        if(content.code.equals("10000")){
                            setPageInfo(content.getData().getPage());
                            List<CreditHistoryModel.Data.R1_CreditList> mList = content.getData().getR1_CreditList();
                            // An empty page counts as a failure, so the footer shows the failure
                            // state rather than the end.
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
            // loadMoreEnd runs 1000 ms later, so the loading footer shows briefly before the end
            // footer replaces it.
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
        // setRefreshing(false) runs as soon as the request is sent, not when it completes, so the
        // spinner hides before the new data arrives.
        getCreditHistory();
        mSwipeRefresh.setRefreshing(false);
    }
}
