/*
 * Lets the user change the cached account's phone number in two steps: request a verification
 * code, then submit the new number with name, identity card and code. Tapping the verify label
 * checks the phone and sends a signed request. On a "10000" reply, count() starts a background
 * thread that posts one message per second to mHandler, and mHandler updates the label on the main
 * thread. Submitting checks every field, sends the change with the cached user id, stores the new
 * phone in ACache and finishes with RESULT_OK. onDestroy interrupts the countdown thread so it
 * stops posting.
 */
package com.obroro.mingyao.controller.my;

import android.content.Intent;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.obroro.mingyao.R;
import com.obroro.mingyao.common.BaseBackActivity;
import com.obroro.mingyao.http.ApiCallback;
import com.obroro.mingyao.http.core.HttpResponse;
import com.obroro.mingyao.model.BaseDTOModel;
import com.obroro.mingyao.pref.ACache;
import com.obroro.mingyao.util.MD5;
import com.obroro.mingyao.util.StatusUtil;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

@EActivity(R.layout.activity_change_phone)
public class ChangePhoneActivity extends BaseBackActivity {

    @ViewById(R.id.et_name)
    EditText mEtName;
    @ViewById(R.id.et_idcard)
    EditText mEtIdCard;
    @ViewById(R.id.et_phone)
    EditText mEtPhone;
    @ViewById(R.id.et_code)
    EditText mEtCode;
    @ViewById(R.id.tv_verify)
    TextView mTvVerify;
    @ViewById(R.id.btn_sure)
    Button mBtnSure;

    /**
     * Holds the user id read on submit and receives the new phone on success; it is assigned in
     * initUI, so both clicks rely on initUI having run first.
     */
    private ACache mACache;
    /**
     * Holds the most recent countdown thread, kept only so onDestroy can interrupt it.
     */
    private Thread mCountThread;

    /**
     * Built while the activity is constructed, so it is bound to the main thread's looper; this
     * lets the countdown thread change the label safely by sending the remaining seconds as
     * msg.what.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // 0 is the last value the countdown sends, so the label is restored and enabled
                // again for a resend.
                case 0:
                    mTvVerify.setText("重新发送");
                    mTvVerify.setBackgroundResource(R.drawable.shape_4);
                    mTvVerify.setTextColor(Color.parseColor("#FFFFFF"));
                    mTvVerify.setEnabled(true);
                    break;
                // 60 is the first value, sent at once; it only keeps the label disabled, so the
                // text stays unchanged during that first second.
                case 60:
                    mTvVerify.setEnabled(false);
                    break;
                // Values 59 down to 1 show the seconds left, e.g. what 42 gives "42s后重发", in the
                // greyed style.
                default:
                    mTvVerify.setText(msg.what + "s后重发");
                    mTvVerify.setBackgroundResource(R.drawable.shape_7);
                    mTvVerify.setTextColor(Color.parseColor("#b0b0b0"));
                    break;
            }
            super.handleMessage(msg);
        }
    };

    @AfterViews
    void initUI() {
        mACache = ACache.get(this);
        StatusUtil.setStatus(this, "#FFFFFF", true);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mCountThread != null) mCountThread.interrupt();
    }

    @Click({R.id.tv_verify, R.id.btn_sure})
    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.tv_verify:
                final String phone = mEtPhone.getText().toString();
                // Only the length is checked, so any 11-character string passes here.
                if (TextUtils.isEmpty(phone) || phone.length() != 11) {
                    toast("请输入正确的手机号");
                    return;
                }

                // sign input: phone followed by the last and third-to-last digits of the timestamp
                String timestamp = String.valueOf(System.currentTimeMillis());
                // The timestamp is in milliseconds; for one ending in "...589", "9" and then "5"
                // are appended to the phone.
                String phpStr = phone + String.valueOf(timestamp.charAt(timestamp.length() - 1))
                        + String.valueOf(timestamp.charAt(timestamp.length() - 3));

                // The raw timestamp is sent alongside this hash, which is built from two of its
                // digits.
                String phpSign = MD5.md5Php(phpStr);
                apiHelper.sendCode(phone, timestamp, phpSign, getHttpUIDelegate(), "正在获取", new ApiCallback<BaseDTOModel>() {
                    @Override
                    protected void onApiCallback(HttpResponse response, BaseDTOModel content) {
                        super.onApiCallback(response, content);
                        if (response.isSuccessful()) {
                            // The countdown starts only on a "10000" reply; any other code toasts
                            // a failure and leaves the label enabled for another try.
                            if (content.code.equals("10000")) {
                                toast(content.codeMsg);
                                count();
                            } else {
                                toast("获取验证码失败");
                            }
                        }
                    }
                });
                break;
            case R.id.btn_sure:
                final String phoneNo = mEtPhone.getText().toString();
                final String name = mEtName.getText().toString();
                final String idCard = mEtIdCard.getText().toString();
                String code = mEtCode.getText().toString();
                // The checks run in order and the first failure toasts and returns, so the user
                // sees one message at a time.
                if (TextUtils.isEmpty(name)) {
                    toast("用户名不能为空");
                    return;
                }
                if (TextUtils.isEmpty(idCard)) {
                    toast("身份证号不能为空");
                    return;
                }
                if (TextUtils.isEmpty(phoneNo)) {
                    toast("请输入手机号");
                    return;
                }
                if (TextUtils.isEmpty(code)) {
                    toast("请输入验证码");
                    return;
                }
                if (phoneNo.length() != 11) {
                    toast("请输入正确的手机号");
                    return;
                }
                if (code.length() != 6) {
                    toast("请输入正确的验证码");
                    return;
                }

                String userId = mACache.getAsString("user_id");
                apiHelper.changePhone(userId, phoneNo, idCard, code, getHttpUIDelegate(), "提交中", new ApiCallback<BaseDTOModel>() {
                    @Override
                    protected void onApiCallback(HttpResponse response, BaseDTOModel content) {
                        super.onApiCallback(response, content);
                        if (response.isSuccessful()) {
                            // On "10000" the cached user_phone is replaced before finishing, so
                            // later reads of the cache see the new number; any other code leaves
                            // the screen open with no message from this callback.
                            if (content.code.equals("10000")) {
                                mACache.put("user_phone", phoneNo);
                                Intent intent = new Intent();
                                setResult(RESULT_OK, intent);
                                finish();
                            }
                        }
                    }
                });
                break;
        }
    }

    /**
     * The label is disabled right away, before the thread's first message, so a second tap cannot
     * start a second request and countdown. The loop sends 61 values, 60 down to 0, one second
     * apart, about a minute in all. An interrupt during sleep returns at once, so no 0 is sent
     * after onDestroy.
     */
    private void count() {
        mTvVerify.setEnabled(false);
        Thread thread = new Thread(new Runnable() {

            @Override
            public void run() {
                for (int i = 60; i >= 0; i--) {
                    mHandler.sendMessage(mHandler.obtainMessage(i));
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }
        });
        thread.start();
        // Stored after start so that onDestroy can stop it.
        mCountThread = thread;
    }
}
