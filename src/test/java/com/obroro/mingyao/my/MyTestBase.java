package com.obroro.mingyao.my;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.obroro.mingyao.AppTestSupport;
import com.obroro.mingyao.pref.ACache;

import java.util.ArrayList;
import java.util.List;

/** Shared steps of the account screens' tests. */
public abstract class MyTestBase extends AppTestSupport {

    protected <T extends Activity> T open(Class<T> c) {
        return start(c, new Intent(app, c));
    }

    /** The screen the activity started next must be of this class; returns its intent. */
    protected static Intent next(Activity a, Class<?> c) {
        Intent i = nextStarted(a);
        assertNotNull("nothing started, expected " + c.getSimpleName(), i);
        assertEquals(c.getName(), i.getComponent().getClassName());
        return i;
    }

    /** Clicks the view and returns the next screen started, of the given class, running. */
    protected static <T extends Activity> T follow(Activity a, int id, Class<T> c) {
        click(a, id);
        return start(c, next(a, c));
    }

    protected static void click(Activity a, int id) {
        a.findViewById(id).performClick();
        idleFor(10);
    }

    protected static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    protected static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** Logs another user in as a fresh login after a log-out would: the old account's cache is gone. */
    protected String switchUser(String phone) {
        for (String k : new String[]{"user_info", "0", "refund_type"}) ACache.get(app).remove(k);
        return login(phone);
    }

    protected static RecyclerView.Adapter<?> adapter(Activity a, int rvId) {
        return ((RecyclerView) a.findViewById(rvId)).getAdapter();
    }

    /** Waits for the list to hold n rows of data (load-more rows and empty views not counted). */
    protected static void waitRows(Activity a, int rvId, int n) {
        waitFor(n + " rows", () -> adapter(a, rvId) instanceof com.chad.library.adapter.base.BaseQuickAdapter
                && ((com.chad.library.adapter.base.BaseQuickAdapter<?, ?>) adapter(a, rvId)).getData().size() == n);
    }

    /** Scrolls the list to its end, as a finger would, so that the load-more row shows. */
    protected static void scrollToEnd(Activity a, int rvId) {
        RecyclerView rv = a.findViewById(rvId);
        rv.scrollToPosition(rv.getAdapter().getItemCount() - 1);
        idleFor(100);
    }

    /** The texts of the shown rows, in order. */
    protected static List<String> rowTexts(Activity a, int rvId) {
        idleFor(50);
        RecyclerView rv = a.findViewById(rvId);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < rv.getChildCount(); i++) out.add(String.join("|", texts(rv.getChildAt(i))));
        return out;
    }

    /** A finger's tap on the row at this adapter position. */
    protected static void tapRow(Activity a, int rvId, int position) {
        RecyclerView rv = a.findViewById(rvId);
        idleFor(50);
        View row = rv.getLayoutManager().findViewByPosition(position);
        assertNotNull("row " + position + " not shown", row);
        float x = row.getLeft() + row.getWidth() / 2f, y = row.getTop() + row.getHeight() / 2f;
        touch(rv, MotionEvent.ACTION_DOWN, x, y);
        touch(rv, MotionEvent.ACTION_UP, x, y);
        idleFor(10);
    }

    protected static void touch(View v, int action, float x, float y) {
        long t = SystemClock.uptimeMillis();
        MotionEvent e = MotionEvent.obtain(t, t, action, x, y, 0);
        v.dispatchTouchEvent(e);
        e.recycle();
    }
}
