/*
 * Drives a ride from unlock to settlement through Robolectric, on top of the LockTestBase helpers.
 * unlockOverBluetooth and backToTheMap put the rider on the map's riding panel, reply and expect
 * script the lock's side, and riding() reads the account's current ride from the server. Checks
 * compare the text on each screen with server figures, so one test ties the finish screen's cost,
 * the red packet and the balance together. The last two tests drive TimerService directly: its
 * polling runs on one thread and ends after destroy, and ride queries that are refused or fail
 * only log.
 */
package com.obroro.mingyao.lock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Service;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.obroro.mingyao.R;
import com.obroro.mingyao.controller.lock.CloseAccountByBluetoothActivity_;
import com.obroro.mingyao.controller.lock.RideFinishActivity_;
import com.obroro.mingyao.controller.lock.TimerService;
import com.obroro.mingyao.controller.map.ShareDialog;
import com.obroro.mingyao.controller.my.RouteDetailActivity;
import com.obroro.mingyao.http.ApiCallback;
import com.obroro.mingyao.http.ApiHelper;
import com.obroro.mingyao.http.core.HttpResponse;
import com.obroro.mingyao.model.UserStatusModel;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;


public class RideTest extends LockTestBase {
    /**
     * Casts to TextView, so the id must name a TextView on that screen; it reads the text as shown
     * right now, so callers wait for asynchronous fills first.
     */
    private String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void rideIsTrackedEndsWhenTheLockShutsAndTheFinishScreenPaysTheRedPacketShowsTheRouteAndShares() throws Exception {
        backToTheMap(unlockOverBluetooth());

        reply(5, 8, 1, 0); // the rider shuts the lock
        waitFor("order ended", () -> riding().getR5_Status() == 0);
        // Robolectric does not pause the map when another activity is built, so the test pauses it
        // to match a real screen change.
        mainCtl.pause();
        // Built from the intent the map itself started, so the finish screen gets the extras the
        // app passed.
        Activity finish = Robolectric.buildActivity(RideFinishActivity_.class, started(main(), RideFinishActivity_.class)).setup().get();
        // Waiting for the balance's currency suffix, rather than a fixed delay, marks that the
        // ride figures have arrived.
        waitFor("ride figures", () -> text(finish, R.id.tv_balance).endsWith("元"));
        assertEquals("0.00", text(finish, R.id.tv_ride_cost)); // a 30-minute coupon covered it
        // The ride time depends on elapsed time, so only its form, digits followed by the minutes
        // sign, is checked.
        assertTrue(text(finish, R.id.tv_ride_time).matches("\\d+分"));
        assertEquals("20.00元", text(finish, R.id.tv_balance));

        // Lets delayed work run before polling for the gift layout.
        idleFor(1000);
        waitFor("red packet", () -> finish.findViewById(R.id.layout_gift).getVisibility() == View.VISIBLE);
        finish.findViewById(R.id.bt_open).performClick();
        waitForToast("领取成功");
        assertEquals("2.50", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tv_gift_amount)).getText().toString());
        // A one-element array lets the callback hand its result to the waitFor lambda, since
        // captured locals must be effectively final.
        String[] balance = {null};
        new ApiHelper(app).getUserStatus(userId, null, "", new ApiCallback<UserStatusModel>() {
            @Override
            protected void onApiCallback(HttpResponse r, UserStatusModel d) {
                balance[0] = d.getData().getR3_Balance();
            }
        });
        waitFor("balance", () -> balance[0] != null);
        // The 20.00 balance before the packet plus the 2.50 shown in the dialog gives 22.50, so
        // the server credited the packet and not only the screen.
        assertEquals("22.50", balance[0]);
        // Closing the gift dialog first makes the share dialog the latest one below.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_gift_close).performClick();

        finish.findViewById(R.id.layout_route).performClick();
        Activity route = Robolectric.buildActivity(RouteDetailActivity.class, started(finish, RouteDetailActivity.class)).setup().get();
        assertEquals(BIKE, text(route, R.id.tv_route_bike));
        // Matches the 0.00 ride cost on the finish screen.
        assertEquals("0.00元", text(route, R.id.tv_route_cost));

        finish.findViewById(R.id.tv_share).performClick();
        Dialog share = ShadowDialog.getLatestDialog();
        assertTrue(share instanceof ShareDialog);
        share.findViewById(R.id.iv_weixin).performClick();
        // The share button starts a chooser that wraps the send intent under EXTRA_INTENT.
        Intent chooser = nextStarted(finish);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // The shared text is also the failure message, so a mismatch shows what was sent.
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT), send.getStringExtra(Intent.EXTRA_TEXT).contains("code=W5N4T6"));
        assertEquals("分享成功啦", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void settleOverBluetoothFromTheRidingPanelEndsTheOrderWhenTheLockIsShut() throws Exception {
        backToTheMap(unlockOverBluetooth());
        // The reserve button on the riding panel opens the Bluetooth settle screen.
        main().findViewById(R.id.btn_reserve).performClick();
        Intent i = started(main(), CloseAccountByBluetoothActivity_.class);
        mainCtl.pause();
        Activity close = Robolectric.buildActivity(CloseAccountByBluetoothActivity_.class, i).setup().get();
        // Gives the settle screen time to start its lock exchange before the first expect.
        idleFor(600);
        // Two expect/reply rounds script the lock's side in order; the first reply carries the
        // four TOKEN bytes.
        expect(6, 1);
        reply(6, 2, 4, TOKEN[0], TOKEN[1], TOKEN[2], TOKEN[3]);
        expect(5, 0x0E);
        reply(5, 0x0F, 0, 1); // still open
        // While the lock reports open, the screen shows the lock-open message and does not settle.
        assertEquals(app.getString(R.string.close_account_lock_open), text(close, R.id.tv_msg));
        reply(5, 0x0F, 1, 1); // shut
        waitFor("settled", () -> text(close, R.id.tv_msg).equals(app.getString(R.string.close_account_success)));
        // The settled amount equals the 1.00元 estimate the riding panel shows.
        assertEquals("1.00元", text(close, R.id.tv_amount));
        // The screen sets RESULT_OK, and the server order is ended as well.
        assertEquals(Activity.RESULT_OK, shadowOf(close).getResultCode());
        assertEquals(0, riding().getR5_Status());
    }

    @Test
    public void theTimerPollsFromOneThreadAsksForItsIntentBackAndStopEndsThePolling() {
        userId = login("13800000003");
        // Called twice on purpose: the poller count below must stay at one.
        TimerService.getConnet(app);
        TimerService.getConnet(app);
        runTimer();
        assertEquals(1, pollers());
        // START_REDELIVER_INTENT asks Android to restart the service after a kill and hand it the
        // last intent again.
        assertEquals(Service.START_REDELIVER_INTENT, timer.get().onStartCommand(new Intent(), 0, 3));
        TimerService.stop(app);
        // stop only requests the stop; the shadow records it but does not destroy the service,
        // hence the manual destroy below.
        assertEquals(TimerService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        timer.destroy(); // as Android does
        timer = null;
        // Polling ends only after onDestroy, so the count is polled until it reaches zero.
        waitFor("polling ends", () -> pollers() == 0);
    }

    @Test
    public void rideQueriesThatAreRefusedOrFailEndQuietly() throws Exception {
        // Created but not started, so only the direct calls below query the server.
        TimerService t = Robolectric.buildService(TimerService.class).create().get();
        t.getHttp(); // no one logged in: the server refuses
        // The refusal path logs the ride-ended message under the evenbus tag; its presence is the
        // whole check.
        waitFor("refusal", () -> ShadowLog.getLogsForTag("evenbus").stream().anyMatch(l -> l.msg.equals("发送骑行结束的信息")));
        serverDown();
        t.getride();
        // With the server down, the failure path logs a message that begins with the ride status
        // code text.
        waitFor("failure", () -> ShadowLog.getLogsForTag("evenbus").stream().anyMatch(l -> l.msg.startsWith("获取骑行状态 code")));
    }
}
