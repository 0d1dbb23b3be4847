/*
 * Covers the unlock screen from the scanned code to an open lock. A scan yields the intent for
 * LockingActivity_ with the code in its url extra. From there the screen either unlocks over
 * Bluetooth, scripted by the LockTestBase helpers and the shadowed adapter, or falls back to a
 * network unlock that polls the server. Some tests switch Bluetooth off, make BluetoothLeService
 * unbindable, or stop the server before or after setup. One edits the stub server's bike state by
 * reflection so that a permission request fails once.
 */
package com.obroro.mingyao.lock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.ComponentName;
import android.content.Intent;
import android.widget.TextView;

import com.obroro.mingyao.App;
import com.obroro.mingyao.R;
import com.obroro.mingyao.controller.bluetooth.BluetoothLeService;
import com.obroro.mingyao.controller.lock.LockingActivity_;
import com.obroro.mingyao.pref.ACache;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import stubserver.StubServer;

public class UnlockTest extends LockTestBase {
    @Test
    public void scannerSkipsAFrameWithoutCodeAndATooShortCodeShowsTheWrongCodeMessage() throws Exception {
        // The scanner passes even a too-short code on unchanged in the url extra; the screen, not
        // the scanner, rejects it.
        Intent i = scan("57100");
        assertEquals(LockingActivity_.class.getName(), i.getComponent().getClassName());
        assertEquals("57100", i.getStringExtra("url"));
        ActivityController<LockingActivity_> lock = Robolectric.buildActivity(LockingActivity_.class, i).setup();
        TextView msg = lock.get().findViewById(R.id.tv_msg);
        assertEquals(app.getString(R.string.incorect_scan), msg.getText().toString());
        // The screen closes itself after a countdown, so the test waits for finishing rather than
        // a fixed time.
        waitFor("countdown", () -> lock.get().isFinishing());
        // A rejected code never starts a Bluetooth scan.
        assertTrue(shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().isEmpty());
    }

    @Test
    public void bluetoothUnlockStartsTheRideAndTheMapShowsTheRidingPanel() throws Exception {
        ActivityController<LockingActivity_> lock = unlockOverBluetooth();
        assertEquals(CODE, lock.getIntent().getStringExtra("url"));
        assertEquals(1, riding().getR5_Status());
        assertEquals(BIKE, riding().getR6_BikeNo());
        List<String> panel = backToTheMap(lock);
        // The panel's texts come back as a list, and the list is the failure message, so a
        // mismatch shows the whole panel.
        assertTrue(panel.toString(), panel.contains("预计费用 ：1.00元") && panel.stream().anyMatch(s -> s.matches("\\d+分")));
    }

    @Test
    public void networkUnlockWhenBluetoothIsDeclinedPollsUntilTheLockIsOpen() throws Exception {
        Intent i = scan(CODE);
        // With the adapter off, the screen asks to turn Bluetooth on; cancelling that dialog below
        // selects the network unlock.
        shadowOf(adapter).setEnabled(false);
        ActivityController<LockingActivity_> lock = Robolectric.buildActivity(LockingActivity_.class, i).setup();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_canceld).performClick();
        TextView msg = lock.get().findViewById(R.id.tv_msg);
        waitFor("开锁成功", () -> "开锁成功".equals(msg.getText().toString()));
        // riding_status holds 1 in the cache while a ride is on.
        assertEquals("1", ACache.get(app).getAsString("riding_status"));
        assertEquals(1, riding().getR5_Status());
        // The network path never opens a GATT connection.
        assertTrue(shadowOf(adapter.getRemoteDevice(MAC)).getBluetoothGatts().isEmpty());
    }

    @Test
    public void aConnectionWhoseServicesAreNotFoundIsMadeAgainAndTheUnlockGoesOn() throws Exception {
        ActivityController<LockingActivity_> lock = openLock();
        // Iterates over a copy, since a callback may stop the scan and change the live list; each
        // callback gets the lock's device at RSSI -50 with no scan record.
        for (ScanCallback cb : new ArrayList<>(shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks()))
            cb.onScanResult(1, new ScanResult(adapter.getRemoteDevice(MAC), null, -50, 0));
        waitFor("connection attempt", () -> !shadowOf(adapter.getRemoteDevice(MAC)).getBluetoothGatts().isEmpty());
        List<BluetoothGatt> gatts = shadowOf(adapter.getRemoteDevice(MAC)).getBluetoothGatts();
        // n is the number of connection attempts so far; exactly one more is expected after the
        // retry.
        int n = gatts.size();
        shadowOf(gatts.get(n - 1)).notifyConnection(MAC); // connected, but the lock's service is not found
        // 3500 ms covers the screen's wait before it connects again.
        idleFor(3500);
        assertEquals(n + 1, shadowOf(adapter.getRemoteDevice(MAC)).getBluetoothGatts().size());
        // playUnlock scripts the lock's side of the unlock on the new connection.
        playUnlock();
        TextView msg = lock.get().findViewById(R.id.tv_msg);
        waitFor("开锁成功", () -> "开锁成功".equals(msg.getText().toString()));
    }

    @Test
    public void networkUnlockWhoseStatusChecksAllFailShowsTheRequestFailedAndTheDialog() throws Exception {
        Intent i = scan(CODE);
        shadowOf(adapter).setEnabled(false);
        ActivityController<LockingActivity_> lock = Robolectric.buildActivity(LockingActivity_.class, i).setup();
        // The server goes down after setup, so only the calls made after declining Bluetooth fail.
        serverDown();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_canceld).performClick();
        TextView msg = lock.get().findViewById(R.id.tv_msg);
        // Each poll advances 2000 ms, so the status checks can run and fail one after another
        // until the request-failed message shows.
        waitFor("request failed", () -> {
            idleFor(2000);
            return app.getString(R.string.request_fail).equals(msg.getText().toString());
        });
        // After the failures, a dialog warns that the unlock result is not sure.
        assertEquals(app.getString(R.string.unlock_failed_not_sure),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tv_dialog_message)).getText().toString());
    }

    @Test
    public void aBluetoothPermissionThatComesAfterTheMacWithoutTheServiceFallsBackToTheNetworkUnlock() throws Exception {
        Intent i = scan(CODE);
        // Binding fails for an unbindable component, so App holds no BluetoothLeService.
        shadowOf(app).declareComponentUnbindable(new ComponentName(app, BluetoothLeService.class));
        assertEquals(null, App.getInstance().getBluetoothLeService());
        // Reaches the stub server's static state and takes this bike's record from its bikes map.
        Object bike = ((Map<?, ?>) ReflectionHelpers.getField(ReflectionHelpers.getStaticField(StubServer.class, "state"), "bikes")).get(BIKE);
        ReflectionHelpers.setField(bike, "permUser", "1001"); // another rider is unlocking it: the permission is asked again later
        // permTime is in seconds and set to now, so the other rider's claim counts as current.
        ReflectionHelpers.setField(bike, "permTime", System.currentTimeMillis() / 1000);
        ActivityController<LockingActivity_> lock = Robolectric.buildActivity(LockingActivity_.class, i).setup();
        // Waits until the screen has the lock's MAC and has flagged the bike as in use, meaning
        // the permission was refused.
        waitFor("MAC, then a refused permission", () -> ReflectionHelpers.getField(lock.get(), "mac") != null
                && ReflectionHelpers.<Boolean>getField(lock.get(), "isShownUsed"));
        // Freeing the bike lets the next permission request succeed.
        ReflectionHelpers.setField(bike, "permUser", null);
        // Lets the screen's later retry run; with no Bluetooth service, it unlocks over the
        // network.
        idleFor(3000);
        TextView msg = lock.get().findViewById(R.id.tv_msg);
        waitFor("开锁成功", () -> "开锁成功".equals(msg.getText().toString()));
        assertEquals(1, riding().getR5_Status());
    }
}
