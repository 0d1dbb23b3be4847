/*
 * Lets the user pay the deposit by WeChat Pay or Alipay. initUI reads the user id and deposit
 * amount from the cache, shows the amount and registers the WeChat app id. The two payment rows
 * toggle isChecked, which getPayment turns into a payment code. Paying creates an order on the
 * server and passes its order info to the chosen SDK. The Alipay result comes back on a worker
 * thread and goes through mHandler to the main thread, where a success status leads to an order
 * query and the PayResultActivity_ screen.
 */
package com.obroro.mingyao.controller.wallet;

import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.RadioButton;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alipay.sdk.app.PayTask;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.obroro.mingyao.R;
import com.obroro.mingyao.common.BaseActivity;
import com.obroro.mingyao.http.ApiCallback;
import com.obroro.mingyao.http.core.HttpResponse;
import com.obroro.mingyao.model.AlipayResultModel;
import com.obroro.mingyao.model.CreateOrderModel;
import com.obroro.mingyao.model.OrderInfoModel;
import com.obroro.mingyao.model.WXPayModel;
import com.obroro.mingyao.pref.ACache;
import com.obroro.mingyao.util.StatusUtil;

import java.util.Map;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

/**
 * 缴纳押金界面
 */
@EActivity(R.layout.activity_cash_pledge)
public class CashPledgeActivity extends BaseActivity {
    @ViewById(R.id.tv_price)
    TextView mTvPrice;

    @ViewById(R.id.iv_check_alipay)
    RadioButton mIvAlipay;
    @ViewById(R.id.iv_check_weixin)
    RadioButton mIvWeixin;

    /**
     * true means Alipay is selected and false means WeChat. It starts false to match the WeChat
     * selection made in initUI.
     */
    public  boolean isChecked = false;
    private IWXAPI api;
    private String orderNo;
    private ACache mACache;
    private String userId;
    /**
     * Amount string read from the cache. It is both displayed and sent as the order amount.
     */
    private String foregift;

    @AfterViews
    void initUI(){
        mACache = ACache.get(this);
        userId = mACache.getAsString("user_id");
        foregift = mACache.getAsString("foregift");

        //设置状态栏颜色
        StatusUtil.setStatus(this, "#FFFFFF", true);

        api = WXAPIFactory.createWXAPI(this, null);
        // Registers with the app id from resources, so later sendReq calls on this api instance go
        // to that app.
        api.registerApp(getString(R.string.weixin_app_id));

        //显示押金的钱数
        mTvPrice.setText(foregift);

        //默认选中weixin支付方式
        mIvWeixin.setSelected(true);
    }

    @Click({R.id.iv_back, R.id.layout_weixin, R.id.layout_alipay, R.id.btn_pay})
    void onClick(View view) {
        switch (view.getId()) {
            case R.id.iv_back:
                finish();
                break;
            case R.id.layout_weixin:
                // Each row only acts when the other method is selected, so tapping the row already
                // chosen changes nothing.
                if(isChecked){
                    mIvAlipay.setSelected(false);
                    mIvWeixin.setSelected(true);
                    isChecked = false;
                }
                break;
            case R.id.layout_alipay:
                if(!isChecked){
                    mIvAlipay.setSelected(true);
                    mIvWeixin.setSelected(false);
                    isChecked = true;
                }
                break;
            case R.id.btn_pay:
                // The payment code is read at tap time and handed to the order callback.
                payCashPledge(getPayment());
                break;
        }
    }

    /**
     * 获得缴费类型
     * @return "1" 支付宝，"3" 微信
     */
    private String getPayment() {
        return isChecked ? "1" : "3";
    }

    private void getOrderInfo() {
        // Uses the orderNo saved by payCashPledge. On code "10000" it passes the order data to
        // PayResultActivity_ and closes this screen; any other result leaves the user here.
        apiHelper.checkOrder(userId, orderNo, getHttpUIDelegate(), "查询中", new ApiCallback<OrderInfoModel>() {
            @Override
            protected void onApiCallback(HttpResponse response, OrderInfoModel data) {
                super.onApiCallback(response, data);
                if (response.isSuccessful()) {
                    if(data.code.equals("10000")){
                        Intent intent = new Intent(CashPledgeActivity.this, PayResultActivity_.class);
                        intent.putExtra("orderInfo",data.getData());
                        startActivity(intent);
                        finish();
                    }
                }

            }
        });

    }


    /**
     * 缴纳押金功能
     * @param payment 缴费类型
     */
    private void payCashPledge(String payment){
        // The cached foregift is sent as the amount. The payment argument later decides which SDK
        // receives the returned order info.
        apiHelper.createOrder(userId, foregift, 3,payment,"", getHttpUIDelegate(), "提交订单中", new ApiCallback<CreateOrderModel>() {
            @Override
            protected void onApiCallback(HttpResponse response, CreateOrderModel data) {
                super.onApiCallback(response, data);
                if (response.isSuccessful()) {
                    // The order goes to the SDK of the payment it was created for, even if the
                    // choice changed while it was being created.
                    if (data.code.equals("10000")) {
                            // orderNo is kept for getOrderInfo; only the WeChat branch also caches
                            // it under wx_order_no.
                            orderNo = data.getData().getR2_OrderNo();
                            if(payment.equals("3")){//微信支付
                                mACache.put("wx_order_no",data.getData().getR2_OrderNo());
                                wxpay(data.getData().getR1_OrderInfo());
                            }
                        if(payment.equals("1")){//支付宝支付
                            alipay(data.getData().getR1_OrderInfo());
                        }
                    }
                }
            }
        });
    }

    /**
     * 调用微信支付接口，完成支付
     *
     * @param orderInfo 订单信息
     */
    private void wxpay(String orderInfo) {
        // Escaped single quotes (a backslash followed by a quote) become plain quotes before the
        // JSON is parsed into WXPayModel.
        WXPayModel wxpay = JSON.parseObject(orderInfo.replace("\\'", "'"), WXPayModel.class);
        PayReq request = new PayReq();
        request.appId = wxpay.getAppid();
        request.partnerId = wxpay.getPartnerid();
        request.prepayId = wxpay.getPrepayid();
        // Fixed package value; every other field is copied from the parsed order info.
        request.packageValue = "Sign=WXPay";
        request.nonceStr = wxpay.getNoncestr();
        request.timeStamp = wxpay.getTimestamp();
        request.sign = wxpay.getSign();
        // sendReq passes the request to the WeChat app through the api registered in initUI.
        api.sendReq(request);
    }

    /**
     * 调用支付宝接口，完成支付
     */
    private void alipay(final String orderInfo) {

        // payV2 blocks until the Alipay flow ends, so it runs on a new thread. The result map goes
        // back through mHandler, because the follow-up toast and order query belong on the main
        // thread.
        Runnable payRunnable = new Runnable() {
            @Override
            public void run() {
                PayTask alipay = new PayTask(CashPledgeActivity.this);
                Map<String, String> result = alipay.payV2(orderInfo, true);
                Log.i("Tag", result.toString());
                Message msg = new Message();
                // what 1 is the only value handleMessage acts on.
                msg.what = 1;
                msg.obj = result;
                mHandler.sendMessage(msg);
            }
        };
        Thread payThread = new Thread(payRunnable);
        payThread.start();
    }

    /**
     * Created as a field while the activity is built on the main thread, so handleMessage runs
     * there.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1:
                    // Wraps the raw result map. Its status string decides between querying the
                    // order and showing the failure toast.
                    AlipayResultModel result = new AlipayResultModel((Map) msg.obj);
                    result.getResult();
                    String resultStatus = result.getResultStatus();

                    Log.i("Debug", "resultStatus:" + resultStatus);
                    //判断resultStatus为9000则代表支付成功
                    if (resultStatus.equals("9000")) {
                        //根据订单号查询订单，显示订单详情
                        getOrderInfo();
                    } else {
                        //提示支付失败
                        toast("支付失败");
                    }
                    break;
                default:
                    break;
            }
        }
    };


}
