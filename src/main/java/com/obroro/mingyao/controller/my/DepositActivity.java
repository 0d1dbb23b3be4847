/*
 * Lets a user pay the deposit amount cached under "foregift" with WeChat Pay or Alipay, and
 * confirms Alipay payments with the server. initUI reads the user id and amount from ACache and
 * registers the WeChat API. The pay button calls payCashPledge, which creates an order on the
 * server and keeps its number in orderNo. For WeChat, the order info is parsed into a PayReq and
 * sent through the registered API, and the screen closes at once. For Alipay, a background thread
 * runs PayTask and posts the result map to mHandler, where a "9000" status leads to getOrderInfo
 * and, on success, to the result screen.
 */
package com.obroro.mingyao.controller.my;

import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RadioButton;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alipay.sdk.app.PayTask;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.obroro.mingyao.R;
import com.obroro.mingyao.common.BaseBackActivity;
import com.obroro.mingyao.controller.wallet.PayResultActivity_;
import com.obroro.mingyao.http.ApiCallback;
import com.obroro.mingyao.http.HttpUIDelegate;
import com.obroro.mingyao.http.core.HttpResponse;
import com.obroro.mingyao.model.AlipayResultModel;
import com.obroro.mingyao.model.CreateOrderModel;
import com.obroro.mingyao.model.OrderInfoModel;
import com.obroro.mingyao.model.WXPayModel;
import com.obroro.mingyao.pref.ACache;
import com.obroro.mingyao.util.EventUtil;
import com.obroro.mingyao.util.StatusUtil;

import java.util.Map;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

/**
 * 交押金
 */
@EActivity(R.layout.activity_deposit)
public class DepositActivity extends BaseBackActivity {

    private static final String TAG = "DepositActivity";
    @ViewById(R.id.tv_price)
    TextView mTvPrice;

    TextView mTvTitle;
    private ACache mACache;
    private String userId;
    private String foregift;
    private String orderNo;

    /**
     * Both buttons are looked up in initUI rather than injected; their selected state only shows
     * the choice, while isChecked decides which provider is used.
     */
    RadioButton rbAliPay;
    RadioButton rbWeiXinPay;
    /**
     * True means Alipay is chosen and false means WeChat Pay; it starts false to match the WeChat
     * default set in initUI, and the touch listeners and getPayment all read it.
     */
    public boolean isChecked = false;

    public static final int PAY_DEPOSITE = 0;
    /**
     * Created on the main thread, so the result posted from the Alipay worker thread in aliPay is
     * handled here, where toast and starting activities can run; only what == 1 is acted on and
     * other codes fall through.
     */
    private Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1:
                    // 支付宝支付
                    AlipayResultModel result = new AlipayResultModel((Map<String, String>) msg.obj);
                    /**
                     * 对于支付结果，请商户依赖服务端的异步通知结果。同步通知结果，仅作为支付结束的通知。
                     */
                    String resultInfo = result.getResult();// 同步返回需要验证的信息
                    String resultStatus = result.getResultStatus();
                    // 判断resultStatus 为9000则代表支付成功
                    Log.i("mTag", "resultStatus:" + resultStatus);
                    // Only "9000" leads to a server-side check of the order; any other status
                    // shows the failure toast and leaves this screen open.
                    if (resultStatus.equals("9000")) {
                        getOrderInfo();
                    } else {
                        // 判断resultStatus 为非9000则代表可能支付失败
                        // 支付宝返回此次支付结果及加签，建议对支付宝签名信息拿签约时支付宝提供的公钥做验签
                        toast(R.string.pay_failed);
                    }
                    break;
            }
        }
    };
    private String logPath = "  DepositeAcitvity";



    /**
     * Reached only from mHandler after a "9000" Alipay status, so orderNo was already set by
     * payCashPledge before this runs.
     */
    private void getOrderInfo() {


        // Uses orderNo saved when the order was created; on code "10000" the result screen opens,
        // RESULT_OK is set, PAY_DEPOSIT_SUCCESS is posted and this screen closes, and any other
        // code does nothing visible. The reply is taken in the three-argument form, which still
        // gets it should this screen be gone.
        apiHelper.checkOrder(userId
                , orderNo,  getHttpUIDelegate(), "查询中", new ApiCallback<OrderInfoModel>() {
            @Override
            protected void onApiCallback(HttpResponse response, OrderInfoModel orderInfoModel, boolean destroy) {
                super.onApiCallback(response, orderInfoModel, destroy);

                if (response.isSuccessful()) {

                    // setResult has to come before finish for the calling activity to receive
                    // RESULT_OK; the result screen gets the order data under the "orderInfo"
                    // extra.
                    if (orderInfoModel.code.equals("10000")) {
                        Intent intent = new Intent(DepositActivity.this, PayResultActivity_.class);
                        intent.putExtra("orderInfo", orderInfoModel.getData());
                        startActivity(intent);
                        setResult(RESULT_OK);
                        EventUtil.post(PAY_DEPOSIT_SUCCESS);
                        finish();

                    }
                }
            }
        });
    }

    /**
     * Runs after view injection, so mTvPrice is usable here. The row touch listeners act on
     * ACTION_DOWN and return false, so the touch is not consumed and the same rows still reach
     * onClick.
     */
    @AfterViews
    void initUI() {
        //支付宝
        rbAliPay = (RadioButton) findViewById(R.id.iv_check_alipay);


        // 微信
        rbWeiXinPay = (RadioButton) findViewById(R.id.iv_check_weixin);

        //默认微信支付方式
        rbWeiXinPay.setSelected(true);

        findViewById(R.id.layout_alipay).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                // The state flips only when the touched row differs from the current choice, so
                // repeated touches on the chosen row change nothing.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    //判断是否已经选中支付宝 true 是选中了 false 没有选中
                    if (isChecked == false) {
                        rbAliPay.setSelected(true);
                        rbWeiXinPay.setSelected(false);
                        isChecked = true;
                    }
                }

                return false;
            }
        });
        findViewById(R.id.layout_weixin).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    //判断是否已经选中支付宝 true 是选中了 false 没有选中
                    if (isChecked == true) {
                        rbAliPay.setSelected(false);
                        rbWeiXinPay.setSelected(true);
                        isChecked = false;
                    }
                }


                return false;
            }
        });
        // An absent "user_id" or "foregift" leaves the field null, and payCashPledge then returns
        // without creating an order.
        mACache = ACache.get(this);
        userId = mACache.getAsString("user_id");
        foregift = mACache.getAsString("foregift");

        StatusUtil.setStatus(this, getResources().getColor(R.color.app_style), false);

        // 初始化微信api
        api = WXAPIFactory.createWXAPI(this, null);
        // The API has to be registered here before wxPay can send a request through it.
        api.registerApp(getString(R.string.weixin_app_id));
        // 设置显示的价格
        mTvPrice.setText(R.string.currency_unit);
        // The shown price is the currency unit text followed directly by the cached amount as
        // stored, e.g. a cached "99" appears right after the unit with no space.
        mTvPrice.append(foregift);
    }

    /**
     * 押金支付成功的事件
     */
    public static final String PAY_DEPOSIT_SUCCESS = "PAY_DEPOSIT_SUCCESS";

    /**
     * The two pay-method rows and the pay button are listed here; only R.id.btn_pay starts a
     * payment.
     */
    @Click({R.id.layout_weixin, R.id.layout_alipay, R.id.btn_pay})
    @Override
    public void onClick(View view) {
        super.onClick(view);
        switch (view.getId()) {
            case R.id.btn_pay:
                payCashPledge(getPayment());
                break;
        }
    }

    /**
     * 获取支付方式
     *
     * @return 1   支付宝    3   微信
     */
    private String getPayment() {
        // payCashPledge compares against exactly these two strings to pick the provider, so any
        // new method needs a matching branch there.
        return isChecked ? "1" : "3";
    }

    /**
     * Kept in a field so onDestroy can hide the loading dialog if the screen closes while an order
     * is being created; onDestroy nulls it so the order callback then skips hideDialog.
     */
    HttpUIDelegate httpUIDelegate = null;

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (httpUIDelegate != null) {
            httpUIDelegate.hideDialog(null, "");
            httpUIDelegate = null;
        }
    }

    /**
     * 提交缴费信息
     */
    private void payCashPledge(String payment) {


        //创建httpUIdealtget，为加载对话框提供对象
        httpUIDelegate = getHttpUIDelegate();
        // A missing user id, amount or delegate stops the payment silently, with no message to the
        // user.
        if (userId == null || foregift == null || httpUIDelegate == null) {
            return;
        }
        apiHelper.createOrder(userId, foregift, 3, payment, "", httpUIDelegate, "提交订单中", new ApiCallback<CreateOrderModel>() {
            @Override
            protected void onApiCallback(HttpResponse response, CreateOrderModel createOrderModel) {
                super.onApiCallback(response, createOrderModel);

                // The field is null here if onDestroy already ran, so the dialog is hidden only
                // once.
                if (httpUIDelegate != null) {
                    httpUIDelegate.hideDialog(response, "");
                }

                // A failed request or null model does nothing; a non-"10000" code shows the
                // server's codeMsg; a "10000" code with null data also does nothing.
                if (response.isSuccessful() && createOrderModel != null) {
                    if (createOrderModel.code.equals("10000")) {
                        //检查数据是否不为空
                        if (createOrderModel.getData() != null) {

                            //获取订单号
                            orderNo = createOrderModel.getData().getR2_OrderNo();
                            //如果为微信支付
                            // The order goes to the provider it was made for, even if the
                            // choice changed while it was being created.
                            if (payment.equals("3")) {
                                // This screen finishes right after sending the WeChat request, so
                                // orderNo would be lost; the number is cached under "wx_order_no"
                                // instead.
                                mACache.put("wx_order_no", createOrderModel.getData().getR2_OrderNo());  //需要记录微信支付成功的的订单号
                                wxPay(createOrderModel.getData().getR1_OrderInfo());
                                finish();
                            } else if (payment.equals("1")) {
                                // The screen stays while Alipay uses it; its handler checks the
                                // order and closes it on success.
                                aliPay(createOrderModel.getData().getR1_OrderInfo());
                            }

                        }

                    } else {
                        toast(createOrderModel.codeMsg);
                    }
                }
            }
        });
    }

    private IWXAPI api;

    /**
     * 支付
     */
    private void wxPay(String orderinfo) {

        // Turns each backslash-quote pair in the server's order info into a plain single quote
        // before fastjson parses it, e.g. {\'appid\':...} becomes {'appid':...}.
        String jsonData = orderinfo.replace("\\'", "'");

        WXPayModel wxPayModel = JSON.parseObject(jsonData, WXPayModel.class);
        PayReq req = new PayReq();
        req.appId = wxPayModel.getAppid();

        req.partnerId = wxPayModel.getPartnerid();
        req.prepayId = wxPayModel.getPrepayid();
        // A fixed value rather than one from the server, as the WeChat SDK expects for app
        // payments.
        req.packageValue = "Sign=WXPay";
        req.nonceStr = wxPayModel.getNoncestr();
        req.timeStamp = wxPayModel.getTimestamp();
        req.sign = wxPayModel.getSign();
        api.sendReq(req);
    }

    /**
     * 支付
     */
    private void aliPay(final String orderInfo) {
        // payV2 blocks until the Alipay flow ends, so it runs on a new thread; the result map is
        // handed to mHandler with what = 1 and read on the main thread.
        final Runnable payRunnable = new Runnable() {
            @Override
            public void run() {
                // 构造PayTask 对象
                PayTask alipay = new PayTask(DepositActivity.this);
                // 调用支付接口，获取支付结果
                Map<String, String> result = alipay.payV2(orderInfo, true);
                Log.i("Tag", result.toString());
                Message msg = new Message();
                msg.what = 1;
                msg.obj = result;
                mHandler.sendMessage(msg);
            }
        };
        // 必须异步调用
        Thread payThread = new Thread(payRunnable);
        payThread.start();
    }
}
