/*
 * Tops up the balance. The amount comes from a preset extra or a radio choice; the recharge button
 * creates a server order for the chosen channel and hands the returned order info to Alipay or
 * WeChat Pay. For Alipay the blocking SDK call runs on a worker thread, and its result comes back
 * through mHandler, which asks the server to confirm orderNo. For WeChat the order number is
 * cached under "wx_order_no" for the activity that receives the result. amount is written by
 * setAmount and read on click, and orderNo is written on order creation and read by checkOrder.
 */
package com.obroro.mingyao.controller.wallet;

import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alipay.sdk.app.PayTask;
import com.obroro.mingyao.R;
import com.obroro.mingyao.common.BaseBackActivity;
import com.obroro.mingyao.http.ApiCallback;
import com.obroro.mingyao.http.core.HttpResponse;
import com.obroro.mingyao.model.AlipayResultModel;
import com.obroro.mingyao.model.CreateOrderModel;
import com.obroro.mingyao.model.OrderInfoModel;
import com.obroro.mingyao.model.WXPayModel;
import com.obroro.mingyao.pref.ACache;
import com.obroro.mingyao.util.StatusUtil;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

import java.io.Serializable;
import java.util.Map;

/**
 * 余额充值：选金额和支付方式，下单支付，支付后向服务器确认订单
 */
@EActivity(R.layout.activity_recharge)
public class RechargeActivity extends BaseBackActivity {
    /** 预设充值金额（Float） */
    public static final String AMOUNT = "amount";
    /** 充值订单的类型（押金为 3） */
    private static final int ORDER_TYPE_RECHARGE = 1;

    @ViewById(R.id.rg_amount)
    RadioGroup mRgAmount;
    @ViewById(R.id.rb_alipay)
    RadioButton mRbAliPay;
    @ViewById(R.id.tv_amount)
    TextView mTvAmount;

    private ACache mACache;
    /**
     * Registered with the app id in initUI; sendReq in wxPay depends on that registration.
     */
    private IWXAPI api;
    /**
     * Kept as text, the form createOrder takes; changed only through setAmount so the label and
     * the value match.
     */
    private String amount;
    /**
     * Written from the createOrder response before either payment starts, so checkOrder always
     * queries the order just made.
     */
    private String orderNo;

    /**
     * Fields are initialized while the activity is constructed on the main thread, so this Handler
     * uses the main looper and checkOrder runs on the UI thread.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // What 1 is the only message sent, from aliPay's worker thread.
            if (msg.what == 1) {
                // 无论支付宝返回什么，都以服务器上的订单状态为准
                AlipayResultModel result = new AlipayResultModel((Map<String, String>) msg.obj);
                Log.i("mTag", "resultStatus:" + result.getResultStatus());
                checkOrder();
            }
        }
    };

    @AfterViews
    void initUI() {
        StatusUtil.setStatus(this, "#FFFFFF", true);
        mACache = ACache.get(this);
        api = WXAPIFactory.createWXAPI(this, null);
        api.registerApp(getString(R.string.weixin_app_id));
        mRgAmount.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                RadioButton rb = (RadioButton) group.findViewById(checkedId);
                if (rb != null) {
                    // Each amount button's tag holds its amount as text; a button without a tag
                    // makes toString throw.
                    setAmount(rb.getTag().toString());
                }
            }
        });
        Serializable preset = getIntent().getSerializableExtra(AMOUNT);
        // Any Number above zero is accepted, e.g. 5.5f becomes "5.50"; zero, negative, missing or
        // non-numeric values fall back to checking rb_amount_20, which fires the listener above
        // and takes the amount from its tag.
        if (preset instanceof Number && ((Number) preset).floatValue() > 0) {
            setAmount(String.format("%.2f", ((Number) preset).floatValue()));
        } else {
            mRgAmount.check(R.id.rb_amount_20);
        }
    }

    private void setAmount(String value) {
        amount = value;
        mTvAmount.setText("充值金额：" + value + "元");
    }

    @Click(R.id.btn_recharge)
    @Override
    public void onClick(View v) {
        super.onClick(v);
        if (v.getId() != R.id.btn_recharge) return;
        // Read at click time and kept final so the callback uses the channel chosen when the order
        // was created.
        final boolean isAliPay = mRbAliPay.isChecked();
        // 支付方式：1 支付宝，3 微信
        apiHelper.createOrder(mACache.getAsString("user_id"), amount, ORDER_TYPE_RECHARGE, isAliPay ? "1" : "3", "",
                getHttpUIDelegate(), "提交订单中", new ApiCallback<CreateOrderModel>() {
                    @Override
                    protected void onApiCallback(HttpResponse response, CreateOrderModel data) {
                        super.onApiCallback(response, data);
                        // A transport failure or empty body returns without a toast.
                        if (!response.isSuccessful() || data == null) return;
                        if (!"10000".equals(data.code) || data.getData() == null) {
                            toast(data.codeMsg);
                            return;
                        }
                        orderNo = data.getData().getR2_OrderNo();
                        if (isAliPay) {
                            aliPay(data.getData().getR1_OrderInfo());
                        } else {
                            // 微信的结果回到 WXPayEntryActivity，它按这个订单号查询
                            mACache.put("wx_order_no", orderNo);
                            wxPay(data.getData().getR1_OrderInfo());
                        }
                    }
                });
    }

    private void wxPay(String orderInfo) {
        // The order info is JSON; each escaped quote "\'" becomes "'" before fastjson parses it
        // into WXPayModel.
        WXPayModel wxPayModel = JSON.parseObject(orderInfo.replaceAll("\\\\'", "'"), WXPayModel.class);
        PayReq req = new PayReq();
        req.appId = wxPayModel.getAppid();
        req.partnerId = wxPayModel.getPartnerid();
        req.prepayId = wxPayModel.getPrepayid();
        req.packageValue = "Sign=WXPay";
        req.nonceStr = wxPayModel.getNoncestr();
        req.timeStamp = wxPayModel.getTimestamp();
        req.sign = wxPayModel.getSign();
        // false means the request never reached WeChat; only a toast follows and no order check is
        // made.
        if (!api.sendReq(req)) {
            toast("支付未完成");
        }
    }

    private void aliPay(final String orderInfo) {
        // payV2 会阻塞，放在子线程里调用
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The result map travels to the main thread as the obj of message 1.
                Map<String, String> result = new PayTask(RechargeActivity.this).payV2(orderInfo, true);
                mHandler.sendMessage(mHandler.obtainMessage(1, result));
            }
        }).start();
    }

    private void checkOrder() {
        apiHelper.checkOrder(mACache.getAsString("user_id"), orderNo, getHttpUIDelegate(), "查询中", new ApiCallback<OrderInfoModel>() {
            @Override
            protected void onApiCallback(HttpResponse response, OrderInfoModel data) {
                super.onApiCallback(response, data);
                // Only code "10000" counts as paid; any other answer keeps this screen open so the
                // user can pay again, and RESULT_OK tells the caller the balance changed.
                if (response.isSuccessful() && data != null && "10000".equals(data.code)) {
                    toast("充值成功");
                    setResult(RESULT_OK);
                    finish();
                } else {
                    toast("支付未完成，余额未变");
                }
            }
        });
    }
}
