/*
 * Collects a real name and ID card number, checks them locally and submits them for identity
 * verification of the cached user. On confirm, onClick reads the user id from ACache, normalises
 * and validates the ID number, then requires a non-empty name and a cached access token before
 * calling getIdVerify. A "10000" reply stores the returned certification in the cache and moves on
 * to VerifyFinishActivity_, closing this screen. When no login is cached, the user is sent to the
 * login screen instead.
 */
package com.obroro.mingyao.controller.my;

import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.obroro.mingyao.R;
import com.obroro.mingyao.common.BaseBackActivity;
import com.obroro.mingyao.controller.login.LoginActivity_;
import com.obroro.mingyao.http.ApiCallback;
import com.obroro.mingyao.http.core.HttpResponse;
import com.obroro.mingyao.model.AlipayModel;
import com.obroro.mingyao.pref.ACache;
import com.obroro.mingyao.util.StatusUtil;
import com.obroro.mingyao.util.StringUtils;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

/**
 * 身份验证
 */
@EActivity(R.layout.activity_identity)
public class IdentityVerifyActivity extends BaseBackActivity {
    private String logPath = "    IdentityVerifyActivity  ";
    private ACache mACache;
    @ViewById(R.id.et_realname)
    EditText mEtRealName;

    @ViewById(R.id.et_idcard)
    EditText mEtIdCard;

    @AfterViews
    void initUI() {
        mACache = ACache.get(this);

        StatusUtil.setStatus(this, getResources().getColor(R.color.white), true);

        findViewById(R.id.iv_deposit).setEnabled(false);
    }

    @Click({R.id.btn_confirm
    })
    @Override
    public void onClick(View view) {
        super.onClick(view);
        switch (view.getId()) {
            case R.id.btn_confirm:
                String userId = mACache.getAsString("user_id");
                String realName = mEtRealName.getText().toString();
                String idCard = mEtIdCard.getText().toString();
                // Only a trailing lowercase x triggers this, but replace swaps every x in the
                // string, e.g. "12345x" becomes "12345X" before the check.
                if (idCard.endsWith("x")) {
                    idCard = idCard.replace('x', 'X');
                }
                // The ID number is checked before the name, so an invalid number clears the field
                // and returns even when the name is also empty.
                if (!StringUtils.checkIdCard(idCard)) {
                    toast(R.string.incorrect_idcard);
                    mEtIdCard.setText("");
                    return;
                }

                if (TextUtils.isEmpty(realName)) {
                    toast(R.string.not_complete);
                    return;
                }
                // The token is not sent here; its presence only serves as a login check alongside
                // the user id.
                if (userId != null && mACache.getAsString("access_token") != null) {

                    //认证
                    apiHelper.getIdVerify(userId, realName, idCard, getHttpUIDelegate(), "认证中", new ApiCallback<AlipayModel>() {
                        @Override
                        protected void onApiCallback(HttpResponse response, AlipayModel alipayModel) {
                            super.onApiCallback(response, alipayModel);

                            if (response.isSuccessful()) {

                                // Any other code in a successful response shows the server's
                                // codeMsg and keeps the screen open; a failed response shows
                                // nothing here.
                                if (alipayModel.code.equals("10000")) {
                                    String certification = alipayModel.getData().getR1_Certification();
                                    mACache.put("0", certification);
                                    startActivity(new Intent(IdentityVerifyActivity.this, VerifyFinishActivity_.class));
                                    finish();

                                } else {
                                    toast(alipayModel.codeMsg);
                                }


                            }
                        }
                    });

                } else {
                    toast(R.string.not_login);
                    gotoLogin();
                }
                break;
        }
    }

    /**
     * FLAG_ACTIVITY_SINGLE_TOP reuses the login activity if it is already on top instead of
     * creating another; this screen is not finished and stays below it.
     */
    private void gotoLogin() {
        Intent intent = new Intent(this, LoginActivity_.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
    }
}
