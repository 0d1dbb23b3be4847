/*
 * Checks the map screen through the MapTestBase helpers, which hold the activity (main) and its
 * controller (ctl) and offer openMap, closeMap, click, tap, view and shown. Tests log in through a
 * helper, open the map, drive taps and read which screen was started next; several wait for the
 * server's seven bikes. Later tests cover timing: replies that arrive after the map is gone, a
 * ride check with an empty body, and a Bluetooth ride. In that ride, the lock's reports arrive as
 * encrypted hex broadcasts while the finish call fails once and then succeeds.
 */
package com.obroro.mingyao.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.obroro.mingyao.R;
import com.obroro.mingyao.controller.bluetooth.BluetoothLeService;
import com.obroro.mingyao.controller.callcenter.BugSubmitActivity_;
import com.obroro.mingyao.controller.callcenter.IllegallyParkActivity_;
import com.obroro.mingyao.controller.callcenter.UnlockingActivity_;
import com.obroro.mingyao.controller.callcenter.UserServiceActivity_;
import com.obroro.mingyao.controller.login.LoginActivity_;
import com.obroro.mingyao.controller.my.DepositActivity_;
import com.obroro.mingyao.controller.lock.RideFinishActivity_;
import com.obroro.mingyao.controller.my.SettingActiviy_;
import com.obroro.mingyao.controller.zxing.scan.MipcaCaptureActivity;
import com.obroro.mingyao.http.ApiCallback;
import com.obroro.mingyao.lock.LockTestBase;
import com.obroro.mingyao.http.ApiHelper;
import com.obroro.mingyao.http.core.HttpResponse;
import com.obroro.mingyao.model.BOderModel;
import com.obroro.mingyao.model.BaseDTOModel;
import com.obroro.mingyao.pref.ACache;
import com.obroro.mingyao.util.HexUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import javax.crypto.Cipher;

import stubserver.StubServer;

public class MainScreenTest extends MapTestBase {
    /**
     * Takes the next intent the map started and checks that it opens class c; if nothing was
     * started, the test fails.
     */
    private void assertStarted(Class<?> c) {
        Intent i = nextStarted(main);
        assertEquals(c.getName(), i.getComponent().getClassName());
    }

    @Test
    public void loggedOutTheLoginButtonShowsAndTappingABikeAsksToLogIn() {
        login("13800000003");
        openMap();
        // Waits for the seven bike markers.
        waitForBikes(7);
        assertFalse(shown(R.id.btn_login));
        // The map is stopped while the settings screen logs out, so it can only learn of the
        // logout on restart.
        ctl.pause().stop();
        Activity settings = Robolectric.buildActivity(SettingActiviy_.class).setup().get();
        settings.findViewById(R.id.btn_logout).performClick();
        ctl.restart().resume();
        // Back on the map, the logged-out state shows: a login button and no reserve button.
        assertTrue(shown(R.id.btn_login));
        assertFalse(shown(R.id.btn_reserve));
        // A bike tap while logged out shows the log-in toast and opens the login screen.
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
        // Rows and screens pair up by index.
        int[] rows = {R.id.layout_unlocking, R.id.layout_trouble, R.id.layout_illegally_park, R.id.layout_more};
        Class<?>[] screens = {UnlockingActivity_.class, BugSubmitActivity_.class, IllegallyParkActivity_.class, UserServiceActivity_.class};
        for (int i = 0; i < rows.length; i++) {
            click(R.id.iv_service);
            Dialog sheet = ShadowDialog.getLatestDialog();
            assertTrue(sheet.isShowing());
            sheet.findViewById(rows[i]).performClick();
            // Choosing a row closes the sheet before the screen starts.
            assertFalse(sheet.isShowing());
            Intent next = nextStarted(main);
            assertEquals(screens[i].getName(), next.getComponent().getClassName());
            // Only rows 1 and 2, the trouble and illegal-parking screens, get the map's latitude,
            // compared within 1e-6.
            if (i == 1 || i == 2) assertEquals(LAT, next.getDoubleExtra("latitude", 0), 1e-6);
        }
        // The first back only warns with the exit hint; a second back finishes the map.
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
        // riding_status becomes 2 once the map's ride check finds no ride.
        waitFor("ride state", () -> "2".equals(com.obroro.mingyao.pref.ACache.get(app).getAsString("riding_status")));
        // The scan tap triggers the account check, whose toast names the deposit state.
        click(R.id.layout_scancode);
        waitForToast(toast);
        // Reopening lets the new map read the state the check stored.
        closeMap();
        openMap();
    }

    @Test
    public void theDepositBannerShowsForAnAccountWithoutDepositAndOpensTheDepositScreen() {
        // An account without a deposit gets the banner, which opens the deposit screen.
        reopenAfterAccountCheck("13800000001", "请完成押金认证");
        assertTrue(view(R.id.bt_go_to_deposit).isShown());
        click(R.id.bt_go_to_deposit);
        assertStarted(DepositActivity_.class);
        // After the tap, the banner button is disabled.
        assertFalse(view(R.id.bt_go_to_deposit).isEnabled());
    }

    @Test
    public void noDepositBannerWhileTheDepositIsBeingRefunded() {
        reopenAfterAccountCheck("13800000004", app.getString(R.string.refounding));
        // During a refund the banner view is not in the layout at all, so view returns null.
        assertEquals(null, view(R.id.bt_go_to_deposit));
    }

    /**
     * Runs on a 411 by 891 dp screen.
     */
    @Test
    @Config(qualifiers = "w411dp-h891dp")
    public void theScanButtonLiesWholeInsideTheWindowUnderTheRoundButtons() {
        openMap();
        View scan = view(R.id.layout_scancode);
        int[] at = new int[2], above = new int[2];
        scan.getLocationInWindow(at);
        view(R.id.iv_my_position).getLocationInWindow(above);
        // The scan button has a height, and its bottom lies within the window.
        assertTrue(scan.getHeight() > 0 && at[1] + scan.getHeight() <= main.getWindow().getDecorView().getHeight());
        // Its top is at or below the bottom of the my-position button.
        assertTrue(at[1] >= above[1] + view(R.id.iv_my_position).getHeight());
    }

    @Test
    public void aLoginAfterLeavingLoggedOutLetsScanOpenTheScannerAndNoRideFinishOpensLater() {
        // Camera permission is granted up front, so the scan tap can open the scanner.
        shadowOf(app).grantPermissions(android.Manifest.permission.CAMERA);
        ACache cache = ACache.get(app);
        openMap();
        closeMap(); // left while logged out
        openMap();
        click(R.id.btn_login);
        Intent next = nextStarted(main);
        assertEquals(LoginActivity_.class.getName(), next.getComponent().getClassName());
        // The map is paused, and login is built from the intent the map started.
        ctl.pause();
        LoginActivity_ login = Robolectric.buildActivity(LoginActivity_.class, next).setup().get();
        ((TextView) login.findViewById(R.id.et_phone)).setText("13800000005");
        login.findViewById(R.id.tv_verify).performClick();
        waitForToast("验证码已发送");
        ((TextView) login.findViewById(R.id.et_code)).setText(StubServer.lastSmsCode("13800000005"));
        login.findViewById(R.id.btn_login).performClick();
        waitFor("login", login::isFinishing);
        // Resuming the map after login makes it check the account again.
        ctl.resume();
        waitFor("ride state", () -> "2".equals(cache.getAsString("riding_status")));
        click(R.id.layout_scancode);
        // A logged-in account whose ride check is done gets the scanner.
        started(main, MipcaCaptureActivity.class);

        closeMap();
        // Reopening must not start the finish screen, since no ride happened.
        openMap();
        waitFor("ride state", () -> "2".equals(cache.getAsString("riding_status")));
        // Drains every queued started intent; none may be the finish screen.
        for (Intent i; (i = nextStarted(main)) != null; )
            assertFalse(i.getComponent() != null && RideFinishActivity_.class.getName().equals(i.getComponent().getClassName()));
    }

    @Test
    public void leavingTheMapWhileTheNearbyBikesReplyIsUnderWayEndsWithoutACrash() throws Exception {
        login("13800000003");
        synchronized (StubServer.class) { // the server stand-in answers under this lock
            launch();
            // loadingBikes confirms that the nearby bikes call is in flight while the server is
            // held.
            assertTrue(loadingBikes());
            // Two backs leave the map, which is then destroyed while the reply is still blocked.
            pressBack();
            pressBack();
            ctl.pause().stop().destroy();
        }
        // Leaving the block frees the server; settleBackgroundWork and the idle deliver the
        // replies, and the test passes if nothing throws.
        settleBackgroundWork();
        idleFor(100); // the replies land on the destroyed screen
    }

    @Test
    public void aStartWhoseRideCheckGetsAReplyWithoutABodyGoesOn() throws Exception {
        login("13800000003");
        ACache.get(app).put("showpic", "true");   // as the splash leaves it
        // serverAnswers makes getRiding answer 200 with an empty body until the try block closes
        // it.
        try (AutoCloseable empty = serverAnswers("getRiding", 200, "")) {
            openMap();
            settleBackgroundWork();
            idleFor(10);
        }
        // After the empty reply, the map still loads its seven bikes.
        waitForBikes(7);
    }

    /**
     * The cache key the order id is stored under.
     */
    private static final String ORDER = com.obroro.mingyao.Config.p2_LogId;

    /** The lock's reply as the Bluetooth service hands it on: encrypted with the key, in hex. */
    private void lockSays(int... data) throws Exception {
        // The data is padded with zeros to one 16-byte AES block, then encrypted.
        byte[] b = LockTestBase.aes(Cipher.ENCRYPT_MODE, java.util.Arrays.copyOf(LockTestBase.bytes(data), 16));
        // Sent as hex in the data extra of the broadcast the map listens for.
        app.sendBroadcast(new Intent(BluetoothLeService.ACTION_BLE_REAL_DATA).putExtra("data", HexUtils.bytesToHexString(b)));
        // Lets the receiver handle it.
        idleFor(10);
    }

    @Test
    public void aRideOnABluetoothLockListensOnceAndALockShutThatCannotReachTheServerKeepsTheOrder() throws Exception {
        String user = login("13800000003");
        ApiHelper api = new ApiHelper(app);
        // order[0] takes the created order id, and order[1] takes the update's reply code.
        String[] order = {null, null};
        // The update is chained inside the create callback, so it uses the new order id.
        api.createBluetoothOrder(user, "571000002", null, "", new ApiCallback<BOderModel>() {
            @Override
            protected void onApiCallback(HttpResponse r, BOderModel d) {
                order[0] = d.getData().getData();
                api.updateBluetoothOrder(user, order[0], "571000002", null, "", new ApiCallback<BaseDTOModel>() {
                    @Override
                    protected void onApiCallback(HttpResponse r, BaseDTOModel d) {
                        order[1] = d.code;
                    }
                });
            }
        });
        // Code 10000 from the update is taken as the ride having begun.
        waitFor("ride begun", () -> "10000".equals(order[1]));
        ACache cache = ACache.get(app);            // as the unlock screen leaves it
        cache.put(ORDER, order[0]);
        cache.put("denumber", "571000002");
        cache.put("KEY", LockTestBase.KEY);
        cache.put("riding_status", "1");
        // The map's bind to BluetoothLeService now gets this service's binder.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BluetoothLeService.class),
                Robolectric.setupService(BluetoothLeService.class).onBind(null));
        openMap();
        // Repeated pause and resume must not add receivers: exactly one listens for the lock's
        // data.
        ctl.pause().resume().pause().resume();
        assertEquals(1, shadowOf(app).getReceiversForIntent(new Intent(BluetoothLeService.ACTION_BLE_REAL_DATA)).size());

        // finishOrder answers status 0 with no body while the block is open, as if the server were
        // unreachable.
        try (AutoCloseable offline = serverAnswers("finishOrder", 0, "")) {
            lockSays(5, 8, 1, 0);                   // the rider shuts the lock
            settleBackgroundWork();
            idleFor(10);
        }
        // A failed finish keeps the order id and riding status 1, so the next report can try
        // again.
        assertEquals(order[0], cache.getAsString(ORDER));
        assertEquals("1", cache.getAsString("riding_status"));
        lockSays(5, 8, 1, 0);                       // the lock's next report
        // With the server back, the second report ends the order: the id is removed and the status
        // becomes 2.
        waitFor("order ended", () -> cache.getAsString(ORDER) == null && "2".equals(cache.getAsString("riding_status")));
    }
}
