/*
 * Settings screen that links to the about page and the saved addresses, plus a logout button shown
 * only while an "access_token" is cached. Logging out deletes every key in ACCOUNT_KEYS, posts
 * "LOG_OUT" through EventUtil and returns to MainActivity_.
 */
package com.obroro.mingyao.controller.my;

import android.content.Intent;
import android.text.TextUtils;
import android.view.View;

import com.obroro.mingyao.R;
import com.obroro.mingyao.common.BaseBackActivity;
import com.obroro.mingyao.controller.address.UsedAddressActivity_;
import com.obroro.mingyao.controller.main.MainActivity_;
import com.obroro.mingyao.pref.ACache;
import com.obroro.mingyao.util.EventUtil;
import com.obroro.mingyao.util.StatusUtil;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

/**
 * 设置
 */
@EActivity(R.layout.activity_setting)
public class SettingActiviy extends BaseBackActivity {
    /** 退出登录时清除的账号数据 */
    private static final String[] ACCOUNT_KEYS = {"access_token", "user_id", "user_phone", "user_info",
            "0", "refund_type", "foregift", "coupon_size", "wx_order_no", "riding_status",
            "book_flag", "book_number"};

    @ViewById(R.id.btn_logout)
    View mBtnLogout;
    private ACache mACache;

    @AfterViews
    void initUI() {
        StatusUtil.setStatus(this, "#FFFFFF", true);
        mACache = ACache.get(this);
        // A missing or empty token hides the button; the check runs once, at setup, so it is not
        // refreshed while the screen stays open.
        mBtnLogout.setVisibility(TextUtils.isEmpty(mACache.getAsString("access_token")) ? View.GONE : View.VISIBLE);
    }

    @Click({R.id.layout_about, R.id.layout_used_address, R.id.btn_logout})
    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.layout_about:
                startActivity(new Intent(this, AboutCamelActivity_.class));
                break;
            case R.id.layout_used_address:
                startActivity(new Intent(this, UsedAddressActivity_.class));
                break;
            case R.id.btn_logout:
                // Keys are removed before the event is posted, so the cache is already cleared
                // when "LOG_OUT" goes out.
                for (String key : ACCOUNT_KEYS) {
                    mACache.remove(key);
                }
                EventUtil.post("LOG_OUT");
                toast("已退出登录");
                // CLEAR_TOP finishes every activity above an existing MainActivity_ in the task,
                // and SINGLE_TOP hands that instance the intent instead of creating a new one;
                // finish() then closes this screen.
                startActivity(new Intent(this, MainActivity_.class)
                        .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
                finish();
                break;
        }
    }
}
