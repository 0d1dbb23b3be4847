/*
 * Shows one paged list of wallet records inside a pull-to-refresh layout: expense rows when type
 * is 0, refund rows when it is 1. onAttach reads the token and user id from the cache, and
 * onCreateView asks for page 1. Each response's page info fills the shared paging fields, and its
 * rows go to addList, which builds, extends or replaces the single adapter. Load more asks for the
 * next page while the current page is below the total. The refresh control is off while a request
 * is pending and is turned back on by the success path or by the handler.
 */
package com.obroro.mingyao.controller.Fragment;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.umeng.socialize.utils.DeviceConfig;
import com.obroro.mingyao.R;
import com.obroro.mingyao.common.BaseFragment;
import com.obroro.mingyao.common.recyclerview.VerticalSpaceDecoration;
import com.obroro.mingyao.controller.wallet.RefundDetailActivity;
import com.obroro.mingyao.http.ApiCallback;
import com.obroro.mingyao.http.ApiHelper;
import com.obroro.mingyao.http.core.HttpResponse;
import com.obroro.mingyao.model.ExpenseModel;
import com.obroro.mingyao.model.PayModel;
import com.obroro.mingyao.pref.ACache;
import com.obroro.mingyao.util.DisplayUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 我的钱包――消费记录/退款记录
 */
public class WalletDetailFragment extends BaseFragment {

    /**
     * Cached root view, kept across onCreateView calls so the widgets below are found only once.
     */
    private View view = null;
    private RecyclerView mRvDetail;
    private SwipeRefreshLayout mSwipeRefresh;

    private String TAG = "mTag WalletDetail ";

    /**
     * 记录类型，0是消费记录，1是退款记录
     */
    private int type = 0;
    /**
     * Filled by getACache in onAttach; a null token or userId makes both requests return without
     * calling the API.
     */
    private ACache acache = null;
    private String token = null;
    private String userId = null;

    private List<Object> dataList = null;
    /**
     * One adapter serves both record types; it is created by addList and is replaced whenever the
     * empty view is shown.
     */
    private RefundDetailActivity.RefundDetailAdapter adapter = null;
    /**
     * Created lazily by the first request with that request's context, then shared by both request
     * kinds.
     */
    private ApiHelper apiHelper = null;
    /**
     * Copied from the server's page info by setPageInfo; load more compares mCurrentPage with
     * mTotalPage, and load more is offered only when mToTalCount exceeds mPageSize.
     */
    private int mCurrentPage, mTotalPage, mPageSize, mToTalCount;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        inflater = getLayoutInflater(savedInstanceState);
        // The fragment's own view is inflated only once and kept, so a recreated view reuses the same
        // list and refresh widgets; listeners and the first request still run on every call.
        if (view == null) {
            view = inflater.inflate(R.layout.layout_detail, container, false);
            mRvDetail = (RecyclerView) view.findViewById(R.id.fragment_detail);
            mRvDetail.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                    super.onScrollStateChanged(recyclerView, newState);
                }
            });
            // The spacing is 15.6 dp converted to pixels and is added only for expense lists, and
            // only on the first inflate. setType must therefore run before the view is first
            // created.
            if (type == 0) {
                mRvDetail.addItemDecoration(new VerticalSpaceDecoration(DisplayUtil.dip2px(getContext(), 15.6f)));
            }
            mSwipeRefresh = (SwipeRefreshLayout) view.findViewById(R.id.fragment_refresh);
        }
        mSwipeRefresh.setOnRefreshListener(refreshListener);
        // Pull to refresh stays off until the first request has ended, which turns it back on.
        mSwipeRefresh.setEnabled(false);
        if (type == 0) {
            getExpenseDetail(getActivity(), 1, "first");//第一次是消费记录
            // Set after the request call; setPageInfo later overwrites it with the page index the
            // server reports.
            mCurrentPage = 1;
        } else if (type == 1) {
            // A type other than 0 or 1 issues no request, so refresh stays disabled.
            getPayDetail(getActivity(), 1, "first");//第一次是退款记录
            mCurrentPage = 1;
        }
        return view;
    }

    /**
     * Chooses the API, the row layout and the empty image; it takes effect for requests made after
     * the call.
     */
    public void setType(int type) {
        this.type = type;
    }

    /**
     * The user id is read only when the token is non-empty. With an empty token, userId stays null
     * and no request is sent.
     */
    public void getACache(Context context) {
        acache = ACache.get(context);
        token = acache.getAsString("access_token");
        if (!TextUtils.isEmpty(token)) {
            userId = acache.getAsString("user_id");
        }
    }

    /**
     * 上拉加载更多
     */
    BaseQuickAdapter.RequestLoadMoreListener loadMoreListener = new BaseQuickAdapter.RequestLoadMoreListener() {
        @Override
        public void onLoadMoreRequested() {
            // Refresh is disabled during load more so the two requests do not overlap; the end of
            // the load, a page or not, enables it again.
            mSwipeRefresh.setEnabled(false);
            // Example: on page 2 of 3 this asks for page 3 with intent "more". On page 3 of 3 it
            // shows the toast and sends message 1, which also turns load more off.
            if (mCurrentPage < mTotalPage) {
                if (type == 0) {
                    getExpenseDetail(getActivity(), mCurrentPage + 1, "more");
                } else {
                    getPayDetail(getActivity(), mCurrentPage + 1, "more");
                }
            } else {
                toast("已加载完所有数据");
                handler.sendEmptyMessage(1);
            }
        }
    };

    /**
     * adapter加载完数据，停止动画
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            mSwipeRefresh.setEnabled(true);
            switch (msg.what) {
                case 0:
                    if (adapter != null) {
                        if (mRvDetail.getScrollState() == RecyclerView.SCROLL_STATE_IDLE && !mRvDetail.isComputingLayout()) {
                            adapter.loadMoreComplete();
                        } else {
                            sendEmptyMessageDelayed(0, 1000);
                        }
                    }
                    break;

                case 1:
                    if (adapter != null) {
                        if (mRvDetail.getScrollState() == RecyclerView.SCROLL_STATE_IDLE && !mRvDetail.isComputingLayout()) {
                            adapter.loadMoreComplete();
                            adapter.setEnableLoadMore(false);
                        } else {
                            sendEmptyMessageDelayed(1, 1000);
                        }
                    }
                    break;
            }
        }
    };

    /**
     * 下拉刷新
     */
    SwipeRefreshLayout.OnRefreshListener refreshListener = new SwipeRefreshLayout.OnRefreshListener() {
        @Override
        public void onRefresh() {
            // Refresh reloads page 1, and the "refresh" intent replaces the list instead of
            // appending.
            if (type == 0) {
                getExpenseDetail(getActivity(), 1, "refresh");
            } else {
                getPayDetail(getActivity(), 1, "refresh");
            }
            // The spinner is cleared as soon as the request is issued, not in its callback; the
            // refresh control itself stays enabled.
            mSwipeRefresh.setRefreshing(false);
        }
    };

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Attach happens before onCreateView, so the token and user id are ready for the first
        // request.
        getACache(context);
    }

    /**
     * 获得退款记录
     */
    private void getPayDetail(Context context, final int index, final String intent) {
        // When no user is signed in this returns silently, and the refresh control disabled by the
        // caller stays off.
        if (null == token) return;
        if (null == userId) return;

        if (apiHelper == null) {
            apiHelper = new ApiHelper(context);
        }
        // Sends the user id and the page number; the string resource is the loading message shown
        // through the UI delegate.
        apiHelper.getPayDetail(userId, index, getHttpUIDelegate(), getString(R.string.getting_pay_detail), new ApiCallback<PayModel>() {
            @Override
            protected void onApiCallback(HttpResponse response, PayModel data) {
                super.onApiCallback(response, data);
                if (response.isSuccessful()) {
                    if (data != null) {
                        // Only code "10000" leads to the rows; any other code shows its codeMsg as
                        // a toast and the empty view.
                        if ("10000".equals(data.code)) {
                            if (data.getData() != null && data.getData().getR1_DetailList() != null && data.getData().getR1_DetailList().size() > 0) {
                                // Rows are copied into a List<Object> because the adapter is
                                // shared with the expense rows.
                                List<Object> list = new ArrayList<>(data.getData().getR1_DetailList().size());
                                for (PayModel.Data.R1DetailListBean detailListBean : data.getData().getR1_DetailList()) {
                                    list.add(detailListBean);
                                }
                                setPageInfo(data.getData().getPage());
                                addList(R.layout.refund_item, list, getActivity(), intent);
                                // For appended pages addList has already completed load more; this
                                // extra call is made only when the list is idle.
                                if (mRvDetail.getScrollState() == RecyclerView.SCROLL_STATE_IDLE && !mRvDetail.isComputingLayout()) {
                                    if (adapter != null) {
                                        adapter.loadMoreComplete();
                                    }
                                }
                                mSwipeRefresh.setEnabled(true);
                                return;
                            } else {
                                // An empty page, including one returned for refresh or load more,
                                // swaps in an empty adapter showing the refund empty image.
                                addList("", R.drawable.pay_null);
                            }
                        } else {
                            toast(data.codeMsg);
                            addList("", R.drawable.pay_null);
                        }
                    }
                }
                // Reached for empty or failed results, for a failed response and when data is null;
                // the success path returned earlier.
                if (adapter != null) {
                    handler.sendEmptyMessage(0);
                }
            }
        });
    }

    /**
     * getPage() must not be null, since each of its getters is called directly.
     */
    public void setPageInfo(PayModel.Data.PageBean pageBean) {
        this.mCurrentPage = pageBean.getPageIndex();
        this.mTotalPage = pageBean.getTotalPage();
        this.mToTalCount = pageBean.getTotalCount();
        this.mPageSize = pageBean.getPageSize();
    }

    /**
     * 添加数据
     */
    void addList(int layoutId, List<Object> list, Context context, String intent) {
        // The first non-empty page builds the adapter; later pages append, or replace the whole
        // list and offer load more again when intent is "refresh". Empty lists change nothing here.
        if (adapter == null && getActivity() != null && list != null && list.size() > 0) {
            // The layout manager is set only when the adapter is first built; later pages reuse
            // it.
            mRvDetail.setLayoutManager(new LinearLayoutManager(context));
            adapter = new RefundDetailActivity.RefundDetailAdapter(layoutId, list);
            adapter.setOnLoadMoreListener(loadMoreListener);
            // Each row layout gets its own empty image; other layouts get no empty view.
            switch (layoutId) {
                case R.layout.expense_item://消费记录的item
                    adapter.setEmptyView(getEmptyView("123", R.drawable.consume_null));
                    break;
                case R.layout.refund_item://退款记录的item
                    adapter.setEmptyView(getEmptyView("", R.drawable.pay_null));
                    break;
            }
            // Example: 25 records with a page size of 10 enable load more; 8 records with a page
            // size of 10 fit on one page and leave it off.
            adapter.setEnableLoadMore(mToTalCount > mPageSize);
            mRvDetail.setAdapter(adapter);
        } else if (getActivity() != null && list != null && list.size() > 0) {
            // Both "first" and "more" append; only "refresh" resets the rows and re-checks whether
            // load more applies.
            if (!"refresh".equals(intent)) {
                adapter.addData(list);
                adapter.loadMoreComplete();
            } else {
                adapter.setNewData(list);
                adapter.setEnableLoadMore(mToTalCount > mPageSize);
                adapter.loadMoreComplete();
            }
        }
    }

    /**
     * 添加空数据，显示空视图用
     */
    void addList(String msg, int drawableId) {
        // Always replaces any existing adapter with an empty one of this list's rows so the empty
        // view shows; loaded rows are dropped.
        List<Object> list = new ArrayList<>();
        // The layout manager here uses DeviceConfig.context instead of the activity.
        mRvDetail.setLayoutManager(new LinearLayoutManager(DeviceConfig.context));
        adapter = new RefundDetailActivity.RefundDetailAdapter(type == 0 ? R.layout.expense_item : R.layout.refund_item, list);
        adapter.setOnLoadMoreListener(loadMoreListener);
        adapter.setEmptyView(getEmptyView(msg, drawableId));
        adapter.setEnableLoadMore(mToTalCount > mPageSize);
        mRvDetail.setAdapter(adapter);
    }

    /**
     * The list's parent is passed only for layout parameters and the view is not attached to it.
     * The fragment must be attached, because getActivity() is dereferenced.
     */
    private View getEmptyView(String msg, int drawableId) {
        View emptyView = getActivity().getLayoutInflater().inflate(R.layout.layout_credit_empty_view, (ViewGroup) mRvDetail.getParent(), false);
        TextView mTvMsg = (TextView) emptyView.findViewById(R.id.tv_msg);
        ImageView mIvEmpty = (ImageView) emptyView.findViewById(R.id.iv_empty);
        mIvEmpty.setImageResource(drawableId);
        mTvMsg.setText(msg);
        return emptyView;
    }

    /**
     * 获得消费记录明细
     *
     * @param context
     * @param index   请求第几页数据
     * @param intent  用于判断adapter是重新设置数据（setNewData）还是扩充数据（addData）
     */
    private void getExpenseDetail(Context context, final int index, final String intent) {
        // Same flow as getPayDetail but for expense rows, with the expense layout and empty image.
        if (null == token) return;
        if (null == userId) return;

        if (apiHelper == null) {
            apiHelper = new ApiHelper(context);
        }
        apiHelper.getExpenseDetail(userId, index, getHttpUIDelegate(), getString(R.string.getting_expense), new ApiCallback<ExpenseModel>() {
            @Override
            protected void onApiCallback(HttpResponse response, ExpenseModel data) {
                super.onApiCallback(response, data);
                if (response.isSuccessful()) {
                    // Unlike the refund request, a null body returns here, so no handler message
                    // is sent.
                    if (data == null) return;
                    if ("10000".equals(data.code)) {
                        if (data.getData() != null && data.getData().getR1_DetailList() != null && data.getData().getR1_DetailList().size() > 0) {
                            List<Object> list = new ArrayList<>(data.getData().getR1_DetailList().size());
                            for (ExpenseModel.Data.R1DetailListBean detailListBean : data.getData().getR1_DetailList()) {
                                list.add(detailListBean);
                            }
                            setPageInfo(data.getData().getPage());
                            addList(R.layout.expense_item, list, getActivity(), intent);
                            if (mRvDetail.getScrollState() == RecyclerView.SCROLL_STATE_IDLE && !mRvDetail.isComputingLayout()) {
                                if (adapter != null) {
                                    adapter.loadMoreComplete();
                                }
                            }
                            mSwipeRefresh.setEnabled(true);
                            return;
                        } else {
                            // An empty page replaces the list with the expense empty view.
                            addList("", R.drawable.consume_null);
                        }
                    } else {
                        toast(data.codeMsg);
                        addList("", R.drawable.consume_null);
                    }
                }
                if (adapter != null) {
                    handler.sendEmptyMessage(0);
                }
            }
        });
    }

    /**
     * Same copy as the refund overload; getPage() must not be null.
     */
    private void setPageInfo(ExpenseModel.Data.PageBean pageBean) {
        this.mCurrentPage = pageBean.getPageIndex();
        this.mTotalPage = pageBean.getTotalPage();
        this.mToTalCount = pageBean.getTotalCount();
        this.mPageSize = pageBean.getPageSize();
    }


    @Override
    public void onDetach() {
        super.onDetach();
    }
}
