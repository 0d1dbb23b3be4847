/*
 * Shows the signed-in user's coupons in a paged list with pull-to-refresh, and lets the user
 * redeem an invitation code for a coupon. initUI wires the code field and button, then getMyCoupon
 * loads page 1, rebuilds the adapter and records paging state through setPageInfo.
 * onLoadMoreRequested uses that state to append the next page, and onRefresh reloads from page 1.
 * The user id is read once from ACache in initUI and each request uses it. setPageInfo also writes
 * the total count to ACache and to the activity result, so the opening screen can show it.
 */
package com.obroro.mingyao.controller.my;

import android.content.Intent;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.obroro.mingyao.R;
import com.obroro.mingyao.common.BaseBackActivity;
import com.obroro.mingyao.common.quickadapter.CustomLoadMoreView;
import com.obroro.mingyao.http.ApiCallback;
import com.obroro.mingyao.http.core.HttpResponse;
import com.obroro.mingyao.model.BaseDTOModel;
import com.obroro.mingyao.model.MyCouponModel;
import com.obroro.mingyao.model.Page;
import com.obroro.mingyao.pref.ACache;
import com.obroro.mingyao.util.NetUtil;
import com.obroro.mingyao.util.StatusUtil;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

@EActivity(R.layout.activity_my_coupon)
public class MyCouponActivity extends BaseBackActivity implements BaseQuickAdapter.RequestLoadMoreListener, SwipeRefreshLayout.OnRefreshListener {
    @ViewById(R.id.swipe_refresh)
    SwipeRefreshLayout mSwipeRefreshLayout;
    @ViewById(R.id.rv_coupon)
    RecyclerView mRvCoupon;
    @ViewById(R.id.et_invitation)
    EditText mEtInvite;
    @ViewById(R.id.btn_exchange)
    Button mBtnExChange;
    private CouponAdapter mAdapter;
    /**
     * Paging state copied from the last successful reply by setPageInfo; onLoadMoreRequested
     * compares mCurrentPage with mTotalPage, and load-more is only enabled when mToTalCount
     * exceeds mPageSize.
     */
    private int mCurrentPage;
    private int mTotalPage;
    private ACache mACache;
    private String userId;
    private int mToTalCount;
    private int mPageSize;
    /**
     * Created in initUI and used by CouponAdapter to print each coupon's end time as date, hour
     * and minute.
     */
    private SimpleDateFormat sdf;


    @AfterViews
    void initUI() {
        StatusUtil.setStatus(this,"#FFFFFF",true);
        mACache = ACache.get(this);
        // Read once here; if it is null, getMyCoupon sends no request at all.
        userId = mACache.getAsString("user_id");
        sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        mSwipeRefreshLayout.setOnRefreshListener(this);
        // Only onTextChanged acts: the exchange button's background follows whether the field
        // holds any text.
        mEtInvite.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String invitation = s.toString();
                if (!TextUtils.isEmpty(invitation)) {
                    mBtnExChange.setBackgroundResource(R.drawable.shape_coupon_right);
                } else {
                    mBtnExChange.setBackgroundResource(R.drawable.shape_coupon_right_normal);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        mBtnExChange.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 优惠券兑换
                if (!NetUtil.isNetConnected(getApplicationContext())){
                    toast(getString(R.string.error_not_network));
                }else {
                    // The code is sent as typed, without trimming, so a field of spaces passes the
                    // empty check.
                    final String invitation = mEtInvite.getText().toString();
                    if (TextUtils.isEmpty(invitation)) {
                        toast("邀请码不能为空");
                    } else {

                        apiHelper.exchangeCoupon(userId,invitation,getHttpUIDelegate(),getString(R.string.exchanging),new ApiCallback<BaseDTOModel>(){
                            @Override
                            protected void onApiCallback(HttpResponse response, BaseDTOModel data) {
                                super.onApiCallback(response, data);
                                if (response.isSuccessful()) {
                                    // Only a reply code of "10000" clears the field and reloads;
                                    // any other code shows the server's codeMsg.
                                    if (data.code.equals("10000")) {
                                        toast("兑换成功");
                                        mEtInvite.setText("");
                                        if (NetUtil.isNetConnected(getApplicationContext())){
                                            // Reloading from page 1 replaces the whole list and
                                            // adapter, so the redeemed coupon appears and paging
                                            // restarts.
                                            getMyCoupon();
                                        }else {
                                            toast(getString(R.string.error_not_network));
                                        }

                                    } else {
                                        toast(data.codeMsg);
                                    }
                                }
                            }
                        });

                    }

                }
            }
        });
        // Without a network the first load is skipped and the list stays empty until a
        // pull-to-refresh.
        if (NetUtil.isNetConnected(getApplicationContext())){
            getMyCoupon();
        }
    }


    /**
     * Always asks for page 1 and, on a "10000" reply, builds a new layout manager and adapter, so
     * the previous list and its load-more state are discarded.
     */
    private void getMyCoupon() {

        // Without a stored access token or user id, no request is sent and the list keeps what it
        // had; a pull's spinner stops.
        if (!checkLogin()||userId==null){
            mSwipeRefreshLayout.setRefreshing(false);
            return;
        }

        apiHelper.myCoupon(userId,1,getHttpUIDelegate(),"",new ApiCallback<MyCouponModel>(){
            @Override
            protected void onApiCallback(HttpResponse response, MyCouponModel data) {
                super.onApiCallback(response, data);
                if (response.isSuccessful()) {
                    // A null body only stops the refresh spinner.
                    if (data==null){
                        mSwipeRefreshLayout.setRefreshing(false);
                        return;
                    }
                    if (data.code.equals("10000")){
                        setPageInfo(data.getData().getPage());
                        mRvCoupon.setLayoutManager(new LinearLayoutManager(MyCouponActivity.this));
                        List<MyCouponModel.Data.R1_CouponList> list = data.getData().getR1_CouponList();
                        mAdapter = new CouponAdapter(R.layout.layout_coupon_item, list);
                        mAdapter.setOnLoadMoreListener(MyCouponActivity.this);
                        // Load-more is only offered when there is more than one page, e.g. 25
                        // coupons with a page size of 10 enable it, while 8 with a size of 10 do
                        // not.
                        mAdapter.setEnableLoadMore(mToTalCount>mPageSize);
                        mAdapter.setEmptyView(getEmptyView("暂无优惠券记录"));
                        mAdapter.setLoadMoreView(new CustomLoadMoreView());
                        mRvCoupon.setAdapter(mAdapter);
                    }

                } else if (data != null) {
                    toast(data.codeMsg);
                }
                // Reached after any reply with a body, successful or not, so the refresh spinner
                // always stops here.
                mSwipeRefreshLayout.setRefreshing(false);
            }
        });

    }

    private boolean checkLogin() {
        return !TextUtils.isEmpty(mACache.getAsString("access_token"));
    }

    /**
     * Besides the paging fields, stores the total as a string under "coupon_size" and sets
     * RESULT_OK with a "count" extra, e.g. a total of 3 gives "3张".
     */
    private void setPageInfo(Page page) {
        mCurrentPage = page.getPageIndex();
        mTotalPage = page.getTotalPage();
        mToTalCount = page.getTotalCount();
        mPageSize = page.getPageSize();
        mACache.put("coupon_size",""+mToTalCount);
        setResult(RESULT_OK, new Intent().putExtra("count",String.valueOf(mToTalCount+"张")));
    }

    /**
     * Inflated against the RecyclerView's parent without attaching, so the adapter can show it
     * when the list is empty.
     */
    private View getEmptyView(String text) {
        View view = getLayoutInflater().inflate(R.layout.layout_credit_empty_view, (ViewGroup) mRvCoupon.getParent(), false);
        TextView mTvMsg = view.findViewById(R.id.tv_msg);
        ImageView  mIvEmpty = view.findViewById(R.id.iv_empty);
        mIvEmpty.setImageResource(R.drawable.no_coupon);
        mTvMsg.setText(text);
        return view;

    }

    @Override
    public void onLoadMoreRequested() {
        // Pull-to-refresh is disabled until the load-more's reply is in, so the two lists are not
        // fetched at once.
        mSwipeRefreshLayout.setEnabled(false);
        // mCurrentPage and mTotalPage come from the last reply, e.g. page 2 of 3 requests page 3,
        // and page 3 of 3 ends the list.
        if (mCurrentPage < mTotalPage) {
            apiHelper.myCoupon(userId,mCurrentPage+1,getHttpUIDelegate(),"",new ApiCallback<MyCouponModel>(){
                @Override
                protected void onApiCallback(HttpResponse response, MyCouponModel data) {
                    super.onApiCallback(response, data);
                    mSwipeRefreshLayout.setEnabled(true);
                    if (response.isSuccessful()) {
                        if (data != null && data.code.equals("10000")) {
                            // mCurrentPage takes the index of the page the server sent.
                            setPageInfo(data.getData().getPage());
                            List<MyCouponModel.Data.R1_CouponList> mList = data.getData().getR1_CouponList();
                            if (mList != null && mList.size() > 0) {
                                // An empty list is reported as a failure, so the footer does not
                                // stay in the loading state.
                                mAdapter.addData(mList);
                                mAdapter.loadMoreComplete();
                            }else {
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
        }else {
            // The end footer is posted a second later rather than set at once; pull-to-refresh is
            // re-enabled immediately on this path.
            mRvCoupon.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mAdapter.loadMoreEnd();
                }
            },1000);
            mSwipeRefreshLayout.setEnabled(true);
        }
    }

    @Override
    public void onRefresh() {
        getMyCoupon();
    }

    private class CouponAdapter extends BaseQuickAdapter<MyCouponModel.Data.R1_CouponList, BaseViewHolder> {
        public CouponAdapter(int layoutResId, List<MyCouponModel.Data.R1_CouponList> data) {
            super(layoutResId, data);
        }

        @Override
        protected void convert(BaseViewHolder baseViewHolder, MyCouponModel.Data.R1_CouponList r1_couponList) {
            // The free time is parsed as a number and cut at its decimal point, e.g. "3" becomes
            // 3.0, printed as "3", and "2.5" prints as "2".
            String freeTime = String.valueOf(Double.parseDouble(r1_couponList.getFreeTime()));
            // The end time is read as seconds since the epoch and multiplied by 1000 for Date,
            // which takes milliseconds.
            baseViewHolder.setText(R.id.tv_freetime, freeTime.substring(0,freeTime.indexOf(".")))
                    .setText(R.id.tv_endtime,"有效期至："+sdf.format(new Date(Long.parseLong(r1_couponList.getEndTime())*1000)));
        }
    }
}
