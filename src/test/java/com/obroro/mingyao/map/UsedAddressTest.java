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
    private static List<String> names(List<?> items) {
        List<String> out = new ArrayList<>();
        for (Object o : items) out.add(((PositionItem) o).getName());
        return out;
    }

    private static List<String> expected(int from, int to) {
        List<String> out = new ArrayList<>();
        for (int i = from; i <= to; i++) out.add("地点" + i);
        return out;
    }

    @Test
    public void savedPlacesArePagedByTenAndEachCanBeDeleted() {
        for (int i = 1; i <= 11; i++) new PositionItem(30.27 + i / 1000.0, 120.15, "地点" + i, "地址" + i, "0571").save();
        Activity settings = Robolectric.buildActivity(SettingActiviy_.class).setup().get();
        settings.findViewById(R.id.layout_used_address).performClick();
        Activity a = Robolectric.buildActivity(UsedAddressActivity_.class, nextStarted(settings)).setup().get();
        RecyclerView rv = a.findViewById(R.id.rv_address);
        BaseQuickAdapter<?, ?> adapter = (BaseQuickAdapter<?, ?>) rv.getAdapter();
        assertEquals(expected(1, 10), names(adapter.getData()));

        rv.scrollToPosition(adapter.getItemCount() - 1);   // the end of the list asks for the next page
        idleFor(1600);
        assertEquals(expected(1, 11), names(adapter.getData()));

        rv.scrollToPosition(0);
        idleFor(10);
        View delete = rv.getChildAt(0).findViewById(R.id.iv_delete);
        Rect r = new Rect(0, 0, delete.getWidth(), delete.getHeight());
        rv.offsetDescendantRectToMyCoords(delete, r);
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP})
            rv.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, r.centerX(), r.centerY(), 0));
        assertEquals(expected(2, 11), names(adapter.getData()));
        assertEquals(expected(2, 11), names(PositionItem.listAll(PositionItem.class)));
    }
}
