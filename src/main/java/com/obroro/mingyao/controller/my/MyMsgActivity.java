/*
 * Lists the user's messages and opens a message's detail page when one is tapped. getMsg either
 * builds the list from data passed in the launching intent under keyMsg, or fetches it for the
 * cached user id; both paths create a new adapter each time. Pull-to-refresh calls getMsg again,
 * and taps read the item from whichever adapter is current. Nothing is shown when no access token
 * is cached.
 */
package com.obroro.mingyao.controller.my;

import android.content.Intent;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.listener.OnItemClickListener;
import com.obroro.mingyao.R;
import com.obroro.mingyao.common.BaseBackActivity;
import com.obroro.mingyao.common.quickadapter.BaseRvViewHolder;
import com.obroro.mingyao.common.recyclerview.VerticalSpaceDecoration;
import com.obroro.mingyao.http.ApiCallback;
import com.obroro.mingyao.http.core.HttpResponse;
import com.obroro.mingyao.model.MsgListModel;
import com.obroro.mingyao.pref.ACache;
import com.obroro.mingyao.util.DisplayUtil;
import com.obroro.mingyao.util.StatusUtil;

import java.util.ArrayList;
import java.util.List;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

@EActivity(R.layout.activity_my_msg)
public class MyMsgActivity extends BaseBackActivity implements SwipeRefreshLayout.OnRefreshListener {
    /**
     * Intent extra key that callers can use to pass an already loaded MsgListModel.Data, so no
     * request is made.
     */
    public static String keyMsg = "0";

    @ViewById(R.id.rv_msg)
    RecyclerView mRvMsg;

    @ViewById(R.id.swipeRefresh)
    SwipeRefreshLayout swipeRefresh;

    private ACache aCache = null;
    private String userId;
    private MsgAdapter mAdapter;

    @AfterViews
    void initUI() {
        StatusUtil.setStatus(this,"#FFFFFF",true);

        aCache = ACache.get(this);
        userId = aCache.getAsString("user_id");
        // Adds 10 dp, converted to pixels for this screen, of vertical space between items.
        mRvMsg.addItemDecoration(new VerticalSpaceDecoration(DisplayUtil.dip2px(this, 10)));
        mRvMsg.addOnItemTouchListener(new OnItemClickListener() {
            @Override
            public void onSimpleItemClick(BaseQuickAdapter baseQuickAdapter, View view, int i) {
                MsgListModel.Data.R1_MsgList item = (MsgListModel.Data.R1_MsgList) baseQuickAdapter.getItem(i);
                // Turns each escaped "\/" in the detail address into "/", e.g. "a\/b" becomes
                // "a/b", before it goes to UserGuideActivity_ with the title.
                String url = item.getDetail().replaceAll("\\\\/", "/");
                String title = item.getMsgTitle();
                Log.i(TAG, "onSimpleItemClick: " + url);
                startActivity(new Intent(MyMsgActivity.this, UserGuideActivity_.class).putExtra("url", url).putExtra("title", title));
            }
        });
        getMsg();

        swipeRefresh.setOnRefreshListener(this);
    }

    boolean checkLogin() {
        return !TextUtils.isEmpty(aCache.getAsString("access_token"));
    }

    private void getMsg() {
        // Without a cached access token, neither branch runs and the list is left as it was.
        if (!checkLogin()) {
            return;
        }
        //使用传入的消息数据
        if (getIntent().hasExtra(keyMsg)) {
            MsgListModel.Data info = (MsgListModel.Data) getIntent().getSerializableExtra(keyMsg);
            List<MsgListModel.Data.R1_MsgList> dmsgList;
            // A present extra whose value is null still yields an empty list, so the empty view
            // shows instead of a request being sent.
            if (info == null) {
                dmsgList = new ArrayList<>();
            } else {
                dmsgList = info.getR1_MsgList();
            }

            mRvMsg.setLayoutManager(new LinearLayoutManager(MyMsgActivity.this));
            mAdapter = new MsgAdapter(R.layout.layout_msg_item, dmsgList);
            mAdapter.setEmptyView(getEmptyView("", R.drawable.msg_null));
            mRvMsg.setAdapter(mAdapter);

        } else {//获取消息接口
            // Only a successful reply with code "10000" replaces the adapter; a null body or
            // another code leaves the current list unchanged and shows nothing.
            apiHelper.getMsg(userId, getHttpUIDelegate(), "加载中", new ApiCallback<MsgListModel>() {
                @Override
                protected void onApiCallback(HttpResponse response, MsgListModel data) {
                    super.onApiCallback(response, data);

                    if (response.isSuccessful()) {
                        if (data == null)
                            return;
                        if (data.code.equals("10000")) {
                            List<MsgListModel.Data.R1_MsgList> dmsgList = data.getData().getR1_MsgList();

                            mRvMsg.setLayoutManager(new LinearLayoutManager(MyMsgActivity.this));
                            mAdapter = new MsgAdapter(R.layout.layout_msg_item, dmsgList);
                            mAdapter.setEmptyView(getEmptyView("", R.drawable.msg_null));
                            mRvMsg.setAdapter(mAdapter);
                        }

                    }
                }
            });
        }
    }

    private View getEmptyView(String text, int dra) {
        View view = getLayoutInflater().inflate(R.layout.layout_credit_empty_view, (ViewGroup) mRvMsg.getParent(), false);
        TextView mTvMsg = view.findViewById(R.id.tv_msg);
        ImageView mIvEmpty = view.findViewById(R.id.iv_empty);
        mIvEmpty.setImageResource(dra);
        mTvMsg.setText(text);
        return view;

    }

    @Override
    public void onRefresh() {
        getMsg();
        // The spinner is stopped right after getMsg starts, without waiting for the request's
        // reply.
        swipeRefresh.setRefreshing(false);
    }

    public class MsgAdapter extends BaseQuickAdapter<MsgListModel.Data.R1_MsgList, BaseRvViewHolder> {

        public MsgAdapter(int layoutResId, List<MsgListModel.Data.R1_MsgList> data) {
            super(layoutResId, data);
        }

        @Override
        protected BaseRvViewHolder createBaseViewHolder(View view) {
            return new BaseRvViewHolder(view);
        }

        @Override
        protected void convert(BaseRvViewHolder baseRvViewHolder, MsgListModel.Data.R1_MsgList msg) {
            baseRvViewHolder
                    .setText(R.id.tv_msg_title, msg.getMsgTitle())
                    .setText(R.id.tv_msg_intro, msg.getMsgIntro());
            // The image address gets the same "\/" to "/" replacement as the detail address before
            // it is passed to the holder.
            baseRvViewHolder.setBigImageURL(R.id.iv_msg, msg.getImgUrl().replaceAll("\\\\/", "/"));
        }
    }
}
