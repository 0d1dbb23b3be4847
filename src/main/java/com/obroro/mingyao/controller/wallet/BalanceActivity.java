/*
 * Shows the wallet balance screen. On start it reads the cached access token and, if there is one,
 * asks the server for the user's status. The reply fills in the balance, recharge, gift and
 * spending totals and decides from the account and refund state whether recharging is allowed. The
 * recharge and detail buttons check login first and send logged-out users to the login screen. A
 * permitted recharge opens RechargeActivity_ for a result, and a successful return triggers
 * another status request. Leaving by the back arrow or the system back key hands balance and
 * status back to the caller, plus the refund type when status is "1", and a logout event clears
 * the token so later clicks count as logged out.
 */
package com.obroro.mingyao.controller.wallet;

import android.content.Intent;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.jaeger.library.StatusBarUtil;
import com.obroro.mingyao.Config;
import com.obroro.mingyao.R;
import com.obroro.mingyao.common.BaseBackActivity;
import com.obroro.mingyao.controller.login.LoginActivity_;
import com.obroro.mingyao.controller.main.CamelBikeFragment;
import com.obroro.mingyao.controller.my.UserGuideActivity_;
import com.obroro.mingyao.http.ApiCallback;
import com.obroro.mingyao.http.core.HttpResponse;
import com.obroro.mingyao.model.UserStatusModel;
import com.obroro.mingyao.pref.ACache;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EActivity;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 钱包余额
 */

@EActivity(R.layout.activity_balance)
public class BalanceActivity extends BaseBackActivity{
    /**
     * Opened in initUI. The token and user id are read from it, and the status and refund type
     * from the server are written back to it.
     */
    private ACache cache = null;
    /**
     * Sent with the status request. It is cleared by a logout event, and by clickButton when no
     * login is found.
     */
    private String userId = null;
    /**
     * Copy of the token, read once in initUI. When it is null, checkLogin is false and
     * getUserStatus returns before any request.
     */
    private String token = null;
    private String TAG = "mTag BalanceActivity ";
    private TextView balanceValue = null;
    private TextView payValue = null;
    private TextView giftValue = null;
    private TextView expenseValue = null;
    //充值按钮
    private Button btPay = null;
    //此属性用于标记是否可以点击按钮
    private boolean canPay = false;
    //此属性用于标记 用户账户状态
    private String status = null;
    //此属性用于标记 退款类型
    private String refundType = null;
    //标记不能点击的原因
    private String cant_pay = "您不能充值";
    //标记余额
    private String balance = null;
    //标记自己总充值
    private String allCharge = null;
    //标记系统总赠送
    private String allGive = null;
    //标记自己总消费
    private String allUse = null;

    /**
     * Bound to the thread that creates the activity. goToLogin posts to it and onDestroy clears
     * it.
     */
    private Handler handler = new Handler();

    /**
     * Request code shared by goToPay and onActivityResult, so a return from the recharge screen
     * can be recognised.
     */
    private int INTENT_PAY = 0;

    @AfterViews
    void initUI() {
        StatusBarUtil.setColor(this,getResources().getColor(R.color.center_status_bar),0);
        cache = ACache.get(this);
        // Without a cached token no status request is made, the totals are not filled and the
        // recharge button stays disabled.
        token = cache.getAsString("access_token");
        if(!TextUtils.isEmpty(token)) {
            userId = cache.getAsString("user_id");
            //申请信息
            getUserStatus();
        }
        //逐初化UI
        balanceValue = (TextView) findViewById(R.id.tv_balance_value);
        payValue = (TextView) findViewById(R.id.tv_pay_value);
        giftValue = (TextView) findViewById(R.id.tv_gift_value);
        expenseValue = (TextView) findViewById(R.id.tv_expense_value);
        // The button is disabled until a successful status response reaches enableButton, so it
        // cannot be pressed before canPay and cant_pay have been set from the server.
        btPay = (Button) findViewById(R.id.balance_pay);
        btPay.setOnClickListener(this);
        //默认不可点击
        btPay.setEnabled(false);
        findViewById(R.id.tv_detail).setOnClickListener(BalanceActivity.this);
        findViewById(R.id.pay_protocol).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goToPayProtocol();
            }
        });
    }

    /**
     * 跳转到充值服务协议页面（WebView）
     */
    private void goToPayProtocol(){
        Intent intent = new Intent(this, UserGuideActivity_.class);
        // The page address is the configured server URL plus a fixed path, and the page title
        // comes from a string resource.
        intent.putExtra("url",Config.getServerUrl(this) + "index.php?s=/home/Notice/index.html&file=recharge_agreement");
        intent.putExtra("title",getString(R.string.pay_protocol_2));
        startActivity(intent);
    }

    @Override
    public void onClick(View v) {
        // The base class gets the click first; the switch below only handles this screen's two
        // ids.
        super.onClick(v);
        switch (v.getId()) {
            case R.id.tv_detail:
                // Both buttons use the same login check: a logged-out user goes to goToLogin,
                // otherwise to the detail page or to clickButton.
                if(!checkLogin()) {
                    goToLogin();
                } else {
                    goToDetail();
                }
                break;
            case R.id.balance_pay:
                //判断是否登录
                if(!checkLogin()) {
                    goToLogin();
                } else {
                    clickButton();
                }
                break;
        }

    }

    //点击back设置返回值进行传递
    @Override
    protected void back() {
        // setResult must run before finish so the caller receives the extras.
        setResult();
        finish();
    }

    @Override
    public void onBackPressed() {
        // Same result as back(), set before super.onBackPressed finishes the activity, so both
        // ways of leaving deliver the data.
        setResult();
        super.onBackPressed();
    }

    /**
     * 此方法用于将数据传出
     */
    void setResult() {
        // The extras can be null when no status response has arrived. For example, backing out at
        // once returns balance null and status null, with no refund_type.
        Intent intent = new Intent();
        //放入余额
        intent.putExtra("balance", balance);
        //放入用户状态
        intent.putExtra("status", status);
        if ("1".equals(status)) {
            intent.putExtra("refund_type", refundType);
        }
        setResult(RESULT_OK, intent);
    }

    /**
     * 跳转到明细页面
     */
    private void goToDetail() {
        // SINGLE_TOP avoids starting a second copy when the detail screen is already on top.
        startActivity(new Intent(this, WalletDetailActivity_.class).setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP));
    }

    /**
     * 销毁的同时销毁handler
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops a login start still pending from goToLogin, so it cannot run after the screen is
        // gone.
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        //判断跳转
        if(requestCode == INTENT_PAY) {
            //判断返回
            if(resultCode == RESULT_OK) {
                //请求数据 刷新余额
                getUserStatus();
            }
        }
    }

    /**
     * 此方法用于从服务器获取用户状态
     */
    void getUserStatus() {
        // Returns before any request once the token is null, for example after a logout event, so
        // a return from the recharge screen then fetches nothing.
        if (token == null || cache == null) {
            return;
        }
        // The callback works in a fixed order: status and cache first, then the totals and their
        // text, then canPay and the refusal reason, and last it enables the button.
        apiHelper.getUserStatus(userId, getHttpUIDelegate(), getString(R.string.query_balance), new ApiCallback<UserStatusModel>() {
            @Override
            protected void onApiCallback(HttpResponse response, UserStatusModel data) {
                super.onApiCallback(response, data);
                if (response.isSuccessful() && data != null) {
                    // Any other code only shows codeMsg as a toast. A failed response or a null
                    // body does nothing, so the button keeps its previous state.
                    if ("10000".equals(data.code)) {
                        if (data.getData() != null) {
                            String status = data.getData().getR1_Status();
                            // The cache is written under key "0" only when the new status differs
                            // from the one this activity already holds.
                            if (!status.equals(BalanceActivity.this.status)) {
                                BalanceActivity.this.status = status;
                                cache.put("0", status);
                            }
                            //余额
                            balance = data.getData().getR3_Balance();
                            //设置自己一共充值了多少
                            if (!TextUtils.isEmpty(data.getData().getR4_AllRecharge())) {
                                // Each total falls back to "0.00" when empty or null; for example,
                                // a user with no gifts sees 0.00 rather than an old value.
                                allCharge = data.getData().getR4_AllRecharge();
                            } else {
                                allCharge = "0.00";
                            }
                            //设置系统一共给了多少
                            if (!TextUtils.isEmpty(data.getData().getR5_AllGive())) {
                                allGive = data.getData().getR5_AllGive();
                            } else {
                                allGive = "0.00";
                            }
                            //设置自己一共骑行消费了多少
                            if (!TextUtils.isEmpty(data.getData().getR6_AllUse())) {
                                allUse = data.getData().getR6_AllUse();
                            } else {
                                allUse = "0.00";
                            }
                            //设置总值
                            showText(allCharge,allGive,allUse,balance);

                            // Status and refund type decide canPay. Any value not listed leaves
                            // canPay and cant_pay as they were, which start as false and the
                            // default message. Example: status "1" with refund type "2" gives
                            // canPay false and the returning_money text, which clickButton then
                            // shows as a toast.
                            switch (status) {
                                //正常的
                                case "1":
                                    refundType = data.getData().getR2_RefundType();
                                    // With no refund type, the status "1" case leaves canPay
                                    // unchanged and caches nothing.
                                    if (refundType == null) {
                                        break;
                                    }
                                    // The refund type is also kept in the field, and setResult
                                    // returns it while the status is "1".
                                    cache.put("refund_type", refundType);
                                    switch (refundType) {
                                        //未缴纳
                                        case "1":
                                            canPay = false;
                                            //设置不可点击的原因
                                            cant_pay = getString(R.string.no_deposit);
                                            break;
                                        //退款中
                                        case "2":
                                            canPay = false;
                                            //设置不可点击的原因
                                            cant_pay = getString(R.string.returning_money);
                                            break;
                                        //已退款
                                        case "3":
                                            canPay = false;
                                            //设置不可点击的原因
                                            cant_pay = getString(R.string.returned_money);
                                            break;
                                    }
                                    break;
                                //待审核
                                case "2":
                                    canPay = false;
                                    //设置不可点击的原因
                                    cant_pay = getString(R.string.no_veriyfy);
                                    break;
                                //已实名
                                case "3":
                                    // Status "3" is the only case that sets canPay to true.
                                    canPay = true;
                                    break;
                            }
                            //无论如何都将按钮设为可点击，点击时再根据canPay处理
                            enableButton();
                        }
                    } else {
                        //其它错误给提示
                        toast(data.codeMsg);
                    }
                }
            }
        });
    }

    /**
     * 逐显示TextVIew中的值
     * @param balance 余额
     */
    private void showText(String allCharge,String allGive,String allUse,String balance) {
        // Null values are skipped, so a view keeps what it showed before. Unlike the three totals,
        // balance has no "0.00" fallback, so a null balance leaves its text unchanged.
        if (balance != null) {
            balanceValue.setText(balance);
        }
        if (allCharge != null) {
            payValue.setText(allCharge);
        }
        if (allGive != null) {
            giftValue.setText(allGive);
        }
        if (allUse != null) {
            expenseValue.setText(allUse);
        }
    }

    /**
     * 此方法用于逐将按钮设为可点击的
     */
    private void enableButton() {
        btPay.setEnabled(true);
    }

    /**
     * 此方法用查看用户是否登录
     * @return 如果登录了return true 如果没登录 return false
     */
    boolean checkLogin() {
        // True only when the token field is set and the cache still holds a non-empty
        // access_token. A logout event nulls the field, so this turns false even if the cache
        // still holds a token.
        return !(token == null || cache == null) && !TextUtils.isEmpty(cache.getAsString("access_token"));
    }

    /**
     * 此方法用于处理不可充值的原因
     */
    void clickButton() {
        //未登录
        if(!checkLogin()) {
            // From onClick this branch is not reached, because login was checked there first. It
            // clears the ids so later checks stay false.
            token = null;
            userId = null;
        }
        //登录了
        else {
            //可以点击
            if (canPay) {
                //判断是否在骑行
                if(CamelBikeFragment.isRiding) {
                    // A static riding flag on CamelBikeFragment blocks recharge even when canPay
                    // is true.
                    toast(R.string.cant_pay_during_riding);
                } else {
                    goToPay();
                }
            }
            //不能点击
            else {
                // Shows the reason set by the last status response, or the default text if no case
                // set one.
                toast(cant_pay);
            }
        }
    }

    //延迟跳转到登录页面
    private void goToLogin() {
        toast(R.string.not_login);
        // Posted with zero delay, so the login screen starts after the current click has returned
        // and the toast has been queued. onDestroy removes it if it is still pending.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                startActivity(new Intent(BalanceActivity.this, LoginActivity_.class)
                        .setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP));
            }
        }, 0);
    }

    /**
     * 进入充值界面
     */
    void goToPay() {
        // The result comes back through onActivityResult under INTENT_PAY, and RESULT_OK refreshes
        // the balance.
        startActivityForResult(new Intent(this, RechargeActivity_.class),INTENT_PAY);
    }

    /**
     * 此方法在注销时会收到
     * @param info 注销信息
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    void getInfo(String info) {
        // Any string that begins with LOG_OUT counts as a logout. Afterwards checkLogin fails and
        // getUserStatus returns early.
        if(info != null && info.startsWith("LOG_OUT")) {
            token = null;
            userId = null;
        }
    }

}
