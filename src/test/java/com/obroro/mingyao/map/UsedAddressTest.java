/*
 * Checks the used-address screen reached from settings: saved places load ten to a page, the next
 * page loads when the list is scrolled to its end, and a row's delete icon removes the place from
 * both the list and storage. The adapter's data is compared, not the laid-out rows, so rows off
 * screen count too. The second test deletes before the second page loads and expects no place
 * skipped or repeated.
 */
package com.obroro.mingyao.map;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.obroro.mingyao.AppTestSupport;
import com.obroro.mingyao.R;
import com.obroro.mingyao.controller.address.UsedAddressActivity_;
import com.obroro.mingyao.controller.my.SettingActiviy_;
import com.obroro.mingyao.model.PositionItem;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;

public class UsedAddressTest extends AppTestSupport {
    /**
     * Each item is cast to PositionItem; any other item type would throw ClassCastException.
     */
    private static List<String> names(List<?> items) {
        List<String> out = new ArrayList<>();
        for (Object o : items) out.add(((PositionItem) o).getName());
        return out;
    }

    /**
     * Both bounds are inclusive: expected(2, 11) yields ten names, 地点2 to 地点11.
     */
    private static List<String> expected(int from, int to) {
        List<String> out = new ArrayList<>();
        for (int i = from; i <= to; i++) out.add("地点" + i);
        return out;
    }

    /** Eleven saved places, the used-address screen opened from the settings; returns its list. */
    private RecyclerView open() {
        // Places 1 to 11 are saved in order with latitudes 30.271 to 30.281, one per step of i.
        for (int i = 1; i <= 11; i++) new PositionItem(30.27 + i / 1000.0, 120.15, "地点" + i, "地址" + i, "0571").save();
        Activity settings = Robolectric.buildActivity(SettingActiviy_.class).setup().get();
        settings.findViewById(R.id.layout_used_address).performClick();
        // The used-address screen is built from the intent the settings click started, so it gets
        // the same extras the app would pass.
        Activity a = Robolectric.buildActivity(UsedAddressActivity_.class, nextStarted(settings)).setup().get();
        return a.findViewById(R.id.rv_address);
    }

    private static List<String> shown(RecyclerView rv) {
        return names(((BaseQuickAdapter<?, ?>) rv.getAdapter()).getData());
    }

    private static void loadMore(RecyclerView rv) {
        // The last index is the item count minus one; the 1600 ms idle gives the load-more time to
        // run before the data is read.
        rv.scrollToPosition(rv.getAdapter().getItemCount() - 1);   // the end of the list asks for the next page
        idleFor(1600);
    }

    /**
     * The delete icon's bounds are converted into the list's coordinates so the touch at their
     * centre goes through the list's own dispatch like a real tap.
     */
    private static void deleteFirst(RecyclerView rv) {
        rv.scrollToPosition(0);
        idleFor(10);
        View delete = rv.getChildAt(0).findViewById(R.id.iv_delete);
        Rect r = new Rect(0, 0, delete.getWidth(), delete.getHeight());
        rv.offsetDescendantRectToMyCoords(delete, r);
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP})
            rv.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, r.centerX(), r.centerY(), 0));
    }

    @Test
    public void savedPlacesArePagedByTenAndEachCanBeDeleted() {
        RecyclerView rv = open();
        assertEquals(expected(1, 10), shown(rv));
        loadMore(rv);
        assertEquals(expected(1, 11), shown(rv));
        deleteFirst(rv);
        assertEquals(expected(2, 11), shown(rv));
        assertEquals(expected(2, 11), names(PositionItem.listAll(PositionItem.class)));
    }

    /**
     * After place 1 is deleted the first page holds nine places, and loading the next page must
     * add place 11 only, ending with exactly 地点2 to 地点11.
     */
    @Test
    public void aPlaceDeletedBeforeTheNextPageLoadsLeavesNoPlaceUnshown() {
        RecyclerView rv = open();
        deleteFirst(rv);
        assertEquals(expected(2, 11), shown(rv));
        loadMore(rv);
        assertEquals(expected(2, 11), shown(rv));
    }
}
