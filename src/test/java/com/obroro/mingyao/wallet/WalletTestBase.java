package com.obroro.mingyao.wallet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alipay.sdk.app.PayTask;
import com.obroro.mingyao.AppTestSupport;
import com.obroro.mingyao.R;
import com.obroro.mingyao.pref.ACache;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.Scanner;

/** Wallet tests: log in, call the server as another party would, click, follow started screens. */
public abstract class WalletTestBase extends AppTestSupport {
    protected ACache cache;
    protected String uid;

    /** A payment that goes through: the provider confirms the order to the server and answers 9000. */
    @Implements(PayTask.class)
    public static class PaidPayTask {
        @Implementation
        public Map<String, String> payV2(String orderInfo, boolean showLoading) {
            post("payNotify", "orderNo", orderInfo.replaceAll(".*out_trade_no\":\"([^\"]+)\".*", "$1"));
            Map<String, String> m = new HashMap<>();
            m.put("resultStatus", "9000");
            return m;
        }
    }

    /** Keeps the result an activity holds at the moment it finishes (what the caller receives). */
    @Implements(Activity.class)
    public static class ResultAtFinish extends ShadowActivity {
        static int code;
        static Intent data;

        @Implementation
        protected void finish() {
            code = getResultCode();
            data = getResultIntent();
            super.finish();
        }
    }

    protected String loginAs(String phone) {
        uid = login(phone);
        cache = ACache.get(app);
        return uid;
    }

    /** POST api/method to the server stand-in, as the payment provider or another device would. */
    protected static JSONObject post(String method, String... kv) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(RuntimeEnvironment.getApplication()
                    .getString(R.string.server_url) + "api/" + method).openConnection();
            c.setDoOutput(true);
            StringBuilder b = new StringBuilder();
            for (int i = 0; i < kv.length; i += 2)
                b.append(i == 0 ? "" : "&").append(kv[i]).append('=').append(URLEncoder.encode(kv[i + 1], "UTF-8"));
            try (OutputStream o = c.getOutputStream()) {
                o.write(b.toString().getBytes("UTF-8"));
            }
            try (InputStream in = c.getInputStream()) {
                return JSON.parseObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    protected JSONObject status() {
        return post("getUserStatus", "userId", uid).getJSONObject("data");
    }

    protected JSONObject order(String orderNo) {
        return post("checkOrder", "userId", uid, "orderNo", orderNo);
    }

    /** A recharge paid at the provider, as if made on another device. */
    protected void recharge(String amount) {
        String no = post("createOrder", "userId", uid, "amount", amount, "orderType", "1", "payment", "1")
                .getJSONObject("data").getString("R2_OrderNo");
        post("payNotify", "orderNo", no);
    }

    protected String str(int id) {
        return app.getString(id);
    }

    protected static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    protected static void click(Activity a, int id) {
        a.findViewById(id).performClick();
        idleFor(10);
    }

    protected static void tap(View v) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 1, 1, 0));
    }

    protected static void waitText(Activity a, int id, String expected) {
        waitFor(expected, () -> expected.equals(text(a, id)));
    }

    /** Waits for the activity to start the next screen, checks which, and returns its intent. */
    protected static Intent next(Activity a, Class<?> expected) {
        Intent[] got = {null};
        waitFor("start of " + expected.getSimpleName(), () -> (got[0] = nextStarted(a)) != null);
        assertEquals(expected.getName(), got[0].getComponent().getClassName());
        return got[0];
    }

    @SuppressWarnings("unchecked")
    protected static <T extends Activity> T run(Intent i) {
        try {
            return (T) Robolectric.buildActivity((Class<T>) Class.forName(i.getComponent().getClassName()), i).setup().get();
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(e);
        }
    }

    /** The back key on the screen; hands its result, as it stood at finishing, to the caller. */
    protected static void back(Activity a, Activity caller, Intent started) {
        ResultAtFinish.code = Activity.RESULT_CANCELED;
        ResultAtFinish.data = null;
        a.onBackPressed();
        idleFor(10);
        assertTrue(a.isFinishing());
        shadowOf(caller).receiveResult(started, ResultAtFinish.code, ResultAtFinish.data);
        idleFor(10);
    }
}
