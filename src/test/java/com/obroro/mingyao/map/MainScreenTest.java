package com.obroro.mingyao.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;

import com.obroro.mingyao.R;
import com.obroro.mingyao.controller.callcenter.BugSubmitActivity_;
import com.obroro.mingyao.controller.callcenter.IllegallyParkActivity_;
import com.obroro.mingyao.controller.callcenter.UnlockingActivity_;
import com.obroro.mingyao.controller.callcenter.UserServiceActivity_;
import com.obroro.mingyao.controller.login.LoginActivity_;
import com.obroro.mingyao.controller.my.DepositActivity_;
import com.obroro.mingyao.controller.my.SettingActiviy_;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

public class MainScreenTest extends MapTestBase {
    private void assertStarted(Class<?> c) {
        Intent i = nextStarted(main);
        assertEquals(c.getName(), i.getComponent().getClassName());
    }

    @Test
    public void loggedOutTheLoginButtonShowsAndTappingABikeAsksToLogIn() {
        login("13800000003");
        openMap();
        waitForBikes(7);
        assertFalse(shown(R.id.btn_login));
        ctl.pause().stop();
        Activity settings = Robolectric.buildActivity(SettingActiviy_.class).setup().get();
        settings.findViewById(R.id.btn_logout).performClick();
        ctl.restart().resume();
        assertTrue(shown(R.id.btn_login));
        assertFalse(shown(R.id.btn_reserve));
        tap(marker("571000001"));
        waitForToast("请先登录");
        assertStarted(LoginActivity_.class);
        click(R.id.btn_login);
        assertStarted(LoginActivity_.class);
    }

    @Test
    public void theServiceSheetOpensItsFourScreensAndBackTwiceLeaves() {
        login("13800000003");
        openMap();
        int[] rows = {R.id.layout_unlocking, R.id.layout_trouble, R.id.layout_illegally_park, R.id.layout_more};
        Class<?>[] screens = {UnlockingActivity_.class, BugSubmitActivity_.class, IllegallyParkActivity_.class, UserServiceActivity_.class};
        for (int i = 0; i < rows.length; i++) {
            click(R.id.iv_service);
            Dialog sheet = ShadowDialog.getLatestDialog();
            assertTrue(sheet.isShowing());
            sheet.findViewById(rows[i]).performClick();
            assertFalse(sheet.isShowing());
            Intent next = nextStarted(main);
            assertEquals(screens[i].getName(), next.getComponent().getClassName());
            if (i == 1 || i == 2) assertEquals(LAT, next.getDoubleExtra("latitude", 0), 1e-6);
        }
        pressBack();
        assertEquals(app.getString(R.string.exit_hint), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());
        pressBack();
        assertTrue(main.isFinishing());
    }

    /** Logs in, lets a scan tap check the account (which keeps its deposit state), then reopens the map. */
    private void reopenAfterAccountCheck(String phone, String toast) {
        login(phone);
        openMap();
        waitFor("ride state", () -> "2".equals(com.obroro.mingyao.pref.ACache.get(app).getAsString("riding_status")));
        click(R.id.layout_scancode);
        waitForToast(toast);
        closeMap();
        openMap();
    }

    @Test
    public void theDepositBannerShowsForAnAccountWithoutDepositAndOpensTheDepositScreen() {
        reopenAfterAccountCheck("13800000001", "请完成押金认证");
        assertTrue(view(R.id.bt_go_to_deposit).isShown());
        click(R.id.bt_go_to_deposit);
        assertStarted(DepositActivity_.class);
        assertFalse(view(R.id.bt_go_to_deposit).isEnabled());
    }

    @Test
    public void noDepositBannerWhileTheDepositIsBeingRefunded() {
        reopenAfterAccountCheck("13800000004", app.getString(R.string.refounding));
        assertEquals(null, view(R.id.bt_go_to_deposit));
    }
}
