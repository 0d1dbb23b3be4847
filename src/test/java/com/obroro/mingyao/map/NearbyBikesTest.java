/*
 * Drives the main map screen and checks that a logged-in user is located at the launch point, that
 * nearby bikes show as markers titled by nine-digit numbers, and how panning, the my-position and
 * refresh buttons, a walking route, a reservation and an empty nearby reply change what is shown.
 * Each test logs in, opens the map through MapTestBase and usually waits for seven bikes before
 * acting. Markers are read back from the map's screen markers, while server-side state is asked
 * for directly with reservation.
 */
package com.obroro.mingyao.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.TextView;

import com.amap.api.maps.AMapUtils;
import com.amap.api.maps.model.BitmapDescriptor;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.obroro.mingyao.R;
import com.obroro.mingyao.http.ApiCallback;
import com.obroro.mingyao.http.ApiHelper;
import com.obroro.mingyao.util.AMapUtil;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

public class NearbyBikesTest extends MapTestBase {
    /**
     * The launch point from the inherited LAT and LON; assertNear accepts a camera target or
     * marker within 1e-5 degrees of it.
     */
    private static final LatLng HERE = new LatLng(LAT, LON);

    /**
     * Marker exposes no getter for its bitmap, so the private icon field is read by reflection to
     * let tests compare icons pixel by pixel with sameAs.
     */
    private Bitmap icon(Marker m) throws Exception {
        java.lang.reflect.Field f = Marker.class.getDeclaredField("icon");
        f.setAccessible(true);
        return ((BitmapDescriptor) f.get(m)).getBitmap();
    }

    /**
     * The gift bike 571000002 must carry bike_gift and the snippet "1,3", while the ordinary bike
     * 571000001 keeps marker_bike and has no snippet.
     */
    @Test
    public void locatesTheUserAndShowsTheAddressAndTheBikesNearWithTheGiftBikesOwnIcon() throws Exception {
        login("13800000003");
        openMap();
        waitForBikes(7);
        assertEquals(Arrays.asList("571000001", "571000002", "571000003", "571000004", "571000005", "571000006", "571000007"), bikes());
        assertNear(HERE, map.getCameraPosition().target);
        assertNear(HERE, marker("mylocation").getPosition());
        assertEquals("浙江省杭州市西湖区省府路8号靠近浙江省人民政府", ((TextView) view(R.id.tv_address)).getText().toString());
        Bitmap gift = BitmapFactory.decodeResource(app.getResources(), R.drawable.bike_gift);
        Bitmap normal = BitmapFactory.decodeResource(app.getResources(), R.drawable.marker_bike);
        assertTrue(icon(marker("571000002")).sameAs(gift));
        assertEquals("1,3", marker("571000002").getSnippet());
        assertTrue(icon(marker("571000001")).sameAs(normal));
        // Without this check the two sameAs assertions above could pass even if every bike had the
        // same icon.
        assertFalse(gift.sameAs(normal));
        assertNull(marker("571000001").getSnippet());
    }

    @Test
    public void panningAwaySaysNoBikeAndMyPositionAndRefreshReloadAndRecentre() {
        login("13800000002");
        openMap();
        waitForBikes(7);
        drag(160, 465, 160, 5);                    // the map moves about 1.9 km south
        waitForToast(app.getString(R.string.no_bike));
        assertTrue(bikes().isEmpty());
        // A latitude drop of more than 0.015 degrees is about 1.7 km at roughly 111 km per degree,
        // so the drag really took the view past the bikes.
        assertTrue(map.getCameraPosition().target.latitude < LAT - 0.015);

        // The my-position button must both recentre on the launch point and reload the seven
        // bikes.
        click(R.id.iv_my_position);
        waitForBikes(7);
        assertNear(HERE, map.getCameraPosition().target);

        // A route changes the zoom away from 15, so the later zoom check proves refresh restores
        // it.
        showRoute("571000007");                    // the route moves the camera; refresh brings it back
        assertTrue(map.getCameraPosition().zoom != 15);
        // Reserves 571000001 as user 1003 outside the UI and waits until the server reports it, so
        // the refresh below must drop exactly that bike, leaving six.
        new ApiHelper(app).reserveBike("1003", "571000001", null, "", new ApiCallback<>());
        waitFor("other user's reservation", () -> reservation("1003") instanceof LatLng);
        ShadowToast.reset();
        click(R.id.iv_refresh);
        waitForBikes(6);
        assertFalse(bikes().contains("571000001"));
        assertNull(marker("起点"));
        assertNear(HERE, map.getCameraPosition().target);
        assertEquals(15, map.getCameraPosition().zoom, 0);
    }

    /**
     * The first bike's dialog is declined and a second bike is chosen, so the countdown must name
     * 571000001 rather than 571000007.
     */
    @Test
    public void tappingABikeShowsItsRouteAndReservingAfterTheDialogCountsDownForTheBikeChosenLast() {
        login("13800000003");
        openMap();
        waitForBikes(7);
        showRoute("571000007");
        click(R.id.btn_reserve);
        answer(false);                             // first bike: the dialog is declined
        Marker bike = marker("571000001");
        showRoute("571000001");
        // The bike's position is read from its marker and used as the reference for the distance
        // text, which may differ by up to 2 metres once "米" is stripped.
        int metres = (int) AMapUtils.calculateLineDistance(HERE, bike.getPosition());
        String dist = ((TextView) view(R.id.tv_distance)).getText().toString();
        assertTrue(dist, Math.abs(Integer.parseInt(dist.replace("米", "")) - metres) <= 2);
        // The time text is getFriendlyTime of the distance divided by 1.2 and rounded, e.g. 600 m
        // gives 500.
        assertEquals(AMapUtil.getFriendlyTime(Math.round(metres / 1.2f)), ((TextView) view(R.id.tv_time)).getText().toString());
        assertTrue(shown(R.id.btn_reserve));
        assertEquals("预约用车", ((TextView) view(R.id.btn_reserve)).getText().toString());

        click(R.id.btn_reserve);
        answer(true);
        waitFor("countdown", () -> shown(R.id.layout_count_down));
        assertFalse(shown(R.id.layout_reserve));
        assertEquals("571000001", ((TextView) view(R.id.tv_reserve_bike)).getText().toString());
        assertNear(bike.getPosition(), (LatLng) reservation("1003"));

        // Cancelling and confirming must restore the reserve layout and leave the server reporting
        // no reservation for user 1003.
        click(R.id.btn_cancel_book);
        answer(true);
        waitFor("reserve button back", () -> shown(R.id.layout_reserve));
        assertFalse(shown(R.id.layout_count_down));
        assertEquals("当前没有预约", reservation("1003"));
    }

    /**
     * While the try block runs, getNearby answers 200 with an empty body, so the first nearby
     * request gets that reply before the override is closed.
     */
    @Test
    public void aNearbyReplyWithoutABodyLeavesTheNextRefreshFree() throws Exception {
        login("13800000003");
        try (AutoCloseable empty = serverAnswers("getNearby", 200, "")) {
            launch();
            settleBackgroundWork();
        }
        // The busy flag must clear after the bodiless reply; otherwise the refresh below would be
        // dropped and the seven bikes would never load.
        waitFor("nearby bikes answered", () -> !loadingBikes());
        click(R.id.iv_refresh);
        waitForBikes(7);
    }
}
