/*
 * Shows the user's profile. The phone row and the verification label come straight from the local
 * cache, while nickname and photo are shown first from the cached "user_info" object and then from
 * a server fetch that also rewrites that cache. Tapping the phone row opens ChangePhoneActivity_
 * for a result, and RESULT_OK makes the phone row re-read "user_phone".
 */
package com.obroro.mingyao.controller.my;

import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.obroro.mingyao.R;
import com.obroro.mingyao.common.BaseBackActivity;
import com.obroro.mingyao.http.ApiCallback;
import com.obroro.mingyao.http.core.HttpResponse;
import com.obroro.mingyao.model.UserInfoModel;
import com.obroro.mingyao.pref.ACache;
import com.obroro.mingyao.util.ImageLoaderManager;
import com.obroro.mingyao.util.StatusUtil;
import com.obroro.mingyao.util.StringUtils;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.OnActivityResult;
import org.androidannotations.annotations.ViewById;

import de.hdodenhof.circleimageview.CircleImageView;

/**
 * 个人信息：头像、昵称、手机号（可修改）、认证状态
 */
@EActivity(R.layout.activity_personal_data)
public class PersonalDataActivity extends BaseBackActivity {
    private static final int INTENT_CHANGE_PHONE = 1;

    @ViewById(R.id.iv_photo)
    CircleImageView mIvPhoto;
    @ViewById(R.id.tv_nickname)
    TextView mTvNickName;
    @ViewById(R.id.tv_phone)
    TextView mTvPhone;
    @ViewById(R.id.tv_verify_state)
    TextView mTvVerifyState;

    private ACache mACache;

    @AfterViews
    void initUI() {
        StatusUtil.setStatus(this, "#FFFFFF", true);
        mACache = ACache.get(this);
        showPhone();
        // 与个人中心的标签相同：已实名，或押金退款中/已退款的老用户
        String status = mACache.getAsString("0");
        String refundType = mACache.getAsString("refund_type");
        // Example: status "3" is verified whatever refund_type holds; status "1" with refund_type
        // "2" or "3" is verified; status "1" with no refund_type, or any other status, is not.
        boolean verified = "3".equals(status) || ("1".equals(status) && ("2".equals(refundType) || "3".equals(refundType)));
        mTvVerifyState.setText(verified ? "已认证" : "未认证");
        // The cached object is shown first so the screen is not blank while the request runs; a
        // missing cache entry is absorbed by showUser's null guard.
        showUser((UserInfoModel.Data) mACache.getAsObject("user_info"));
        apiHelper.getUserInfo(mACache.getAsString("user_id"), getHttpUIDelegate(), "", new ApiCallback<UserInfoModel>() {
            @Override
            protected void onApiCallback(HttpResponse response, UserInfoModel data) {
                super.onApiCallback(response, data);
                // Only a full success updates the cache and the view; any failure leaves the
                // cached values on screen.
                if (response.isSuccessful() && data != null && "10000".equals(data.code) && data.getData() != null) {
                    mACache.put("user_info", data.getData());
                    showUser(data.getData());
                }
            }
        });
    }

    private void showUser(UserInfoModel.Data userData) {
        // With no user data the views keep whatever they already show.
        if (userData == null || userData.getR1_User() == null) return;
        String nickname = userData.getR1_User().getNickname();
        mTvNickName.setText(TextUtils.isEmpty(nickname) ? "未设置" : nickname);
        String url = userData.getR1_User().getImageUrl();
        if (!TextUtils.isEmpty(url)) {
            // The regex turns each escaped slash "\/" into "/", e.g. "a\/b.png" becomes "a/b.png";
            // an empty URL leaves the current photo in place.
            ImageLoaderManager.setLoadPhoto(url.replaceAll("\\\\/", "/"), mIvPhoto);
        }
    }

    private void showPhone() {
        mTvPhone.setText(StringUtils.getBarrierPhone(mACache.getAsString("user_phone")));
    }

    @Click(R.id.layout_phone)
    @Override
    public void onClick(View v) {
        super.onClick(v);
        if (v.getId() == R.id.layout_phone) {
            startActivityForResult(new Intent(this, ChangePhoneActivity_.class), INTENT_CHANGE_PHONE);
        }
    }

    /** 修改成功后新手机号已存入 "user_phone" */
    @OnActivityResult(INTENT_CHANGE_PHONE)
    void onPhoneChanged(int resultCode) {
        // Any other result, such as backing out, leaves the old number shown.
        if (resultCode == RESULT_OK) {
            showPhone();
        }
    }
}
