package com.obroro.mingyao;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obroro.mingyao.pref.ACache;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import stubserver.StubServer;

/** Shared set-up of the app's tests: the server stand-in, the device's location, waiting, logging in. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class AppTestSupport {
    public static final double LAT = 30.2741, LON = 120.1551;

    protected Application app;

    private static StubServer server;

    @Before
    public void startServer() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // On the port the app's setting names. A test with its own shadows runs in another Robolectric
        // sandbox, with its own copy of the server classes: the one running is stopped, this one's started.
        Object running = System.getProperties().get("stubserver.running");
        if (server == null || running != server) {
            if (running != null) http().stop(0);
            server = new StubServer(android.net.Uri.parse(app.getString(R.string.server_url)).getPort()).start();
            System.getProperties().put("stubserver.running", server);
        }
        StubServer.reset();
        com.obroro.mingyao.controller.main.CamelBikeFragment.isRiding = false; // a fresh process
        setLocation(LAT, LON);
    }

    private final List<String> answered = new ArrayList<>();

    /** Until closed or the test ends, the server stand-in answers this call with this HTTP status and body (none when
     *  empty), or with status 0 leaves it unanswered. */
    protected AutoCloseable serverAnswers(String method, int status, String body) throws Exception {
        String path = "/api/" + method;
        com.sun.net.httpserver.HttpServer http = http();
        if (answered.contains(path)) http.removeContext(path);
        else answered.add(path);
        http.createContext(path, ex -> {
            byte[] b = body.getBytes(java.nio.charset.StandardCharsets.UTF_8);
            if (status != 0) {
                ex.sendResponseHeaders(status, b.length == 0 ? -1 : b.length);
                ex.getResponseBody().write(b);
            }
            ex.close();
        });
        return () -> {
            if (answered.remove(path)) http.removeContext(path);
        };
    }

    @After
    public void answerAsBefore() throws Exception {
        for (String path : answered) http().removeContext(path);
        answered.clear();
    }

    /** The running server stand-in's HTTP server. */
    protected static com.sun.net.httpserver.HttpServer http() throws ReflectiveOperationException {
        Object running = System.getProperties().get("stubserver.running");
        java.lang.reflect.Field f = running.getClass().getDeclaredField("http");
        f.setAccessible(true);
        return (com.sun.net.httpserver.HttpServer) f.get(running);
    }

    /** What a pull on the list does once the spinner has settled: the listener it holds is told. */
    protected static void pullDown(View s) throws Exception {
        java.lang.reflect.Field f = android.support.v4.widget.SwipeRefreshLayout.class.getDeclaredField("mListener");
        f.setAccessible(true);
        org.junit.Assert.assertNotNull("no refresh listener", f.get(s));
        ((android.support.v4.widget.SwipeRefreshLayout.OnRefreshListener) f.get(s)).onRefresh();
    }

    /** Lets the app's background calls end within the test, so that none lands in the next one. */
    @After
    public void settleBackgroundWork() {
        java.util.concurrent.ThreadPoolExecutor api = pool(com.obroro.mingyao.http.ApiHelper.class);
        java.util.concurrent.ThreadPoolExecutor img = pool(com.obroro.mingyao.util.ImageLoaderManager.class);
        waitFor("background calls", () -> api.getActiveCount() == 0 && img.getActiveCount() == 0 && img.getQueue().isEmpty());
    }

    private static java.util.concurrent.ThreadPoolExecutor pool(Class<?> c) {
        try {
            java.lang.reflect.Field f = c.getDeclaredField("EXECUTOR");
            f.setAccessible(true);
            return (java.util.concurrent.ThreadPoolExecutor) f.get(null);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    protected void setLocation(double lat, double lon) {
        LocationManager lm = (LocationManager) app.getSystemService(Application.LOCATION_SERVICE);
        for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            Location l = new Location(provider);
            l.setLatitude(lat);
            l.setLongitude(lon);
            l.setTime(System.currentTimeMillis());
            shadowOf(lm).simulateLocation(l);
        }
    }

    /** Runs the main looper until the condition holds (server replies arrive from other threads). */
    public static void waitFor(String what, Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + 15000;
        try {
            while (System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle();
                if (Boolean.TRUE.equals(condition.call())) return;
                Thread.sleep(20);
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        fail("timed out waiting for " + what);
    }

    public static void idleFor(long ms) {
        ShadowLooper.idleMainLooper(ms, java.util.concurrent.TimeUnit.MILLISECONDS);
    }

    public static void waitForToast(final String text) {
        waitFor("toast " + text, () -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    /** Logs in the way LoginActivity does (code by SMS, then login) and keeps the session in ACache. */
    protected String login(String phone) {
        ACache cache = ACache.get(app);
        com.obroro.mingyao.http.ApiHelper api = new com.obroro.mingyao.http.ApiHelper(app);
        final String[] done = {null};
        final boolean[] sent = {false}; // wait for this code's reply: an older code of this phone may still be there
        api.sendCode(phone, "1", "x", null, "", new com.obroro.mingyao.http.ApiCallback<com.obroro.mingyao.model.BaseDTOModel>() {
            @Override
            protected void onApiCallback(com.obroro.mingyao.http.core.HttpResponse r, com.obroro.mingyao.model.BaseDTOModel d) {
                sent[0] = true;
            }
        });
        waitFor("sms code", () -> sent[0]);
        api.login(phone, StubServer.lastSmsCode(phone), null, "", new com.obroro.mingyao.http.ApiCallback<com.obroro.mingyao.model.LoginModel>() {
            @Override
            protected void onApiCallback(com.obroro.mingyao.http.core.HttpResponse r, com.obroro.mingyao.model.LoginModel d) {
                cache.put("access_token", d.getData().getR2_AccessToken());
                cache.put("user_id", d.getData().getR1_UserId());
                cache.put("user_phone", phone);
                cache.put("foregift", d.getData().getR4_Foregift());
                done[0] = d.getData().getR1_UserId();
            }
        });
        waitFor("login", () -> done[0] != null);
        return done[0];
    }

    public static <T extends Activity> T start(Class<T> c, Intent intent) {
        ActivityController<T> ctl = Robolectric.buildActivity(c, intent).setup();
        return ctl.get();
    }

    /** The texts a person sees on the screen: every shown TextView (buttons and edits included). */
    public static List<String> texts(View v) {
        List<String> out = new ArrayList<>();
        collect(v, out);
        return out;
    }

    private static void collect(View v, List<String> out) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), out);
    }

    public static Intent nextStarted(Activity a) {
        return shadowOf(a).getNextStartedActivity();
    }

    /** Waits for this screen to be started from that one. */
    public static Intent started(Activity from, Class<?> cls) {
        Intent[] i = {null};
        waitFor(cls.getSimpleName(), () -> (i[0] = nextStarted(from)) != null && i[0].getComponent() != null
                && i[0].getComponent().getClassName().equals(cls.getName()));
        return i[0];
    }
}
