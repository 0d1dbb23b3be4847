/*
 * Exercises login, logout and the start pictures through the real screens. open builds and sets up
 * each activity, records its controller and idles long enough for its start. follow checks that
 * the last started intent names the expected screen and opens it from that intent, and
 * closeScreens tears every recorded controller down after each test. tap and tapAt send down and
 * up events through the window's decor view, so a touch lands on whatever view lies on top at that
 * point. Tests read the SMS code from StubServer and check the account keys in ACache; one stops
 * and restarts the server by reflection.
 */
package com.obroro.mingyao.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.obroro.mingyao.AppTestSupport;
import com.obroro.mingyao.R;
import com.obroro.mingyao.controller.WelcomeActivity;
import com.obroro.mingyao.controller.login.LoginActivity_;
import com.obroro.mingyao.controller.main.MainActivity_;
import com.obroro.mingyao.controller.my.MyCenterActivity_;
import com.obroro.mingyao.controller.my.SettingActiviy_;
import com.obroro.mingyao.pref.ACache;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import stubserver.StubServer;

public class LoginTest extends AppTestSupport {
    private static final String PHONE = "13800000001";
    /**
     * Controllers in the order open built them; later screens sit on top of earlier ones.
     */
    private final List<ActivityController<?>> opened = new ArrayList<>();

    @After
    public void closeScreens() {
        // Closes from the newest back, so each screen is torn down before the one it was opened
        // from.
        for (int i = opened.size() - 1; i >= 0; i--) opened.get(i).pause().stop().destroy();
    }

    private <T extends Activity> ActivityController<T> open(Class<T> c, Intent intent) {
        ActivityController<T> ctl = Robolectric.buildActivity(c, intent).setup();
        opened.add(ctl);
        idleFor(c == WelcomeActivity.class ? 3000 : 500); // the splash's time
        return ctl;
    }

    /** Opens the screen the activity started last, checking which one it is. */
    private <T extends Activity> T follow(Activity from, Class<T> c) {
        // nextStarted takes the next intent the activity started; the assertion fails the test if
        // it is not the expected screen.
        Intent next = nextStarted(from);
        assertEquals(c.getName(), next.getComponent().getClassName());
        // Opening from the same intent carries its extras over, and open registers the screen for
        // cleanup.
        return open(c, next).get();
    }

    private static void type(Activity a, int id, String text) {
        ((TextView) a.findViewById(id)).setText(text);
    }

    private static void click(Activity a, int id) {
        a.findViewById(id).performClick();
    }

    /** A finger's tap at the middle of the view, through the window as the screen passes it on. */
    private static void tap(Activity a, View v) {
        // The centre in window coordinates: a 40 by 20 view at (100, 200) is tapped at (120, 210).
        int[] xy = new int[2];
        v.getLocationInWindow(xy);
        tapAt(a, xy[0] + v.getWidth() / 2f, xy[1] + v.getHeight() / 2f);
    }

    private static void tapAt(Activity a, float x, float y) {
        // Both events share the down time t, and the up follows 40 ms later, so they read as a
        // short tap.
        long t = SystemClock.uptimeMillis();
        View root = a.getWindow().getDecorView();
        // Dispatching through the decor view lets hit testing pick the view, unlike performClick,
        // so a view covered by another does not get the tap.
        root.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        root.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, x, y, 0));
        // Lets the click handlers the tap posted run.
        idleFor(100);
    }

    /**
     * Types the number, asks for a code and waits for the code-sent toast; returns the same screen
     * so calls can chain.
     */
    private LoginActivity_ askCode(LoginActivity_ login, String phone) {
        type(login, R.id.et_phone, phone);
        click(login, R.id.tv_verify);
        waitForToast("验证码已发送");
        return login;
    }

    @Test
    public void loginFromTheMainScreenStoresTheAccountAndTheLoginButtonGoes() {
        ActivityController<MainActivity_> main = open(MainActivity_.class, null);
        View loginButton = main.get().findViewById(R.id.btn_login);
        assertEquals(View.VISIBLE, loginButton.getVisibility());
        loginButton.performClick();
        LoginActivity_ login = askCode(follow(main.get(), LoginActivity_.class), PHONE);
        TextView verify = login.findViewById(R.id.tv_verify);
        // Once a code is sent, the button is disabled and shows a 60-second countdown.
        assertFalse(verify.isEnabled());
        assertEquals("60s后重发", verify.getText().toString());
        // lastSmsCode returns the code the server issued for this number.
        type(login, R.id.et_code, StubServer.lastSmsCode(PHONE));
        click(login, R.id.btn_login);
        // The screen finishes once the login reply is handled.
        waitFor("login to finish", login::isFinishing);

        ACache cache = ACache.get(app);
        // The token varies, so only its presence is checked; the id, phone and deposit come from
        // the server's account for this number.
        assertNotNull(cache.getAsString("access_token"));
        assertEquals("1001", cache.getAsString("user_id"));
        assertEquals(PHONE, cache.getAsString("user_phone"));
        assertEquals("199.00", cache.getAsString("foregift")); // the deposit the server charges
        // A pause and resume makes the main screen show the logged-in state.
        main.pause().resume();
        assertEquals(View.GONE, loginButton.getVisibility());
    }

    @Test
    public void badInputWrongCodeAndServerDownAreRefusedWithTheirReasons() throws Exception {
        LoginActivity_ login = open(LoginActivity_.class, null).get();
        // Ten digits, one short of a mobile number.
        type(login, R.id.et_phone, "1380000000");
        click(login, R.id.tv_verify);
        waitForToast("请输入正确的手机号");
        askCode(login, PHONE);
        // Logging in with an empty code field is refused with the enter-code toast.
        click(login, R.id.btn_login);
        waitForToast("请输入验证码");

        String code = StubServer.lastSmsCode(PHONE);
        // Keeps the length and changes the last digit to the next one mod 10, so the code is
        // always wrong: 482917 becomes 482918 and 482919 becomes 482910. This needs a six-digit
        // code.
        type(login, R.id.et_code, code.substring(0, 5) + (char) ('0' + (code.charAt(5) - '0' + 1) % 10));
        click(login, R.id.btn_login);
        waitForToast("验证码错误");
        // A wrong code leaves the screen open and stores no token.
        assertFalse(login.isFinishing());
        assertNull(ACache.get(app).getAsString("access_token"));

        // AppTestSupport keeps the running StubServer in its static field server, and StubServer
        // holds its HttpServer in http.
        Field f = AppTestSupport.class.getDeclaredField("server"), h = StubServer.class.getDeclaredField("http");
        f.setAccessible(true);
        h.setAccessible(true);
        ((HttpServer) h.get(f.get(null))).stop(0);
        try {
            type(login, R.id.et_code, code);
            click(login, R.id.btn_login);
            assertTrue(ShadowDialog.getLatestDialog().isShowing()); // the loading text while the call runs
            waitForToast("网络连接失败，请检查网络后重试");
            // The loading dialog closes on failure, and the screen stays open.
            assertFalse(ShadowDialog.getLatestDialog().isShowing());
            assertFalse(login.isFinishing());
        } finally {
            // Runs even if an assertion fails: a new StubServer on the same port replaces the
            // stopped one, so the app's server address stays valid for later tests.
            f.set(null, new StubServer(((HttpServer) h.get(f.get(null))).getAddress().getPort()).start());
        }
    }

    @Test
    public void logoutFromSettingsClearsTheAccountAndTheMainScreenShowsLoggedOut() {
        // Logs in without the screens, leaving the account in the cache.
        login(PHONE);
        ACache cache = ACache.get(app);
        cache.put("0", "1"); // the account status the main screen stored: deposit still to pay
        ActivityController<MainActivity_> main = open(MainActivity_.class, null);
        View loginButton = main.get().findViewById(R.id.btn_login);
        View depositBanner = main.get().findViewById(R.id.bt_go_to_deposit);
        // Logged in, so there is no login button, and the stored status brings up the deposit
        // banner.
        assertEquals(View.GONE, loginButton.getVisibility());
        assertTrue(depositBanner.isShown());

        main.get().findViewById(R.id.iv_my).performClick();
        MyCenterActivity_ center = follow(main.get(), MyCenterActivity_.class);
        // The centre screen covers the map, so the map is paused and stopped as Android would.
        main.pause().stop();
        click(center, R.id.iv_setting);
        SettingActiviy_ setting = follow(center, SettingActiviy_.class);
        click(setting, R.id.btn_logout);
        waitForToast("已退出登录");
        // Logout closes the settings screen.
        assertTrue(setting.isFinishing());
        // Every account key is gone, the stored status included.
        for (String key : new String[]{"access_token", "user_id", "user_phone", "foregift", "0"})
            assertNull(key, cache.getAsString(key));
        assertFalse(depositBanner.isShown()); // the main screen heard "LOG_OUT"

        // Settings starts the main screen with CLEAR_TOP set.
        Intent back = nextStarted(setting);
        assertEquals(MainActivity_.class.getName(), back.getComponent().getClassName());
        assertTrue((back.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        // Delivering the intent to the existing controller keeps loginButton pointing at the live
        // view.
        main.newIntent(back).restart().resume();
        assertEquals(View.VISIBLE, loginButton.getVisibility());
    }

    @Test
    public void startPicturesLoadFromTheServerWithDotsSkipAndTapToClose() {
        ACache.get(app).put("first", "1"); // the guide was seen on an earlier run
        // The welcome screen moves on to the main screen after its splash time.
        MainActivity_ main = follow(open(WelcomeActivity.class, null).get(), MainActivity_.class);
        View overlay = main.findViewById(R.id.layout_views);
        waitFor("pictures", () -> overlay.getVisibility() == View.VISIBLE);
        ViewPager pager = main.findViewById(R.id.vp_pics);
        // Three pictures, as the server lists them.
        assertEquals(3, pager.getAdapter().getCount());
        // Each page of the pager is an ImageView, and all of them have drawables once the images
        // are loaded.
        waitFor("pictures drawn", () -> {
            for (int i = 0; i < pager.getChildCount(); i++)
                if (((ImageView) pager.getChildAt(i)).getDrawable() == null) return false;
            return true;
        });
        ViewGroup dots = main.findViewById(R.id.ll_indicator);
        // The indicator holds spare dots: only one per picture, the first three, is visible.
        for (int i = 0; i < dots.getChildCount(); i++)
            assertEquals("dot " + i, i < 3 ? View.VISIBLE : View.GONE, dots.getChildAt(i).getVisibility());
        assertFalse(dots.getChildAt(0).isEnabled()); // the current one

        // A real tap on the third dot moves the pager to page 2 and makes that dot the disabled,
        // current one.
        tap(main, dots.getChildAt(2));
        assertEquals(2, pager.getCurrentItem());
        assertFalse(dots.getChildAt(2).isEnabled());
        assertTrue(dots.getChildAt(0).isEnabled());
        pager.setCurrentItem(1); // a swipe
        // Lets the page change reach the indicator before it is checked.
        idleFor(500);
        assertFalse(dots.getChildAt(1).isEnabled());
        assertTrue(dots.getChildAt(2).isEnabled());
        // The skip button hides the overlay.
        tap(main, main.findViewById(R.id.iv_skip));
        assertEquals(View.GONE, overlay.getVisibility());
        assertEquals("false", ACache.get(app).getAsString("showpic")); // once per launch

        // Launches again from the splash, and the pictures show anew.
        MainActivity_ again = follow(open(WelcomeActivity.class, null).get(), MainActivity_.class);
        View overlay2 = again.findViewById(R.id.layout_views);
        waitFor("pictures again", () -> overlay2.getVisibility() == View.VISIBLE);
        // Aims near the overlay's lower left corner, 10 px in from each edge.
        int[] xy = new int[2];
        overlay2.getLocationInWindow(xy);
        tapAt(again, xy[0] + 10, xy[1] + overlay2.getHeight() - 10); // the dark frame below the pictures
        // A tap outside the pictures closes the overlay too.
        assertEquals(View.GONE, overlay2.getVisibility());
    }
}
