/*
 * Shows the user's invitation code and shares an invite link to WeChat, WeChat Moments, QQ or
 * Qzone through the Umeng share SDK. initUI requests the code from the server with the cached user
 * id, and the reply stores it in invitation and shows it. The share panel starts hidden. The
 * invite button shows it, while the back key, any share outcome or a missing code hide it again.
 * Each platform click first requires a code, then builds the link through getWeb, which caches the
 * UMWeb in web so later shares reuse it.
 */
package com.obroro.mingyao.controller.my;

import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.umeng.socialize.ShareAction;
import com.umeng.socialize.UMShareListener;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.media.UMWeb;
import com.obroro.mingyao.Config;
import com.obroro.mingyao.R;
import com.obroro.mingyao.common.BaseActivity;
import com.obroro.mingyao.http.ApiCallback;
import com.obroro.mingyao.http.core.HttpResponse;
import com.obroro.mingyao.model.MyInvitationModel;
import com.obroro.mingyao.pref.ACache;
import com.obroro.mingyao.util.StatusUtil;

import java.net.URLEncoder;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

/**
 * 我的邀请
 */
@EActivity(R.layout.actvityt_invite)
public class InviteFriendActivity extends BaseActivity {
    @ViewById(R.id.tv_invitation)
    TextView mTvInvitation;

    @ViewById(R.id.tv_invite_text)
    TextView mTvInviteText;

    /**
     * Null until the server reply arrives; once getWeb has run it holds the URL-encoded form of
     * the code.
     */
    private String invitation = null;
    /**
     * Built on the first share and then reused, so it keeps the code it was made with.
     */
    private UMWeb web;

    View layoutShare;

    @AfterViews
    void initUI() {
        StatusUtil.setStatus(this, getResources().getColor(R.color.app_style), true);
        ACache cache = ACache.get(this);
        if (!TextUtils.isEmpty("access_token")) {
            String userId = cache.getAsString("user_id");
            getInvitation(userId);
        }

        layoutShare = findViewById(R.id.layout_share);
        // Hidden at start; only the invite button's listener below makes it visible.
        layoutShare.setVisibility(View.GONE);
        findViewById(R.id.button_invite).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (layoutShare.getVisibility() != View.VISIBLE) {
                    layoutShare.setVisibility(View.VISIBLE);
                }
            }
        });

    }


    private void getInvitation(String id) {
        // A null id skips the request and leaves invitation null, so every share click then shows
        // the no-code toast.
        if (id != null) {
            apiHelper.myInvitation(id, getHttpUIDelegate(), "加载中", new ApiCallback<MyInvitationModel>() {
                @Override
                protected void onApiCallback(HttpResponse response, MyInvitationModel myInvitationModel) {
                    super.onApiCallback(response, myInvitationModel);
                    if (response.isSuccessful()) {
                        // Only code "10000" sets the code; other codes and failed requests leave
                        // both the field and the text unchanged.
                        if (myInvitationModel.code.equals("10000")) {
                            invitation = myInvitationModel.getData().getR1_Invitation();
                            mTvInvitation.setText(myInvitationModel.getData().getR1_Invitation());
                            myInvitationModel.getData().getSendnum();
                        }
                    }
                }
            });
        }
    }

    @Click({R.id.iv_back, R.id.iv_weixin, R.id.iv_pengyou, R.id.iv_qq, R.id.iv_qq_zone})
    void onClick(View view) {
        switch (view.getId()) {
            case R.id.iv_back:
                finish();
                break;
            // Each platform case repeats the same guards: an empty code hides the panel with a
            // toast, and a null web returns without sharing. Only this WeChat share also sends the
            // code as text.
            case R.id.iv_weixin: {
                if (TextUtils.isEmpty(invitation)) {
                    toast(R.string.no_invitation_code);
                    layoutShare.setVisibility(View.GONE);
                    return;
                }

                UMWeb web1 = getWeb();
                if (web1 == null) {
                    return;
                }

                new ShareAction(this).setPlatform(SHARE_MEDIA.WEIXIN).withMedia(web1).withText(invitation)
                        .setCallback(umShareListener).share();
            }
            break;
            case R.id.iv_pengyou: {
                if (TextUtils.isEmpty(invitation)) {
                    toast(R.string.no_invitation_code);
                    layoutShare.setVisibility(View.GONE);
                    return;
                }

                UMWeb web1 = getWeb();
                if (web1 == null) {
                    return;
                }

                new ShareAction(this).setPlatform(SHARE_MEDIA.WEIXIN_CIRCLE).withMedia(web1).setCallback(umShareListener).share();
            }
            break;
            case R.id.iv_qq: {
                if (TextUtils.isEmpty(invitation)) {
                    toast(R.string.no_invitation_code);
                    layoutShare.setVisibility(View.GONE);
                    return;
                }

                UMWeb web1 = getWeb();
                if (web1 == null) {
                    return;
                }

                new ShareAction(this).setPlatform(SHARE_MEDIA.QQ).withMedia(web1).setCallback(umShareListener).share();
            }
            break;
            case R.id.iv_qq_zone: {
                if (TextUtils.isEmpty(invitation)) {
                    toast(R.string.no_invitation_code);
                    layoutShare.setVisibility(View.GONE);
                    return;
                }

                UMWeb web1 = getWeb();
                if (web1 == null) {
                    return;
                }

                new ShareAction(this).setPlatform(SHARE_MEDIA.QZONE).withMedia(web1).setCallback(umShareListener).share();
            }
            break;
        }
    }

    /**
     * Every outcome except onStart shows a toast and hides the panel if it is showing; onStart
     * does nothing.
     */
    private UMShareListener umShareListener = new UMShareListener() {
        @Override
        public void onStart(SHARE_MEDIA share_media) {
        }

        @Override
        public void onResult(SHARE_MEDIA share_media) {
            toast("分享成功啦");
            if (layoutShare.getVisibility() == View.VISIBLE) {
                layoutShare.setVisibility(View.GONE);
            }

        }

        @Override
        public void onError(SHARE_MEDIA share_media, Throwable throwable) {
            toast("分享失败了");
            if (layoutShare.getVisibility() == View.VISIBLE) {
                layoutShare.setVisibility(View.GONE);
            }
        }

        @Override
        public void onCancel(SHARE_MEDIA share_media) {
            toast("分享取消了");
            if (layoutShare.getVisibility() == View.VISIBLE) {
                layoutShare.setVisibility(View.GONE);
            }
        }
    };

    /**
     * Back first closes an open share panel and leaves the screen only when the panel is already
     * hidden.
     */
    @Override
    public void onBackPressed() {
        if (layoutShare.getVisibility() == View.VISIBLE) {
            layoutShare.setVisibility(View.GONE);
        } else
            super.onBackPressed();
    }

    /**
     * Builds the share link once: the code is URL-encoded and appended as the code parameter after
     * the server URL from Config, e.g. a code "A B" ends the link with code=A+B. Returns null
     * while no code is loaded; later calls return the same object even if invitation changes.
     */
    public UMWeb getWeb() {
        if (web == null) {
            if (TextUtils.isEmpty(invitation)) {
                return null;
            }
            // Encoding overwrites invitation itself, so the WeChat text share sends the encoded
            // form of the code once this has run.
            invitation = URLEncoder.encode(invitation);
            web = new UMWeb(Config.getServerUrl(this) + "index.php?s=/home/Notice/index.html&file=share_download&code="
                    + invitation);
            web.setTitle("好友邀请");//标题
            web.setThumb(new UMImage(this, R.mipmap.icon));  //缩略图
            web.setDescription("结伴骑行，相约旧识的路。");//描述
        }
        return web;
    }


}
