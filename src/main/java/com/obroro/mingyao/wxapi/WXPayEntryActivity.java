/*
 * Shows the outcome of a WeChat Pay payment on one screen. The WeChat SDK delivers its response
 * through the launching intent in onCreate, or through onNewIntent when the activity is reused,
 * and onResp reacts to it. On success, onResp reads the user id and pending order number from
 * ACache, asks the server to check that order, and fills in the amount, payment type and pay time.
 * The payType and userId set along that path decide where the confirm button and the back key
 * lead. Type "1" goes to the wallet, type "3" queries the user status and routes on its answer,
 * and a null type simply finishes the screen.
 */
package com.obroro.mingyao.wxapi;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.obroro.mingyao.R;
import com.obroro.mingyao.common.BaseBackActivity;
import com.obroro.mingyao.controller.my.IdentityVerifyActivity_;
import com.obroro.mingyao.controller.my.VerifyFinishActivity_;
import com.obroro.mingyao.controller.wallet.MyWalletActivity_;
import com.obroro.mingyao.http.ApiCallback;
import com.obroro.mingyao.http.core.HttpResponse;
import com.obroro.mingyao.model.OrderInfoModel;
import com.obroro.mingyao.model.UserStatusModel;
import com.obroro.mingyao.pref.ACache;
import com.obroro.mingyao.util.EventUtil;
import com.obroro.mingyao.util.StatusUtil;

import java.text.SimpleDateFormat;
import java.util.Date;

public class WXPayEntryActivity extends BaseBackActivity implements IWXAPIEventHandler {
    private static final String TAG = "WXPayEntryActivity";
    private TextView mTVPayResult;
    private Button mBtnConfirm;
    private IWXAPI api;
    private ImageView mIvBack;
    /**
     * Order number taken from the cache key "wx_order_no" once the payment succeeds.
     */
    private String orderNo;
    private TextView mTvAmount, mTvPayTime, mTvPayment;
    /**
     * Assigned only in the success branch of onResp. payType is set only after that branch runs,
     * so getUserStatus always sees a non-null cache.
     */
    private ACache mACache;
    private ImageView mIvPay;
    /**
     * Stays null unless the order check succeeds. Null makes both the confirm button and the back
     * key just finish.
     */
    private String payType;
    private String userId;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_payresult);
        // Tints the status bar with the app colour before the rest of the screen is set up.
        StatusUtil.setStatus(this,getResources().getColor(R.color.app_style),false);
        // Views must exist before handleIntent, because handleIntent can call onResp straight
        // away, and onResp writes to these views.
        initView();
        api = WXAPIFactory.createWXAPI(this, getString(R.string.weixin_app_id));
        api.handleIntent(getIntent(), this);

    }

    private void initView() {
        mTvAmount = (TextView) findViewById(R.id.tv_amount);
        mTvPayTime = (TextView) findViewById(R.id.tv_paytime);
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // Shows the current time as a placeholder until the order check supplies the server's pay
        // time.
        mTvPayTime.setText(sdf.format(System.currentTimeMillis()));
        mTvPayment = (TextView) findViewById(R.id.tv_payment);
        mTvPayment.setText(getString(R.string.pay_type_wei_xin));
        mIvPay = (ImageView) findViewById(R.id.iv_pay);
        mTVPayResult = (TextView) findViewById(R.id.tv_payresult);
        mBtnConfirm = (Button) findViewById(R.id.btn_confirm);
        // The activity itself receives the click, through onClick below.
        mBtnConfirm.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_confirm:
                // A null payType means the payment failed, no order number was cached, or the
                // order check never replied. In every such case the button only closes the screen.
                if (payType != null) {
                    // The two checks are independent. A type other than "1" or "3" does nothing
                    // here and leaves the screen open.
                    if (payType.equals("1")) {
                        Intent mIntent = new Intent(this, MyWalletActivity_.class);
                        // CLEAR_TOP removes any activities above an existing wallet screen in the
                        // task instead of stacking a new copy on top of them.
                        mIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(mIntent);
                        finish();
                    }
                    if (payType.equals("3")) {
                        getUserStatus(userId);
                    }
                } else {
                    finish();
                }
                break;

            default:
                break;
        }
    }

    private void getUserStatus(String userId) {
        // The query shows the "in query" text through the HTTP UI delegate. Its callback acts only
        // on a successful HTTP response whose code is "10000".
        apiHelper.getUserStatus(
                userId,
                getHttpUIDelegate(),
                getString(R.string.in_query),
                new ApiCallback<UserStatusModel>() {
                    @Override
                    protected void onApiCallback(
                            HttpResponse response,
                            UserStatusModel data) {
                        super.onApiCallback(response, data);
                        if (response.isSuccessful()) {
                            if (data.code.equals("10000")) {
                                Log.d(TAG, "status:" + data.getData().getR1_Status());
                                // Status "3" sends the user on according to the cached step under
                                // key "0": "2" leads to the verify-finished screen and "1", or no
                                // step ever stored, leads to the wallet. Either way the key is then
                                // set to "3".
                                if (data.getData().getR1_Status().equals("3")) {
                                    // "2".equals(...) stays false when nothing is cached under
                                    // "0", so a missing step can't throw here.
                                    if ("2".equals(mACache.getAsString("0"))) {
                                        mACache.put("0", "3");
                                        startActivity(new Intent(WXPayEntryActivity.this, VerifyFinishActivity_.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                                        finish();
                                    }
                                    // This runs after the block above. When the step was "2", that
                                    // block has already stored "3", so this test fails and only
                                    // one screen starts. A step that is already "3" matches
                                    // neither test, and nothing is started.
                                    if(mACache.getAsString("0") == null || mACache.getAsString("0").equals("1")){
                                        mACache.put("0", "3");
                                        // Clears the refund type that the status "1" branch below
                                        // stores.
                                        mACache.remove("refund_type");
                                        startActivity(new Intent(WXPayEntryActivity.this, MyWalletActivity_.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                                        finish();
                                    }
                                }
                                // Status "2" records step "2" before opening identity
                                // verification. When a later query reports status "3", that stored
                                // step sends the user to the verify-finished screen.
                                if (data.getData().getR1_Status().equals("2")) {
                                    mACache.put("0", "2");
                                    startActivity(new Intent(WXPayEntryActivity.this, IdentityVerifyActivity_.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                                    finish();
                                } else if ("1".equals(data.getData().getR1_Status())) {
                                    mACache.put("0", "1");
                                    mACache.put("refund_type",data.getData().getR2_RefundType());
                                    mIvPay.setImageResource(R.drawable.pay_fail);
                                    mTVPayResult.setText(getString(R.string.pay_failed)+data.codeMsg+data.getData().getR2_RefundType());
                                }
                            }
                        }
                    }
                });

    }

    @Override
    protected void onNewIntent(Intent intent) {
        // setIntent makes getIntent return the newest intent, and handleIntent feeds the new
        // response to onResp.
        super.onNewIntent(intent);
        setIntent(intent);
        api.handleIntent(intent, this);
    }

    /**
     * Only responses matter on this screen; incoming requests are ignored.
     */
    @Override
    public void onReq(BaseReq req) {
    }

    @Override
    public void onResp(BaseResp resp) {
        Log.i("Debug", "onPayFinish, errCode = " + resp.errCode);
        // Responses of any other command type leave the screen untouched.
        if (resp.getType() == ConstantsAPI.COMMAND_PAY_BY_WX) {
            Log.i("Debug", "getType= " + resp.getType());
            Log.d(TAG, "resp.errCode:" + String.valueOf(resp.errCode));
            Log.d(TAG, "errcode" + String.valueOf(resp.errCode));
            // Zero is the WeChat SDK's success code. Any other value, such as a user cancel, takes
            // the failure branch below.
            if (resp.errCode == 0) {
                mACache = ACache.get(this);
                userId = mACache.getAsString(
                        "user_id"
                );
                orderNo = mACache.getAsString("wx_order_no");
                Log.i("mTag", String.valueOf(orderNo));
                // With no pending order, the screen keeps its placeholder values and payType stays
                // null.
                if (TextUtils.isEmpty(orderNo)) {
                    return;
                }

                // The order number is removed before the request. A repeated delivery of the same
                // response then finds it empty and returns early, so the order is not checked
                // twice.
                mACache.remove("wx_order_no");
                apiHelper.checkOrder(
                        userId,
                        orderNo,
                        getHttpUIDelegate(),
                        getString(R.string.loading),
                        new ApiCallback<OrderInfoModel>() {
                            @Override
                            protected void onApiCallback(
                                    HttpResponse response,
                                    OrderInfoModel data
                            ) {
                                super.onApiCallback(response, data);
                                if (response.isSuccessful()) {
                                    if (data != null) {
                                        {
                                            // "10000" is the server's success code, the same one
                                            // getUserStatus tests.
                                            if (data.code.equals("10000")) {
                                                mTVPayResult.setText(getString(R.string.pay_success));
                                                EventUtil.post("PAY_DEPOSIT_SUCCESS");
                                            } else {
                                                mTVPayResult.setText(getString(R.string.pay_failed));
                                            }
                                            // payType is stored whether or not the code signalled
                                            // success, because it decides navigation in onClick
                                            // and dispatchKeyEvent.
                                            payType = data.getData().getP3_PayType();
                                            // Resetting the label before appending keeps suffixes
                                            // from stacking if the callback runs again.
                                            mTvPayment.setText(R.string.pay_type_wei_xin);
                                            if (payType.equals("1")) {
                                                mTvPayment.append(getString(R.string.pay_type_1));
                                            }
                                            if (payType.equals("3")) {
                                                mTvPayment.append(getString(R.string.pay_type_3));
                                            }
                                            // The amount string is shown exactly as sent, with the
                                            // currency unit in front.
                                            mTvAmount.setText(R.string.currency_unit);
                                            mTvAmount.append(data.getData().getP2_Amount());
                                            String time = data.getData().getP4_PayTime();
                                            // The pay time must be a decimal count of seconds. It
                                            // is scaled to milliseconds for Date, so 1500 s
                                            // becomes 1,500,000 ms.
                                            Long currenttime = Long.valueOf(time);
                                            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                                            // server time is in seconds
                                            String str = sdf.format(new Date(currenttime * 1000));
                                            mTvPayTime.setText(str);
                                        }

                                    }
                                } else {
                                    // On an HTTP failure payType stays null, so confirm and back
                                    // simply finish.
                                    toast(R.string.erro_onrespond);
                                    mTVPayResult.setText(getString(R.string.pay_failed));
                                }
                            }
                        }
                );
            } else {
                // The SDK's error text is shown only when it is present; the failure icon and text
                // are set in every case.
                if (resp.errStr != null && !resp.errStr.isEmpty()) {
                    toast(resp.errStr);
                }
                mIvPay.setImageResource(R.drawable.pay_fail);
                mTVPayResult.setText(R.string.pay_failed);
            }
        }
    }


    /**
     * The back key does the same as the confirm button. It acts on key-down only and consumes that
     * event, so the default back handling doesn't run for it.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            if (payType != null) {
                if (payType.equals("1")) {
                    Intent mIntent = new Intent(this, MyWalletActivity_.class);
                    mIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(mIntent);
                    finish();
                }
                if (payType.equals("3")) {
                    getUserStatus(userId);
                }
            } else {
                finish();
            }
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

}
