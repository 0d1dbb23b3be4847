package com.obroro.mingyao.map;

import static org.junit.Assert.assertEquals;

import android.graphics.Point;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.amap.api.maps.AMap;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.obroro.mingyao.AppTestSupport;
import com.obroro.mingyao.R;
import com.obroro.mingyao.controller.main.CamelBikeFragment;
import com.obroro.mingyao.controller.main.MainActivity_;
import com.obroro.mingyao.http.ApiCallback;
import com.obroro.mingyao.http.ApiHelper;
import com.obroro.mingyao.http.core.HttpResponse;
import com.obroro.mingyao.model.CheckReserveModel;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import stubserver.StubServer;

/** The main screen's map as the app starts it, and the gestures on it. */
public abstract class MapTestBase extends AppTestSupport {
    protected ActivityController<MainActivity_> ctl;
    protected MainActivity_ main;
    protected AMap map;

    /** Starts the main screen as the launcher does and lets the first fix and onResume's recentre (2 s) pass. */
    protected void launch() {
        ctl = Robolectric.buildActivity(MainActivity_.class).create();
        idleFor(0);                                // the tab is set up before the window shows, as on a device
        main = ctl.start().postCreate(null).resume().visible().get();
        idleFor(2500);
        map = ((MapView) main.findViewById(R.id.map)).getMap();
    }

    /** Waits until the fragment's nearby-bike request (the app drops others while one runs) has been answered. */
    private void settle() {
        waitFor("nearby bikes answered", () -> !loadingBikes());
    }

    /** Whether the fragment's nearby-bike request is under way. */
    protected boolean loadingBikes() throws ReflectiveOperationException {
        Field busy = CamelBikeFragment.class.getDeclaredField("isGetingBike");
        busy.setAccessible(true);
        return busy.getBoolean(main.getSupportFragmentManager().findFragmentByTag("camelbike"));
    }

    protected void openMap() {
        launch();
        settle();
    }

    /** Opens the map on a slow network: the map has loaded before the server's first reply arrives. */
    protected void openMapBeforeReplies() {
        synchronized (StubServer.class) { // the server stand-in answers under this lock
            launch();
        }
        settle();
    }

    /** Leaves the app as the system does (state saved, screen destroyed). */
    protected void closeMap() {
        ctl.pause().saveInstanceState(new Bundle()).stop().destroy();
    }

    protected View view(int id) {
        return main.findViewById(id);
    }

    protected void click(int id) {
        view(id).performClick();
    }

    protected boolean shown(int id) {
        return view(id).getVisibility() == View.VISIBLE;
    }

    protected List<String> bikes() {
        List<String> out = new ArrayList<>();
        for (Marker m : map.getMapScreenMarkers()) if (m.getTitle() != null && m.getTitle().matches("\\d{9}")) out.add(m.getTitle());
        java.util.Collections.sort(out);
        return out;
    }

    protected Marker marker(String title) {
        for (Marker m : map.getMapScreenMarkers()) if (title.equals(m.getTitle())) return m;
        return null;
    }

    protected void waitForBikes(int n) {
        waitFor(n + " bikes", () -> bikes().size() == n);
        settleBackgroundWork(); // a later location fix's reload lands now, not after the next step
        waitFor(n + " bikes", () -> bikes().size() == n);
    }

    private void touch(int action, float x, float y) {
        long t = SystemClock.uptimeMillis();
        view(R.id.map).dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
    }

    /** A tap on the marker's icon (anchored at its bottom centre). */
    protected void tap(Marker m) {
        Point p = map.getProjection().toScreenLocation(m.getPosition());
        touch(MotionEvent.ACTION_DOWN, p.x, p.y - 3);
        touch(MotionEvent.ACTION_UP, p.x, p.y - 3);
    }

    protected void drag(float x0, float y0, float x1, float y1) {
        touch(MotionEvent.ACTION_DOWN, x0, y0);
        touch(MotionEvent.ACTION_MOVE, x1, y1);
        touch(MotionEvent.ACTION_UP, x1, y1);
    }

    protected void pressBack() {
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        idleFor(10);
    }

    /** Taps the bike and waits for its walking route and the panel. */
    protected void showRoute(String bike) {
        tap(marker(bike));
        waitFor("route to " + bike, () -> marker("起点") != null && shown(R.id.layout_pop) && !ShadowDialog.getLatestDialog().isShowing());
    }

    /** Answers the latest two-button dialog. */
    protected void answer(boolean confirm) {
        ShadowDialog.getLatestDialog().findViewById(confirm ? R.id.btn_confirmd : R.id.btn_canceld).performClick();
    }

    protected void reserve(String bike) {
        showRoute(bike);
        click(R.id.btn_reserve);
        answer(true);
        waitFor("countdown", () -> shown(R.id.layout_count_down));
    }

    /** The server's reservation of this user: its bike's position, or its refusal. */
    protected Object reservation(String userId) {
        Object[] out = {null};
        new ApiHelper(app).checkReserve(userId, null, "", new ApiCallback<CheckReserveModel>() {
            @Override
            protected void onApiCallback(HttpResponse r, CheckReserveModel d) {
                out[0] = "10000".equals(d.code) ? new LatLng(Double.parseDouble(d.getData().getR2_Latitude()),
                        Double.parseDouble(d.getData().getR3_Longitude())) : d.codeMsg;
            }
        });
        waitFor("checkReserve", () -> out[0] != null);
        return out[0];
    }

    protected static void assertNear(LatLng expected, LatLng actual) {
        assertEquals(expected.latitude, actual.latitude, 1e-5);
        assertEquals(expected.longitude, actual.longitude, 1e-5);
    }
}
