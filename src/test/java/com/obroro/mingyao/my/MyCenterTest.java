/*
 * Checks the personal centre screen for logged-out and logged-in accounts: which views show, which
 * screen each row and the avatar open, and how the credit label follows the account status from
 * the server. Most tests open the screen through center, which waits for an expected label. They
 * then click views and compare each started intent with next from MyTestBase. Server replies are
 * changed with serverAnswers before the screen opens, so the screen sees them on its first load.
 */
package com.obroro.mingyao.my;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;

import com.obroro.mingyao.R;
import com.obroro.mingyao.controller.callcenter.UserServiceActivity_;
import com.obroro.mingyao.controller.login.LoginActivity_;
import com.obroro.mingyao.controller.my.CreditActivity_;
import com.obroro.mingyao.controller.my.DepositActivity_;
import com.obroro.mingyao.controller.my.IdentityVerifyActivity_;
import com.obroro.mingyao.controller.my.InviteFriendActivity_;
import com.obroro.mingyao.controller.my.MyCenterActivity_;
import com.obroro.mingyao.controller.my.MyMsgActivity;
import com.obroro.mingyao.controller.my.MyMsgActivity_;
import com.obroro.mingyao.controller.my.MyRouteActivity_;
import com.obroro.mingyao.controller.my.PersonalDataActivity_;
import com.obroro.mingyao.controller.my.SettingActiviy_;
import com.obroro.mingyao.controller.wallet.MyWalletActivity_;
import com.obroro.mingyao.model.MsgListModel;

import org.junit.Test;

public class MyCenterTest extends MyTestBase {

    /**
     * Opens the centre and blocks until the status label equals the given text, which shows the
     * status and credit replies were both applied before callers read other views.
     */
    private MyCenterActivity_ center(String label) {
        MyCenterActivity_ c = open(MyCenterActivity_.class);
        waitFor("credit label " + label, () -> label.equals(text(c, R.id.tv_status)));
        return c;
    }

    @Test
    public void loggedOutOffersLoginAndTheInstructionsPage() {
        MyCenterActivity_ c = open(MyCenterActivity_.class);
        assertEquals(View.VISIBLE, c.findViewById(R.id.btn_login).getVisibility());
        assertEquals(View.GONE, c.findViewById(R.id.layout_nickname).getVisibility());
        assertEquals(View.GONE, c.findViewById(R.id.layout_riding_info).getVisibility());
        // Logged out, both the login button and the avatar lead to the login screen.
        click(c, R.id.btn_login);
        next(c, LoginActivity_.class);
        click(c, R.id.iv_photo);
        next(c, LoginActivity_.class);

        ViewPager pager = c.findViewById(R.id.center_view_pager);
        // The skip links switch the pager between page 0 and page 1. Page 1's list has one row per
        // entry of the explain_title array.
        click(c, R.id.skip_to_login);
        assertEquals(1, pager.getCurrentItem());
        RecyclerView explain = c.findViewById(R.id.rv_explain);
        assertEquals(c.getResources().getStringArray(R.array.explain_title).length, explain.getAdapter().getItemCount());
        click(c, R.id.skip_to_login_p);
        assertEquals(0, pager.getCurrentItem());
        // With no account, the unread-message dot stays hidden.
        assertEquals(View.GONE, c.findViewById(R.id.msg_dot).getVisibility());
    }

    @Test
    public void loggedInShowsTheProfileAndEachRowOpensItsScreen() {
        login("13800000003");
        MyCenterActivity_ c = center("已认证 信用分：103");
        assertEquals("西湖骑士", text(c, R.id.tv_nickname));
        assertEquals(View.GONE, c.findViewById(R.id.btn_login).getVisibility());
        assertEquals("3", text(c, R.id.tv_ride));
        assertEquals("410", text(c, R.id.tv_save));
        ImageView photo = c.findViewById(R.id.iv_photo);
        // The avatar loads asynchronously. Matching pixel (5, 5) to the expected colour shows the
        // account's own image arrived, not a default drawable.
        waitFor("avatar", () -> photo.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) photo.getDrawable()).getBitmap().getPixel(5, 5) == Color.parseColor("#9B6BD3"));
        waitFor("message dot", () -> c.findViewById(R.id.msg_dot).getVisibility() == View.VISIBLE);

        // Pairs of clicked view id and the activity class it must start, checked in order against
        // the next started intent.
        Object[][] rows = {{R.id.layout_my_wallet, MyWalletActivity_.class}, {R.id.layout_my_route, MyRouteActivity_.class},
                {R.id.layout_invitation, InviteFriendActivity_.class}, {R.id.layout_guide, UserServiceActivity_.class},
                {R.id.tv_status, CreditActivity_.class}, {R.id.iv_setting, SettingActiviy_.class},
                {R.id.iv_photo, PersonalDataActivity_.class}};
        for (Object[] row : rows) {
            click(c, (Integer) row[0]);
            next(c, (Class<?>) row[1]);
        }
        click(c, R.id.layout_my_msg);
        // The message row passes the loaded message list as a serializable extra under
        // MyMsgActivity.keyMsg. This account has 3 messages.
        MsgListModel.Data msgs = (MsgListModel.Data) next(c, MyMsgActivity_.class).getSerializableExtra(MyMsgActivity.keyMsg);
        assertEquals(3, msgs.getR1_MsgList().size());
    }

    /** The label and the avatar tap follow the account's state; a user without a nickname shows the masked phone. */
    @Test
    public void labelAndAvatarTapFollowTheAccountState() {
        // Each row gives an account phone, the expected status label and the screen a tap on the
        // avatar opens, so one unverified state leads to the deposit screen and the other to
        // identity verification.
        Object[][] users = { // phone, label, screen the avatar opens
                {"13800000001", "未认证 信用分：100", DepositActivity_.class},
                {"13800000002", "未认证 信用分：100", IdentityVerifyActivity_.class},
                {"13800000004", "已认证 信用分：95", PersonalDataActivity_.class}};
        for (Object[] u : users) {
            // switchUser removes the cached user info, step and refund type before logging in, so
            // nothing from the previous account carries into the label.
            switchUser((String) u[0]);
            MyCenterActivity_ c = center((String) u[1]);
            click(c, R.id.iv_photo);
            next(c, (Class<?>) u[2]);
            // Only the first account has no nickname and no rides. It alone shows the masked
            // phone, a ride count of 0 and the default head photo resource.
            if (u[0].equals("13800000001")) {
                assertEquals("138****0001", text(c, R.id.tv_nickname));
                assertEquals("0", text(c, R.id.tv_ride));
                waitFor("profile", () -> c.findViewById(R.id.msg_dot).getVisibility() == View.VISIBLE);
                assertEquals(R.drawable.headphoto, shadowOfImage(c));
            }
        }
    }

    /** A status reply with no body is passed over; an unknown status draws the label, and the avatar tap opens nothing. */
    @Test
    public void statusRepliesTheScreenCannotUseAreIgnored() throws Exception {
        login("13800000003");
        // An empty body for the status call. The profile still fills in, and settling background
        // work lets that reply be handled fully before the next screen opens.
        serverAnswers("getUserStatus", 200, "");
        MyCenterActivity_ c = open(MyCenterActivity_.class);
        waitFor("profile", () -> "西湖骑士".equals(text(c, R.id.tv_nickname)));
        settleBackgroundWork();
        idleFor(10);

        // Status 4 has no destination for the avatar. The label still shows unverified with score
        // 103, and a tap on the avatar starts nothing.
        serverAnswers("getUserStatus", 200, "{\"code\":\"10000\",\"data\":{\"R1_Status\":\"4\",\"R2_RefundType\":\"0\"}}");
        MyCenterActivity_ d = center("未认证 信用分：103");
        click(d, R.id.iv_photo);
        assertNull(nextStarted(d));
    }

    private static int shadowOfImage(Activity c) {
        // Reads, through Robolectric's drawable shadow, which resource id the avatar's drawable
        // was created from.
        return org.robolectric.Shadows.shadowOf(((ImageView) c.findViewById(R.id.iv_photo)).getDrawable()).getCreatedFromResId();
    }
}
