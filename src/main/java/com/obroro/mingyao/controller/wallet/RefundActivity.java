/*
 * Screen shown while a deposit refund is pending, whose one action cancels the refund on the
 * server. On success it rewrites the cached status keys, returns RESULT_OK and closes; on a server
 * error it shows the server message.
 */
package com.obroro.mingyao.controller.wallet;

import android.view.View;

import com.obroro.mingyao.R;
import com.obroro.mingyao.common.BaseBackActivity;
import com.obroro.mingyao.http.ApiCallback;
import com.obroro.mingyao.http.core.HttpResponse;
import com.obroro.mingyao.model.BaseDTOModel;
import com.obroro.mingyao.pref.ACache;
import com.obroro.mingyao.util.StatusUtil;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;

/**
 * 押金退款中：可取消退款
 */
@EActivity(R.layout.activity_refund)
public class RefundActivity extends BaseBackActivity {
    private ACache mACache;

    @AfterViews
    void initUI() {
        StatusUtil.setStatus(this, "#FFFFFF", true);
        mACache = ACache.get(this);
    }

    @Click(R.id.btn_cancel_refund)
    @Override
    public void onClick(View v) {
        super.onClick(v);
        if (v.getId() != R.id.btn_cancel_refund) return;
        apiHelper.cancelRefund(mACache.getAsString("user_id"), getHttpUIDelegate(), "正在取消退款", new ApiCallback<BaseDTOModel>() {
            @Override
            protected void onApiCallback(HttpResponse response, BaseDTOModel data) {
                super.onApiCallback(response, data);
                // A transport failure or empty body shows nothing and the screen stays open.
                if (response.isSuccessful() && data != null) {
                    if ("10000".equals(data.code)) {
                        // 退押金时写入 "0"="1"、refund_type="2"，取消后回到押金已交的状态
                        mACache.put("0", "3");
                        // With refund_type removed and status "3", PersonalDataActivity's check
                        // counts the user as verified again.
                        mACache.remove("refund_type");
                        toast("已取消退款");
                        // RESULT_OK lets the caller refresh its own state before showing it again.
                        setResult(RESULT_OK);
                        finish();
                    } else {
                        toast(data.codeMsg);
                    }
                }
            }
        });
    }
}
