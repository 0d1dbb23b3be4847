/*
 * Shows the user's deposit and drives a single button that pays a deposit, requests a refund or
 * cancels a pending refund. Once the views exist, it reads the token, deposit and user id from the
 * cache and asks the server for the user's status. getUserStatus turns that status into three
 * flags: canPay, canRefund and canCancel. enableButton and setDeposit draw the screen from those
 * flags, and onButtonClick picks an action from them. Refunds, cancellations and results from the
 * refund and deposit screens rewrite the flags. After any action has started, leaving the screen
 * hands the deposit back to the caller.
 */
package com.obroro.mingyao.controller.wallet;

import android.content.Intent;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obroro.mingyao.R;
import com.obroro.mingyao.common.BaseBackActivity;
import com.obroro.mingyao.controller.login.LoginActivity_;
import com.obroro.mingyao.controller.main.CamelBikeFragment;
import com.obroro.mingyao.controller.map.MyCustomDialog;
import com.obroro.mingyao.controller.my.DepositActivity_;
import com.obroro.mingyao.http.ApiCallback;
import com.obroro.mingyao.http.core.HttpResponse;
import com.obroro.mingyao.model.BaseDTOModel;
import com.obroro.mingyao.model.RidingModel;
import com.obroro.mingyao.model.UserStatusModel;
import com.obroro.mingyao.pref.ACache;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

@EActivity(R.layout.activity_balance)
public class DepositDetailActivity extends BaseBackActivity {
    private Button button = null;
    private ACache acache = null;
    /**
     * Deposit amount read from the cache key "foregift". It is displayed and returned to the
     * caller only while a refund or a cancel is possible.
     */
    private String deposit = null;
    /**
     * Last R1_Status received. getUserStatus compares against it so the cache key "0" is rewritten
     * only when the status changes.
     */
    private String status = null;
    private String token = null;
    private String userId = null;
    private String balance = null;
    private String refundType = null;
    private TextView depositValue = null;
    private MyCustomDialog refundDialog = null;
    private String TAG = "mTag DepositActivity ";
    /**
     * The three action flags. Every assignment here sets at most one of them true. If all three
     * are false, the button is disabled.
     */
    boolean canRefund = false;
    boolean canPay = false;
    boolean canCancel = false;
    String cant = "不能进行押金操作";
    /**
     * Request codes that onActivityResult uses to tell the refund screen's result from the deposit
     * screen's result.
     */
    private int INTENT_GO_TO_REFUND_FINISH = 0;
    private int INTENT_GO_TO_DEPOSIT = 1;
    /**
     * Turned on by pay, refund or cancel. Only then do back() and onBackPressed return a foregift
     * result.
     */
    boolean isSetResult = false;
    /**
     * Created during construction, so goToLogin's runnable is posted to the looper of the thread
     * that built the activity.
     */
    private Handler handler = new Handler();

    @AfterViews
    void initUI() {
        acache = ACache.get(this);
        token = acache.getAsString("access_token");
        // When there is no token, no status is requested, so all flags stay false and the button
        // stays disabled.
        if (token != null) {
            deposit = acache.getAsString("foregift");
            userId = acache.getAsString("user_id");
            getUserStatus();
        }
        depositValue = (TextView) findViewById(R.id.tv_balance_value);
        // Reuses the balance layout for the deposit. The balance row is hidden and the background
        // gets full width with wrapped height.
        findViewById(R.id.balance_layout).setVisibility(View.INVISIBLE);
        View view = findViewById(R.id.balance_bg);
        view.setBackgroundResource(R.drawable.yajin_bg);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        view.setLayoutParams(params);

        ((TextView) findViewById(R.id.title)).setText(getString(R.string.deposit_detail));
        ((TextView) findViewById(R.id.tv_detail)).setText(getString(R.string.refund_detail));
        ((TextView) findViewById(R.id.value_unit)).setText(getString(R.string.deposit_unit));
        findViewById(R.id.pay_protocol).setVisibility(View.GONE);
        ((TextView) findViewById(R.id.statement)).setText(R.string.refund_time);
        initButton();
    }

    void initButton() {
        button = (Button) findViewById(R.id.balance_pay);
        button.setBackground(getResources().getDrawable(R.drawable.pay_selector));
        button.setText("退押金");
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onButtonClick();
            }
        });
        // Starts disabled. It is enabled only once a status response or an activity result calls
        // enableButton.
        button.setEnabled(false);
    }


    @Click(R.id.tv_detail)
    void Click(View item) {
        if (item.getId() == R.id.tv_detail) {
            // goToLogin only posts the login start, so onDetailClick still runs and the detail
            // screen opens first.
            if (!checkLogin())
                goToLogin();
            onDetailClick();
        }
    }

    @Override
    protected void back() {
        // This override does nothing but attach the result, and only after an action has begun.
        if (isSetResult)
            setResult();
    }

    /**
     * Example: after finishRefund, canCancel is true, so the cached deposit is returned. In the
     * pay state, all but canPay are false, so "0.00" is returned.
     */
    void setResult() {
        if (!canCancel && !canRefund) {
            setResult(RESULT_OK, new Intent().putExtra("foregift", "0.00"));
        } else {
            setResult(RESULT_OK, new Intent().putExtra("foregift", deposit));
        }
    }

    @Override
    public void onBackPressed() {
        if (isSetResult)
            setResult();
        // The result must be set before super.onBackPressed finishes the activity, or the caller
        // would not receive it.
        super.onBackPressed();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // An OK result from the refund screen puts the page into the refundable state, the same
        // one haveCanceled produces.
        if (requestCode == INTENT_GO_TO_REFUND_FINISH && resultCode == RESULT_OK) {
            canRefund = true;
            canCancel = false;
            canPay = false;
            enableButton();
        } else if (requestCode == INTENT_GO_TO_DEPOSIT && resultCode == RESULT_OK) {
            // After the deposit screen reports OK, the status is fetched from the server again
            // rather than guessed locally.
            getUserStatus();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dismisses any open refund dialog so its window is not left attached to the destroyed
        // activity.
        clearDialog();
    }

    private void clearDialog() {
        if (refundDialog != null) {
            refundDialog.dismiss();
            refundDialog = null;
        }
    }

    private void onDetailClick() {
        startActivity(new Intent(this, RefundDetailActivity_.class).setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP));
    }

    /**
     * Actions are tried in priority order: cancel, pay, a local riding block, then refund. The
     * login check does not stop this dispatch. The request methods themselves do nothing without
     * both a token and a user id.
     */
    private void onButtonClick() {
        if (!checkLogin())
            goToLogin();
        if (canCancel)
            cancelRefund();
        else if (canPay)
            payDeposit();
        else if (CamelBikeFragment.isRiding)
            toast(R.string.cant_refound_during_riding);
        else if (canRefund) {
            checkRidingStatus(new ApiCallback<RidingModel>() {
                @Override
                protected void onApiCallback(HttpResponse response, RidingModel data) {
                    super.onApiCallback(response, data);
                    if (response.isSuccessful() && data != null) {
                        // R5_Status 0 means not riding and opens the confirmation dialog. A value
                        // of 1 shows the riding toast. Any other value does nothing.
                        if (data.getData().getR5_Status() == 0) {
                            // The flag is checked again because a logout event can clear it while
                            // the riding request is in flight.
                            if (canRefund) {
                                // Any earlier dialog is dismissed first, so this field holds at
                                // most one dialog.
                                if (refundDialog != null) {
                                    refundDialog.dismiss();
                                    refundDialog = null;
                                }
                                refundDialog = new MyCustomDialog(DepositDetailActivity.this, new String[]{"取消", "退押金"}, "温馨提示", "押金退还时间为1-7个工作日，在此期间您的账号将无法用车。是否仍然退押金？", new MyCustomDialog.OnCustomDialogListener() {
                                    @Override
                                    public void back(View item) {
                                        // Only the confirm button starts the refund. The cancel
                                        // button just closes the dialog.
                                        switch (item.getId()) {
                                            case R.id.btn_confirmd:
                                                refund();
                                                break;
                                            default:
                                        }
                                    }
                                });
                                refundDialog.show();
                            }
                        } else if (data.getData().getR5_Status() == 1)
                            toast(R.string.cant_refound_during_riding);
                    }
                }
            });
        }
    }

    private void refund() {
        if (token != null && userId != null) {
            // Set before the request, so a result is returned even if the refund fails.
            isSetResult = true;
            apiHelper.refund(userId, getHttpUIDelegate(), getString(R.string.refounding), new ApiCallback<BaseDTOModel>() {
                @Override
                protected void onApiCallback(HttpResponse response, BaseDTOModel data) {
                    super.onApiCallback(response, data);
                    if (response.isSuccessful() && data != null) {
                        if ("10000".equals(data.code)) {
                            // The cache key "0" holds the status. Status "1" combined with refund
                            // type 2 is the pair that getUserStatus maps to the cancel state,
                            // matching the state finishRefund sets.
                            acache.put("0", String.valueOf(1));
                            // Writes a refund type of 2 (refund under way) to the cache, the same
                            // key that getUserStatus fills from the server.
                            acache.put("refund_type", String.valueOf(2));
                            finishRefund();
                        } else
                            toast(data.codeMsg);
                    }
                }
            });
        }
    }

    /**
     * Switches to the cancel state and then opens the refund screen. An OK result from that screen
     * flips the page back to the refund state in onActivityResult.
     */
    private void finishRefund() {
        canRefund = false;
        canPay = false;
        canCancel = true;
        enableButton();
        startActivityForResult(new Intent(this, RefundActivity_.class), INTENT_GO_TO_REFUND_FINISH);
    }

    private void checkRidingStatus(ApiCallback<RidingModel> ridingModelApiCallback) {
        // Without a token and a user id, the callback is never invoked, so the refund click has no
        // effect.
        if (token != null && userId != null) {
            apiHelper.getRiding(userId, getHttpUIDelegate(), getString(R.string.checking_riding), ridingModelApiCallback);
        }
    }

    private void payDeposit() {
        // Set before launching, so even returning from the deposit screen without paying makes
        // back() return a foregift result.
        isSetResult = true;
        startActivityForResult(new Intent(this, DepositActivity_.class), INTENT_GO_TO_DEPOSIT);
    }

    private void cancelRefund() {
        // Set outside the login check, so it stays on even when no request is sent.
        isSetResult = true;
        if (token != null && userId != null) {
            apiHelper.cancelRefund(userId, getHttpUIDelegate(), getString(R.string.requesting_cancel), new ApiCallback<BaseDTOModel>() {
                @Override
                protected void onApiCallback(HttpResponse response, BaseDTOModel data) {
                    super.onApiCallback(response, data);
                    if (response.isSuccessful() && data != null) {
                        if ("10000".equals(data.code)) {
                            toast(R.string.canceled_refund);
                            // A successful cancel returns to the refundable state, and
                            // enableButton relabels the button.
                            haveCanceled();
                            enableButton();
                        } else
                            toast(data.codeMsg);
                    }
                }
            });
        }
    }

    private void haveCanceled() {
        canRefund = true;
        canCancel = false;
        canPay = false;
    }

    /**
     * Status mapping. With status "1", refund type "1" or "3" enables pay and type "2" enables
     * cancel. Status "2" disables everything, and status "3" enables refund. An unknown status or
     * refund type, or a null refund type, leaves the flags as they were, but the screen is still
     * redrawn.
     */
    void getUserStatus() {
        if (token != null && userId != null) {
            apiHelper.getUserStatus(userId, getHttpUIDelegate(), getString(R.string.query_balance), new ApiCallback<UserStatusModel>() {
                @Override
                protected void onApiCallback(HttpResponse response, UserStatusModel data) {
                    super.onApiCallback(response, data);
                    if (response.isSuccessful() && data != null) {
                        if ("10000".equals(data.code)) {
                            if (data.getData() != null) {
                                String status = data.getData().getR1_Status();
                                // The status field starts as null, so the first response is always
                                // written to the cache.
                                if (!status.equals(DepositDetailActivity.this.status)) {
                                    acache.put("0", status);
                                    DepositDetailActivity.this.status = status;
                                }
                                DepositDetailActivity.this.balance = data.getData().getR3_Balance();
                                switch (status) {
                                    case "1":
                                        refundType = data.getData().getR2_RefundType();
                                        if (refundType != null) {
                                            acache.put("refund_type", refundType);
                                            switch (refundType) {
                                                case "1":
                                                    canRefund = false;
                                                    canPay = true;
                                                    canCancel = false;
                                                    cant = getString(R.string.no_verify);
                                                    break;
                                                case "2":
                                                    canRefund = false;
                                                    canPay = false;
                                                    canCancel = true;
                                                    cant = null;
                                                    break;
                                                case "3":
                                                    canPay = true;
                                                    canCancel = false;
                                                    canRefund = false;
                                                    break;
                                            }
                                        }
                                        break;
                                    case "2":
                                        canPay = false;
                                        canRefund = false;
                                        canCancel = false;
                                        cant = getString(R.string.no_veriyfy);
                                        break;
                                    case "3":
                                        canPay = false;
                                        canRefund = true;
                                        canCancel = false;
                                        break;
                                }
                                // Example: status "3" with a cached deposit of "99.00" displays
                                // "99.00". Status "2" displays "0.00".
                                setDeposit();
                                enableButton();
                            }
                        } else
                            toast(data.codeMsg);
                    }
                }
            });
        }
    }

    private void setDeposit() {
        // && binds tighter than ||. Zero is shown when neither a refund nor a cancel is possible,
        // or when no deposit is cached.
        if (!canRefund && !canCancel || TextUtils.isEmpty(deposit)) {
            depositValue.setText("0.00");
        } else {
            depositValue.setText(deposit);
        }
    }

    private void enableButton() {
        // Guards calls that may run before initButton has assigned the button.
        if (button != null) {
            // When several flags could be true, pay wins, then refund, then cancel. The isEnabled
            // checks skip redundant setEnabled calls.
            if (canPay) {
                button.setText(getString(R.string.tv_pay_deposit));
                if (!button.isEnabled())
                    button.setEnabled(true);
            } else if (canRefund) {
                button.setText(getString(R.string.tv_refound_deposite));
                if (!button.isEnabled())
                    button.setEnabled(true);
            } else if (canCancel) {
                button.setText(getString(R.string.tv_cancke_refound));
                if (!button.isEnabled())
                    button.setEnabled(true);
            } else {
                // With no action possible, the refund label stays but the button cannot be
                // pressed.
                button.setText(getString(R.string.tv_refound_deposite));
                button.setEnabled(false);
            }
        }
    }

    /**
     * Receives String events on the main thread. Any string starting with "LOG_OUT" clears the
     * credentials and all flags. It does not call enableButton, so the button keeps its current
     * label and enabled state. A later click then finds checkLogin false and no flag set, so it
     * only leads to login.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    void getInfo(String str) {
        if (str != null && str.startsWith("LOG_OUT")) {
            token = null;
            userId = null;
            canPay = false;
            canRefund = false;
            canCancel = false;
            cant = getString(R.string.not_login);
        }
    }

    private void goToLogin() {
        toast(R.string.not_login);
        // A zero delay still queues the start, so the login screen opens after the current click
        // handling returns.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                startActivity(new Intent(DepositDetailActivity.this, LoginActivity_.class).setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP));
            }
        }, 0);
    }

    boolean checkLogin() {
        // Both the in-memory token and the cached access_token must be present. Clearing either
        // one, through a logout event or the cache, counts as logged out.
        return !(token == null || acache == null || TextUtils.isEmpty(acache.getAsString("access_token")));
    }
}
