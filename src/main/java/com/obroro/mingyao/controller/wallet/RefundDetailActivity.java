/*
 * Shows the user's deposit refund and charge records in a pull-to-refresh list. At start, initUI
 * adds a tappable label to the title bar and reads the access token and user id from ACache. It
 * then calls getMsg, which requests the records through ApiHelper and copies them into a
 * List<Object>. dealList hands that list to RefundDetailAdapter, which renders each row by
 * checking the item's class. The label opens a notice web page in UserGuideActivity_.
 */
package com.obroro.mingyao.controller.wallet;

import android.content.Intent;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.umeng.socialize.utils.DeviceConfig;
import com.obroro.mingyao.Config;
import com.obroro.mingyao.R;
import com.obroro.mingyao.common.BaseBackActivity;
import com.obroro.mingyao.common.recyclerview.VerticalSpaceDecoration;
import com.obroro.mingyao.controller.my.UserGuideActivity_;
import com.obroro.mingyao.http.ApiCallback;
import com.obroro.mingyao.http.ApiHelper;
import com.obroro.mingyao.http.core.HttpResponse;
import com.obroro.mingyao.model.ExpenseModel;
import com.obroro.mingyao.model.PayModel;
import com.obroro.mingyao.model.RefundDetailModel;
import com.obroro.mingyao.pref.ACache;
import com.obroro.mingyao.util.DisplayUtil;
import com.obroro.mingyao.util.TimeUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

@EActivity(R.layout.activity_refund_detail)
public class RefundDetailActivity extends BaseBackActivity implements SwipeRefreshLayout.OnRefreshListener{

    @ViewById(R.id.list_refund)
    RecyclerView mListRefund;

    @ViewById(R.id.swipeRefresh)
    SwipeRefreshLayout swipeRefresh;

    private RefundDetailAdapter adapter = null;

    /**
     * Set once in initUI and never refreshed afterwards; getMsg sends nothing while token or
     * userId is null.
     */
    private ACache aCache = null;
    private String token = null;
    String userId = null;

    private String TAG = "mTag RefundDetail ";

    @AfterViews
    void initUI(){
        // The label is added to the title bar that the layout already has, not to the list.
        RelativeLayout layout = (RelativeLayout) findViewById(R.id.layout_title_bar);
        addTextView(layout);
        mListRefund.addItemDecoration(new VerticalSpaceDecoration(DisplayUtil.dip2px(this, 15.7f)));
        swipeRefresh.setOnRefreshListener(this);
        aCache = ACache.get(this);
        token = aCache.getAsString("access_token");
        // The user id is only looked up when a token exists, so without a token both stay null and
        // no request is ever made.
        if (token != null){
            userId = aCache.getAsString("user_id");
        }
        getMsg();
    }

    private void addTextView(RelativeLayout layout) {
        TextView textView = new TextView(this);
        textView.setText(getString(R.string.tag_refund_statement));
        textView.setTextColor(getResources().getColor(R.color.red_package_color));
        // setTextSize without a unit takes sp; the 0.97 scale narrows the glyphs slightly without
        // changing the height.
        textView.setTextSize(15.36f);
        textView.setScaleX(0.97f);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        params.addRule(RelativeLayout.CENTER_VERTICAL);
        // 16dp is converted to pixels; setMarginEnd keeps the gap on the trailing side next to the
        // parent's right edge.
        params.setMarginEnd(DisplayUtil.dip2px(this, 16f));
        textView.setLayoutParams(params);
        textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goToRefundStatement();
            }
        });
        layout.addView(textView);

    }

    //开启申请退款说明界面
    private void goToRefundStatement() {
        // Config.return_deposite_way is sent as the notice page's file name, and the label text is
        // reused as the page title.
        skipToWeb(Config.return_deposite_way, getString(R.string.tag_refund_statement));
    }

    /**
     * The given url is appended to the server's notice page address as its file parameter and opened in
     * the in-app web page activity.
     */
    private void skipToWeb(String url, String extraString) {
        Intent intent = new Intent(this, UserGuideActivity_.class);
        // The url is concatenated as is, without URL encoding, so it must already be a valid query
        // value.
        intent.putExtra("url", Config.getServerUrl(this) + "index.php?s=/home/Notice/index.html&file=" + url);
        intent.putExtra("title", extraString);
        startActivity(intent);
    }

    /**
     * The adapter is built on the first non-empty result. Later ones, such as from a
     * pull-to-refresh, replace the shown rows, and an empty or null list leaves the view as it was.
     */
    void dealList(List<Object> objects){
        if (objects != null && objects.size() >= 1){
            if (adapter == null){
                // The layout manager is installed together with the first adapter, so the list has
                // neither until data first arrives.
                mListRefund.setLayoutManager(new LinearLayoutManager(this));
                adapter = new RefundDetailAdapter(R.layout.refund_item, objects);
                mListRefund.setAdapter(adapter);
            } else {
                adapter.setNewData(objects);
            }
        }
    }

    @Override
    public void onRefresh() {
        getMsg();
        // The spinner is stopped as soon as the request is started, not when it ends; progress
        // during the request comes from getHttpUIDelegate with the getting_refund_detail text.
        swipeRefresh.setRefreshing(false);
    }

    private void getMsg(){
        if (token == null || userId == null){
            return;
        }
        if (apiHelper == null){
            // apiHelper is inherited and created lazily here, from DeviceConfig.context rather
            // than this activity.
            apiHelper = new ApiHelper(DeviceConfig.context);
        }
        // The arguments are the cached user id and the fixed value 1; the response is handled on
        // the callback below.
        apiHelper.getDepositDetail(userId, 1, getHttpUIDelegate(), getString(R.string.getting_refund_detail), new ApiCallback<RefundDetailModel>() {
            @Override
            protected void onApiCallback(HttpResponse response, RefundDetailModel data) {
                // The superclass callback runs first, before any of this method's handling.
                super.onApiCallback(response, data);
                if (response.isSuccessful() && data != null) {
                    // Only the code string "10000" is handled as success. Any other code shows
                    // codeMsg as a toast, and a failed response or null body is silently ignored.
                    if ("10000".equals(data.code)) {
                        // An empty or null detail list is dropped here, so the rows already shown
                        // stay as they were.
                        if (data.getData().getR1_DetailList() != null && data.getData().getR1_DetailList().size() > 0) {
                            // The beans are copied into a List<Object> because the adapter is
                            // typed on Object and can mix several bean classes.
                            List<Object> list = new ArrayList<Object>(data.getData().getR1_DetailList().size());
                            for (RefundDetailModel.Data.R1DetailListBean r1DetailListBean : data.getData().getR1_DetailList()){
                                list.add(r1DetailListBean);
                            }
                            dealList(list);
                        }
                    } else {
                        RefundDetailActivity.this.toast(data.codeMsg);
                    }
                }

            }
        });
    }

    /**
     * Renders three row kinds, chosen by instanceof; the activity itself only supplies refund
     * beans. A null item throws, and an item of any other class leaves the reused row's old text
     * in place.
     */
    public static class RefundDetailAdapter extends BaseQuickAdapter<Object, BaseViewHolder> {

        public RefundDetailAdapter(int layoutResId, List<Object> data) {
            super(layoutResId, data);
        }

        @Override
        protected void convert(BaseViewHolder helper, Object item) {
            if (item == null){
                throw new NullPointerException("model is null ");
            }

            if (item instanceof  RefundDetailModel.Data.R1DetailListBean){
                RefundDetailModel.Data.R1DetailListBean model = (RefundDetailModel.Data.R1DetailListBean) item;
                // A new formatter is built for each row. payTime holds seconds, so "1500000000"
                // becomes 1500000000000 ms before formatting; a non-numeric value throws
                // NumberFormatException from parseLong.
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
                helper.setText(R.id.tv_action, getStatement(model.getType(), model.getPayment()));
                helper.setText(R.id.action_time, simpleDateFormat.format(Long.parseLong(model.getPayTime()) * 1000L));
                helper.setText(R.id.tv_refund_value, "¥" +model.getAmount());
                int extra = getDepositStatus(model.getType());
                // A zero from getDepositStatus means no label, so the view is cleared rather than
                // left with a reused row's text.
                helper.setText(R.id.action_extra, extra == 0 ? "" : helper.getConvertView().getContext().getString(extra));
            }else if (item instanceof ExpenseModel.Data.R1DetailListBean){ //消费
                ExpenseModel.Data.R1DetailListBean model = (ExpenseModel.Data.R1DetailListBean) item;
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
                // The log id is stored as the row view's tag so the row can be identified later.
                helper.getConvertView().setTag(model.getLogid());
                helper.setText(R.id.riding_date, simpleDateFormat.format(Long.parseLong(model.getAddtime()) * 1000L));
                helper.setText(R.id.bike_num, "自行车编号 : " + model.getBasenum());
                // longtime must parse as an int; TimeUtils.parseTime turns it into the duration
                // text.
                helper.setText(R.id.riding_time, "骑行时长: " + TimeUtils.parseTime(Integer.parseInt(model.getLongtime())));
                helper.setText(R.id.riding_cost, "骑行花费: " + model.getNum() + "元");
            } else if (item instanceof PayModel.Data.R1DetailListBean) { //充值支付
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
                PayModel.Data.R1DetailListBean model = (PayModel.Data.R1DetailListBean) item;
                // Only pay rows get the underline background, which is set again each time a
                // recycled row is bound.
                helper.getView(R.id.refund_item).setBackgroundResource(R.drawable.shape_under_line);
                helper.setText(R.id.tv_action, getPayPathway(model.getPayment(), model.getType()));
                helper.setText(R.id.action_time, simpleDateFormat.format(Long.parseLong(model.getPayTime()) * 1000L));
                helper.setText(R.id.tv_refund_value, "¥" + model.getAmount());
            }
        }

        /**
         * Type "1" picks its label from the payment code, and types "5", "9" and "6" have fixed
         * labels. Any other type or payment gives a fallback text showing both raw codes. A null
         * type throws in the string switch.
         */
        private String getPayPathway(String payment, String type) {
            String text = null;
            switch (type) {
                case "1":
                    switch (payment) { // 支付方式：0-微信；1-支付宝；2-系统；3-微信APP
                        case "1":
                            text = "支付宝充值";
                            break;
                        case "2":
                            text = "系统充值";
                            break;
                        case "3":
                            text = "微信APP充值";
                            break;
                        case "0":
                            text = "微信充值";
                            break;
                        default:
                            text = "其它充值 type: " + type + " payment: " + payment;
                            break;
                    }
                    break;
                case "5":
                    text = "平台充值";
                    break;
                case "9":
                    text = "充值赠送";
                    break;
                case "6":
                    text = "红包";
                    break;
                default:
                    text = "其它充值 type :" + type + " payment : " + payment;
                    break;
            }

            return text;
        }

        /**
         * Static because it only maps a type code to a string resource id and uses no adapter
         * state.
         */
        private static int getDepositStatus(String type) {
            int resId;
            switch (type) {
                case "3":
                    resId = R.string.deposit_status1;
                    break;
                case "4":
                    resId = R.string.deposit_status2;
                    break;
                default:
                    // Any type other than "3" or "4" has no label: 0, which convert shows as no text.
                    resId = 0;
                    break;
            }
            return resId;
        }

        /**
         * The prefix comes from type and the suffix from payment. For example, type "3" with
         * payment "1" gives "充值自支付宝", while type "4" with payment "0" gives "退款至微信". A null
         * payment throws in the switch.
         */
        private String getStatement(String type, String payment) {
            String result = null;

            if ("3".equals(type)) {
                result = "充值自";
            }else {
                result = "退款至";
            }

            switch (payment) {
                case "0":
                    result += "微信";
                    break;
                case "1":
                    result += "支付宝";
                    break;
                case "2":
                    result += "系统";
                    break;
                case "3":
                    result += "微信APP";
                    break;
                default:
                    result += "其它";
                    break;
            }
            return result;
        }
    }


}
