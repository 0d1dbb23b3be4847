/*
 * Follows a reservation through its lifecycle on the map: the countdown running out, the screen
 * being destroyed and reopened, a reservation made from another device being taken up, and the
 * back key and scan button while the countdown runs. App-side state is read from the ACache keys
 * "book_flag" and "riding_status", and server-side state through reservation("1003"). Where the
 * map must load before the server's first answer, tests open it with openMapBeforeReplies.
 */
package com.obroro.mingyao.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.TextView;

import com.obroro.mingyao.R;
import com.obroro.mingyao.controller.zxing.scan.MipcaCaptureActivity;
import com.obroro.mingyao.http.ApiCallback;
import com.obroro.mingyao.http.ApiHelper;
import com.obroro.mingyao.http.core.HttpResponse;
import com.obroro.mingyao.model.ReserveModel;
import com.obroro.mingyao.pref.ACache;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class ReservationTest extends MapTestBase {

    @Test
    public void theCountdownsEndCancelsTheReservation() {
        login("13800000003");
        openMap();
        waitForBikes(7);
        reserve("571000007");
        // Fifteen minutes, 900000 ms, of virtual time pass so the countdown ends, and the app must
        // cancel the reservation and clear book_flag.
        idleFor(15 * 60 * 1000);
        waitForToast("预约已自动取消");
        assertTrue(shown(R.id.layout_reserve));
        assertFalse(shown(R.id.layout_count_down));
        assertEquals(null, ACache.get(app).getAsObject("book_flag"));
    }

    @Test
    public void reopeningTheAppRestoresTheCountdownAndRouteAndTheBackKeyCancelsOnTheServer() {
        login("13800000003");
        openMap();
        waitForBikes(7);
        reserve("571000001");
        // The screen is destroyed after saving state, then reopened; the restore counts only when
        // the countdown, the end marker and a CheckReserveModel in book_flag are all present.
        closeMap();
        openMapBeforeReplies();
        waitFor("restored reservation", () -> shown(R.id.layout_count_down) && marker("终点") != null
                && ACache.get(app).getAsObject("book_flag") instanceof com.obroro.mingyao.model.CheckReserveModel);
        assertNotNull(marker("起点"));
        assertTrue(shown(R.id.layout_pop));
        assertEquals("571000001", ((TextView) view(R.id.tv_reserve_bike)).getText().toString());

        // With a reservation running, the back key asks "取消预定"; confirming must cancel on the
        // server as well as finish the screen.
        pressBack();
        assertEquals("取消预定", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tv_dialog_title)).getText().toString());
        answer(true);
        waitFor("app closed", () -> main.isFinishing());
        assertEquals("当前没有预约", reservation("1003"));
    }

    /** Reserves the bike from another device; returns the expiry (seconds). */
    private long reserveElsewhere(String bike) {
        // A one-element array lets the anonymous callback hand the expiry back; it stays 0 until
        // the server answers, which is what the wait below polls.
        long[] expiry = {0};
        new ApiHelper(app).reserveBike("1003", bike, null, "", new ApiCallback<ReserveModel>() {
            @Override
            protected void onApiCallback(HttpResponse r, ReserveModel d) {
                expiry[0] = d.getData().getR1_Timestamp();
            }
        });
        waitFor("reserved", () -> expiry[0] > 0);
        return expiry[0];
    }

    @Test
    public void aReservationMadeElsewhereAndStillRunningIsTakenUpWhenTheMapLoads() {
        login("13800000003");
        long expiry = reserveElsewhere("571000003");
        openMapBeforeReplies();
        // book_flag holds the expiry in milliseconds as a string, so a server expiry of 2000
        // seconds must appear as "2000000".
        waitFor("reservation taken up", () -> String.valueOf(expiry * 1000).equals(ACache.get(app).getAsString("book_flag")));
        // isBook must also report the reservation as active once it has been taken up.
        assertTrue(com.obroro.mingyao.controller.main.CamelBikeFragment.isBook(ACache.get(app), ""));
    }

    @Test
    public void aReservationMadeElsewhereIsTakenUpAfterARunThatKnewNoRideWasOn() {
        login("13800000003");
        long expiry = reserveElsewhere("571000003");
        ACache.get(app).put("riding_status", "2"); // the last run was ended by the system after its ride check
        openMapBeforeReplies();
        waitFor("reservation taken up", () -> String.valueOf(expiry * 1000).equals(ACache.get(app).getAsString("book_flag")));
    }

    @Test
    public void backKeptTheReservationThenScanCancelsItAndOpensTheScannerWithoutLeaving() {
        // Camera permission is granted up front so the scan button can start the scanner screen
        // instead of asking for it.
        shadowOf(app).grantPermissions(android.Manifest.permission.CAMERA);
        login("13800000003");
        openMap();
        waitForBikes(7);
        // Waits for the ride check to store "2" before reserving.
        waitFor("ride state", () -> "2".equals(ACache.get(app).getAsString("riding_status")));
        reserve("571000001");
        // Back with the dialog declined keeps the countdown; scanning must then cancel the
        // reservation on the server and open the scanner while the main screen stays unfinished
        // after background work settles.
        pressBack();
        answer(false);                             // the reservation is kept
        assertTrue(shown(R.id.layout_count_down));
        click(R.id.layout_scancode);
        started(main, MipcaCaptureActivity.class);
        waitFor("cancelled on the server", () -> "当前没有预约".equals(reservation("1003")));
        settleBackgroundWork();
        idleFor(10);
        assertFalse(main.isFinishing());
    }
}
