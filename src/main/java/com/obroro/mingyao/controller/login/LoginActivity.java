/*
 * Signs the user in with a phone number and an SMS code, and both buttons first check that the
 * phone is 11 characters. The verify button asks for a code signed from the phone and a timestamp,
 * and on "10000" starts a 60-second resend countdown on mHandler. The login button stores the
 * returned token, user id, phone and foregift in ACache, drops the cached riding status, posts the
 * login data as an event and closes. onDestroy removes the countdown runnable, so it no longer
 * touches the view.
 */
package com.obroro.mingyao.controller.login;

import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.obroro.mingyao.R;
import com.obroro.mingyao.common.BaseBackActivity;
import com.obroro.mingyao.http.ApiCallback;
import com.obroro.mingyao.http.core.HttpResponse;
import com.obroro.mingyao.model.BaseDTOModel;
import com.obroro.mingyao.model.LoginModel;
import com.obroro.mingyao.pref.ACache;
import com.obroro.mingyao.util.EventUtil;
import com.obroro.mingyao.util.MD5;
import com.obroro.mingyao.util.StatusUtil;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

/**
 * 手机号 + 短信验证码登录
 */
@EActivity(R.layout.activity_login)
public class LoginActivity extends BaseBackActivity {
    @ViewById(R.id.et_phone)
    EditText mEtPhone;
    @ViewById(R.id.et_code)
    EditText mEtCode;
    @ViewById(R.id.tv_verify)
    TextView mTvVerify;

    /**
     * Set in initUI, so it is ready before any login callback writes to it.
     */
    private ACache mACache;
    private Handler mHandler = new Handler();
    /**
     * Seconds left before a resend is allowed, counted down from 60 to 0 by mCountRunnable.
     */
    private int mSeconds;

    /** 每秒刷新一次重发倒计时 */
    private Runnable mCountRunnable = new Runnable() {
        @Override
        public void run() {
            // Each run shows the remaining seconds and reschedules itself 1000 ms later. Example:
            // from 60 the text goes 60s, 59s ... 1s, and 60 s after the first post it shows the
            // resend text and re-enables the button.
            if (mSeconds > 0) {
                mTvVerify.setText(mSeconds + "s后重发");
                mSeconds--;
                mHandler.postDelayed(this, 1000);
            } else {
                mTvVerify.setText("重新发送");
                mTvVerify.setEnabled(true);
            }
        }
    };

    @AfterViews
    void initUI() {
        mACache = ACache.get(this);
        StatusUtil.setStatus(this, "#FFFFFF", true);
    }

    @Click({R.id.tv_verify, R.id.btn_login})
    @Override
    public void onClick(View v) {
        super.onClick(v);
        final String phone = mEtPhone.getText().toString();
        // Only the length is checked, so any 11-character string passes and empty input is
        // rejected.
        if (TextUtils.isEmpty(phone) || phone.length() != 11) {
            toast("请输入正确的手机号");
            return;
        }
        switch (v.getId()) {
            case R.id.tv_verify:
                // 签名与修改手机号时相同：手机号 + 时间戳末位 + 倒数第三位
                String timestamp = String.valueOf(System.currentTimeMillis());
                // Example: phone 13800000000 with a timestamp ending in ...345 gives 13800000000 +
                // '5' + '3' = 1380000000053. Its md5Php is sent together with the full timestamp.
                String phpStr = phone + timestamp.charAt(timestamp.length() - 1)
                        + timestamp.charAt(timestamp.length() - 3);
                apiHelper.sendCode(phone, timestamp, MD5.md5Php(phpStr), getHttpUIDelegate(), "正在获取", new ApiCallback<BaseDTOModel>() {
                    @Override
                    protected void onApiCallback(HttpResponse response, BaseDTOModel content) {
                        super.onApiCallback(response, content);
                        // codeMsg is toasted whatever the code. Only "10000" disables the button
                        // and starts the countdown, so after a failed send it can be tapped again.
                        if (response.isSuccessful() && content != null) {
                            toast(content.codeMsg);
                            if ("10000".equals(content.code)) {
                                // The button stays disabled until the runnable reaches 0, which
                                // blocks repeated requests during the countdown.
                                mTvVerify.setEnabled(false);
                                mSeconds = 60;
                                mHandler.post(mCountRunnable);
                            }
                        }
                    }
                });
                break;
            case R.id.btn_login:
                String code = mEtCode.getText().toString();
                // An empty code stops here before any request; the phone was already checked
                // above.
                if (TextUtils.isEmpty(code)) {
                    toast("请输入验证码");
                    return;
                }
                apiHelper.login(phone, code, getHttpUIDelegate(), "登录中", new ApiCallback<LoginModel>() {
                    @Override
                    protected void onApiCallback(HttpResponse response, LoginModel data) {
                        super.onApiCallback(response, data);
                        if (response.isSuccessful() && data != null) {
                            // Any other code only shows codeMsg and keeps the screen open. A
                            // failed HTTP response does nothing more here.
                            if ("10000".equals(data.code)) {
                                LoginModel.Data login = data.getData();
                                // The cache is written before the event is posted, so any reader
                                // of the cache on that event sees the new account.
                                mACache.put("access_token", login.getR2_AccessToken());
                                mACache.put("user_id", login.getR1_UserId());
                                mACache.put("user_phone", login.getR3_Phone());
                                mACache.put("foregift", login.getR4_Foregift());
                                // 新登录的账号不沿用之前缓存的骑行状态，与退出登录一样清掉
                                mACache.remove("riding_status");
                                // 首页和个人中心收到登录事件后刷新
                                EventUtil.post(login);
                                toast("登录成功");
                                finish();
                            } else {
                                toast(data.codeMsg);
                            }
                        }
                    }
                });
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops a countdown that is still scheduled, so it does not run after the activity is
        // gone.
        mHandler.removeCallbacks(mCountRunnable);
    }
}
