/*
 * Tests the place search screen, both opened from the map and on its own: tips while typing, the
 * search key, a picked place saved as a PositionItem and sent back so the map moves there and
 * shows its bikes, and the history list with its clear button. Rows are read as flattened text
 * from rv_search and tapped with dispatched touch events.
 */
package com.obroro.mingyao.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.amap.api.maps.model.LatLng;
import com.obroro.mingyao.R;
import com.obroro.mingyao.controller.address.SearchAcivity_;
import com.obroro.mingyao.model.PositionItem;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Arrays;
import java.util.List;

public class SearchTest extends MapTestBase {
    /**
     * The row index is a laid-out child of the list, which matches the adapter position only while
     * the list is unscrolled; the touch lands 5 px inside the row's left edge at its vertical
     * centre.
     */
    static void tapRow(RecyclerView rv, int row) {
        idleFor(10);
        View v = rv.getChildAt(row);
        float x = v.getLeft() + 5, y = (v.getTop() + v.getBottom()) / 2f;
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP})
            rv.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
    }

    /**
     * Idling 10 ms lets pending list updates land before the texts are read.
     */
    static List<String> rows(Activity a) {
        idleFor(10);
        return texts(a.findViewById(R.id.rv_search));
    }

    /**
     * Sets the keyword and fires the IME search action; an empty keyword makes the screen toast
     * instead of searching.
     */
    private static void search(EditText et, String keyword) {
        et.setText(keyword);
        shadowOf((Activity) et.getContext()).setCurrentFocus(et); // Robolectric keeps the focus apart
        et.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
    }

    @Test
    public void typingGivesTipsTheSearchKeySearchesAndThePlacePickedIsSavedAndShownWithItsBikes() {
        login("13800000003");
        openMap();
        waitForBikes(7);
        click(R.id.iv_search);
        Intent intent = nextStarted(main);
        assertEquals("0571", intent.getStringExtra("city"));
        // The main screen is paused and stopped as if covered by the search screen; the restart
        // further down brings it back before the result is delivered.
        ctl.pause().stop();
        Activity s = Robolectric.buildActivity(SearchAcivity_.class, intent).setup().get();
        EditText et = s.findViewById(R.id.et_search);

        et.setText("银行");
        // Each tip row gives two texts, name then address, so eight texts mean four tips.
        waitFor("tips", () -> rows(s).size() == 8);
        assertEquals(Arrays.asList("招商银行(杭州分行)", "杭大路23号", "中国银行(浙江省分行)", "凤起路321号",
                "中国工商银行(浙江省分行)", "中河中路150号", "杭州银行(总行)", "庆春路46号"), rows(s));

        search(et, "");
        waitForToast("请输入关键字");
        search(et, "武林门");
        waitFor("places", () -> rows(s).equals(Arrays.asList("武林门(地铁站)", "拱墅区")));

        tapRow(s.findViewById(R.id.rv_search), 0);
        assertTrue(s.isFinishing());
        List<PositionItem> saved = PositionItem.listAll(PositionItem.class);
        assertEquals(1, saved.size());
        assertEquals("武林门(地铁站)", saved.get(0).getName());

        ctl.restart();
        shadowOf(main).receiveResult(intent, Activity.RESULT_OK, shadowOf(s).getResultIntent());
        waitFor("bikes near the place", () -> bikes().contains("571000008"));
        // After the result arrives the camera must be centred on the picked place at zoom 20.
        assertNear(new LatLng(30.2776, 120.1617), map.getCameraPosition().target);
        assertEquals(20, map.getCameraPosition().zoom, 0);
    }

    @Test
    public void theHistoryListsSavedPlacesKeepsEachOnceAndCanBeCleared() {
        // Two saved places make history rows of name and address, followed by a clear row.
        new PositionItem(30.2714, 120.1628, "武林广场", "延安路", "330105").save();
        new PositionItem(30.2592, 120.1511, "断桥残雪", "北山街", "330106").save();
        Intent intent = new Intent(app, SearchAcivity_.class).putExtra("mPos", "浙江省杭州市").putExtra("city", "0571");
        Activity s = Robolectric.buildActivity(SearchAcivity_.class, intent).setup().get();
        assertEquals(Arrays.asList("武林广场", "延安路", "断桥残雪", "北山街", "清除历史记录"), rows(s));
        // Child 1 is the second saved place; picking it returns that place and must not save it
        // again, so the count stays at 2.
        tapRow(s.findViewById(R.id.rv_search), 1);
        assertEquals("断桥残雪", ((PositionItem) shadowOf(s).getResultIntent().getSerializableExtra("item")).getName());
        assertEquals(2, PositionItem.count(PositionItem.class));

        // A new search screen is built so the history loads afresh before it is cleared, and both
        // the list and the stored places must end up empty.
        s = Robolectric.buildActivity(SearchAcivity_.class, intent).setup().get();
        s.findViewById(R.id.iv_clean_history).performClick();
        assertTrue(rows(s).isEmpty());
        assertEquals(0, PositionItem.count(PositionItem.class));
    }
}
