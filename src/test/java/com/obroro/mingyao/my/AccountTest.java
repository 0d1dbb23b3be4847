/*
 * Covers the account screens reached from the user centre: identity verification with its ID
 * number check, changing the phone number with an SMS code, the message list and a message's page,
 * and sharing the invite code. Screens are opened and followed with MyTestBase helpers, and a
 * child screen's result is passed back with receiveResult. Account values such as the credit
 * label, nickname, SMS code and invite code come from the server the tests log in against.
 */
package com.obroro.mingyao.my;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;

import com.obroro.mingyao.R;
import com.obroro.mingyao.controller.main.MainActivity_;
import com.obroro.mingyao.controller.my.ChangePhoneActivity_;
import com.obroro.mingyao.controller.my.IdentityVerifyActivity_;
import com.obroro.mingyao.controller.my.InviteFriendActivity_;
import com.obroro.mingyao.controller.my.MyCenterActivity_;
import com.obroro.mingyao.controller.my.MyMsgActivity_;
import com.obroro.mingyao.controller.my.PersonalDataActivity_;
import com.obroro.mingyao.controller.my.UserGuideActivity_;
import com.obroro.mingyao.controller.my.VerifyFinishActivity_;
import com.obroro.mingyao.pref.ACache;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

public class AccountTest extends MyTestBase {

    /**
     * The label both confirms the account state and shows the centre has loaded, e.g. "未认证
     * 信用分：100" for an account not yet verified.
     */
    private MyCenterActivity_ center(String label) {
        MyCenterActivity_ c = open(MyCenterActivity_.class);
        waitFor("credit label", () -> label.equals(text(c, R.id.tv_status)));
        return c;
    }

    /**
     * Fills name and ID number and confirms, the same sequence for every attempt.
     */
    private static void verify(Activity a, String name, String id) {
        type(a, R.id.et_realname, name);
        type(a, R.id.et_idcard, id);
        click(a, R.id.btn_confirm);
    }

    @Test
    public void identityVerificationChecksTheIdNumberThenVerifies() {
        login("13800000002");
        IdentityVerifyActivity_ v = follow(center("未认证 信用分：100"), R.id.iv_photo, IdentityVerifyActivity_.class);
        // A wrong check digit is refused with a toast and clears the ID field; an empty name gets
        // a different toast; neither starts another screen.
        verify(v, "赵六", "320102199501010024"); // check digit wrong
        assertEquals("身份证号码不正确", ShadowToast.getTextOfLatestToast());
        assertEquals("", text(v, R.id.et_idcard));
        verify(v, "", "320102199501010025");
        assertEquals("请填写完整信息", ShadowToast.getTextOfLatestToast());
        assertNull(nextStarted(v));

        verify(v, "赵六", "320102199501010025");
        waitFor("finish screen", () -> v.isFinishing());
        // Verifying finishes the screen and starts the finish screen; the ACache key "0" must then
        // hold "3".
        VerifyFinishActivity_ done = start(VerifyFinishActivity_.class, next(v, VerifyFinishActivity_.class));
        assertEquals("3", ACache.get(app).getAsString("0"));
        click(done, R.id.btn_start_ride);
        next(done, MainActivity_.class);

        // A second verification on a fresh screen is refused by the server with a toast.
        IdentityVerifyActivity_ again = open(IdentityVerifyActivity_.class); // the server refuses a second time
        verify(again, "赵六", "320102199501010025");
        waitForToast("您已完成实名认证");
        // Once the access token is removed the refusal is checked without waiting, so it must come
        // before any request.
        ACache.get(app).remove("access_token");
        verify(again, "赵六", "320102199501010025");
        assertEquals("请先登录", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void personalDataChangesThePhoneWithAnSmsCode() {
        login("13800000003");
        PersonalDataActivity_ p = follow(center("已认证 信用分：103"), R.id.iv_photo, PersonalDataActivity_.class);
        assertEquals("138****0003", text(p, R.id.tv_phone));
        assertEquals("已认证", text(p, R.id.tv_verify_state));
        waitFor("nickname", () -> "西湖骑士".equals(text(p, R.id.tv_nickname)));

        click(p, R.id.layout_phone);
        // The phone row starts the change screen for a result; its intent is kept so the result
        // can be handed back to the personal data screen.
        Intent forResult = shadowOf(p).getNextStartedActivityForResult().intent;
        ChangePhoneActivity_ c = start(ChangePhoneActivity_.class, forResult);
        // Ten digits are refused at once; the eleven-digit number then gets a code sent.
        type(c, R.id.et_phone, "1390000000");
        click(c, R.id.tv_verify);
        assertEquals("请输入正确的手机号", ShadowToast.getTextOfLatestToast());
        type(c, R.id.et_phone, "13900000009");
        click(c, R.id.tv_verify);
        waitForToast("验证码已发送");
        type(c, R.id.et_name, "张三");
        type(c, R.id.et_idcard, "330106199003071236");
        // The code is the one the server last sent to the new number.
        type(c, R.id.et_code, StubServer.lastSmsCode("13900000009"));
        click(c, R.id.btn_sure);
        waitFor("changed", () -> c.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(c).getResultCode());
        shadowOf(p).receiveResult(forResult, shadowOf(c).getResultCode(), shadowOf(c).getResultIntent());
        assertEquals("139****0009", text(p, R.id.tv_phone));
        // The old number no longer leads to user 1003, so logging in with it must yield another
        // account.
        assertNotEquals("1003", login("13800000003")); // the old number now belongs to nobody: a new account
    }

    @Test
    public void messagesListAndAMessageOpensItsPage() {
        login("13800000003");
        MyCenterActivity_ c = center("已认证 信用分：103");
        // The unread dot must show before the list is opened; row 1's text begins with the message
        // title and body joined by "|".
        waitFor("message dot", () -> c.findViewById(R.id.msg_dot).getVisibility() == View.VISIBLE);
        MyMsgActivity_ m = follow(c, R.id.layout_my_msg, MyMsgActivity_.class);
        waitRows(m, R.id.rv_msg, 3);
        assertTrue(rowTexts(m, R.id.rv_msg).get(1).startsWith("充值送骑行券|本月充值满20元"));
        tapRow(m, R.id.rv_msg, 1);
        // Tapping the row opens the guide screen with the message's page, whose title and loaded
        // URL must match.
        Intent page = next(m, UserGuideActivity_.class);
        assertTrue(page.getStringExtra("url").endsWith("/msg/2.html"));
        UserGuideActivity_ g = start(UserGuideActivity_.class, page);
        assertEquals("充值送骑行券", text(g, R.id.tv_title));
        assertEquals(page.getStringExtra("url"), shadowOf((WebView) g.findViewById(R.id.web_view)).getLastLoadedUrl());
    }

    @Test
    public void inviteShowsTheCodeAndEachShareButtonHandsOnTheLink() {
        // Logged out there is no code, so a share button only toasts and starts nothing.
        InviteFriendActivity_ none = open(InviteFriendActivity_.class); // logged out: no code to share
        click(none, R.id.iv_qq);
        assertEquals("暂未获取到邀请码", ShadowToast.getTextOfLatestToast());
        assertNull(nextStarted(none));

        login("13800000003");
        InviteFriendActivity_ a = open(InviteFriendActivity_.class);
        waitFor("code", () -> "W5N4T6".equals(text(a, R.id.tv_invitation)));
        View panel = a.findViewById(R.id.layout_share);
        // For each of the four share buttons the invite button reopens the panel, the share starts
        // a chooser whose inner intent carries the link with the code, and the panel closes with a
        // toast; only the first button's text starts with the code and a newline.
        for (int id : new int[]{R.id.iv_weixin, R.id.iv_pengyou, R.id.iv_qq, R.id.iv_qq_zone}) {
            click(a, R.id.button_invite);
            assertEquals(View.VISIBLE, panel.getVisibility());
            click(a, id);
            Intent chooser = nextStarted(a);
            assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
            String sent = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
            assertTrue(sent, sent.contains("file=share_download&code=W5N4T6"));
            assertEquals(id == R.id.iv_weixin, sent.startsWith("W5N4T6\n"));
            assertEquals("分享成功啦", ShadowToast.getTextOfLatestToast());
            assertEquals(View.GONE, panel.getVisibility());
        }
    }
}
