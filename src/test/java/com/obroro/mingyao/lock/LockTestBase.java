package com.obroro.mingyao.lock;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.ComponentName;
import android.content.Intent;
import android.hardware.Camera;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.obroro.mingyao.AppTestSupport;
import com.obroro.mingyao.R;
import com.obroro.mingyao.controller.bluetooth.BluetoothLeService;
import com.obroro.mingyao.controller.bluetooth.SampleGattAttributes;
import com.obroro.mingyao.controller.lock.LockingActivity_;
import com.obroro.mingyao.controller.lock.TimerService;
import com.obroro.mingyao.controller.main.MainActivity_;
import com.obroro.mingyao.controller.zxing.scan.MipcaCaptureActivity;
import com.obroro.mingyao.http.ApiCallback;
import com.obroro.mingyao.http.ApiHelper;
import com.obroro.mingyao.http.core.HttpResponse;
import com.obroro.mingyao.model.RidingModel;
import com.obroro.mingyao.pref.ACache;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/** The map, the scanner and the lock of bike 571000002 played through the Bluetooth shadows. */
public abstract class LockTestBase extends AppTestSupport {
    static final String BIKE = "571000002", MAC = "C8:DF:84:2A:5B:02", CODE = "https://bike.example/s?no=" + BIKE;
    public static final byte[] KEY = hex("1F2E3D4C5B6A79881726354453627180"), PASS = hex("313233343536"), TOKEN = {0x1A, 0x2B, 0x3C, 0x4D};

    protected BluetoothAdapter adapter;
    protected ActivityController<MainActivity_> mainCtl;
    protected String userId;
    protected BluetoothGatt gatt;
    protected BluetoothGattCharacteristic notify;
    protected ServiceController<TimerService> timer;

    @Before
    public void lockAndCamera() {
        adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BluetoothLeService.class),
                Robolectric.setupService(BluetoothLeService.class).onBind(null));
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    @After
    public void stopTimer() {
        if (timer == null) return;
        timer.destroy(); // its polling threads end at their next turn: now
        for (Thread t : Thread.getAllStackTraces().keySet())
            for (StackTraceElement e : t.getStackTrace())
                if (e.getClassName().startsWith(TimerService.class.getName())) t.interrupt();
    }

    protected MainActivity_ main() {
        return mainCtl.get();
    }

    /** Logs in, opens the map and taps scan; the scanner is shown a QR code; returns the intent it starts. */
    protected Intent scan(String code) throws Exception {
        userId = login("13800000003");
        mainCtl = Robolectric.buildActivity(MainActivity_.class).setup();
        waitFor("ride state", () -> "2".equals(ACache.get(app).getAsString("riding_status")));
        main().findViewById(R.id.layout_scancode).performClick();
        Intent next = started(main(), MipcaCaptureActivity.class);
        mainCtl.pause();
        ActivityController<MipcaCaptureActivity> cap = Robolectric.buildActivity(MipcaCaptureActivity.class, next).setup();
        Camera camera = ReflectionHelpers.getField(cap.get(), "camera");
        shadowOf(camera).invokePreviewCallback(frame(camera, null));
        shadowOf(camera).invokePreviewCallback(frame(camera, code));
        Intent unlock = nextStarted(cap.get());
        assertTrue("the scanner closes", cap.get().isFinishing());
        cap.pause().stop().destroy();
        return unlock;
    }

    /** An NV21 preview frame whose luminance plane shows the code (a blank frame without one). */
    static byte[] frame(Camera camera, String code) throws Exception {
        Camera.Size s = camera.getParameters().getPreviewSize();
        int w = s.width, h = s.height, n = Math.min(w, h) * 3 / 4;
        byte[] f = new byte[w * h * 3 / 2];
        Arrays.fill(f, (byte) 200);
        if (code == null) return f;
        BitMatrix m = new QRCodeWriter().encode(code, BarcodeFormat.QR_CODE, n, n);
        for (int y = 0; y < n; y++)
            for (int x = 0; x < n; x++) f[(y + (h - n) / 2) * w + x + (w - n) / 2] = (byte) (m.get(x, y) ? 20 : 230);
        return f;
    }

    /** The lock answers the scan (if one runs) and the app's last connection attempt. */
    protected void connectLock() {
        for (ScanCallback cb : new ArrayList<>(shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks()))
            cb.onScanResult(1, new ScanResult(adapter.getRemoteDevice(MAC), null, -50, 0));
        waitFor("connection attempt", () -> !shadowOf(adapter.getRemoteDevice(MAC)).getBluetoothGatts().isEmpty());
        List<BluetoothGatt> gatts = shadowOf(adapter.getRemoteDevice(MAC)).getBluetoothGatts();
        gatt = gatts.get(gatts.size() - 1);
        BluetoothGattService service = new BluetoothGattService(SampleGattAttributes.LOCK_SERVICE, 0);
        service.addCharacteristic(new BluetoothGattCharacteristic(SampleGattAttributes.LOCK_WRITE, BluetoothGattCharacteristic.PROPERTY_WRITE, 0));
        notify = new BluetoothGattCharacteristic(SampleGattAttributes.LOCK_NOTIFY, BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        service.addCharacteristic(notify);
        shadowOf(gatt).addDiscoverableService(service);
        shadowOf(gatt).notifyConnection(MAC);
        idleFor(600);
    }

    /** Waits for the app to write a command that starts with these bytes; returns it decrypted. */
    protected byte[] expect(int... head) {
        byte[][] got = {null};
        waitFor("lock command " + Arrays.toString(head), () -> {
            byte[] w = shadowOf(gatt).getLatestWrittenBytes();
            got[0] = w == null ? null : aes(Cipher.DECRYPT_MODE, w);
            return got[0] != null && Arrays.equals(Arrays.copyOf(got[0], head.length), bytes(head));
        });
        return got[0];
    }

    /** The lock's reply (16 bytes, zero-padded, encrypted with the key). */
    protected void reply(int... data) {
        notify.setValue(aes(Cipher.ENCRYPT_MODE, Arrays.copyOf(bytes(data), 16)));
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, notify);
        idleFor(100);
    }

    /** Token, state (shut), order, unlock command, unlocked: as the lock plays it for LockingActivity. */
    protected void playUnlock() {
        connectLock();
        assertArrayEquals(bytes(6, 1, 1, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0), expect(6, 1));
        reply(6, 2, 4, TOKEN[0], TOKEN[1], TOKEN[2], TOKEN[3]);
        assertArrayEquals(cat(bytes(5, 0x0E, 1, 1), TOKEN, new byte[8]), expect(5, 0x0E));
        reply(5, 0x0F, 1, 1);
        assertArrayEquals(cat(bytes(5, 1, 6), PASS, TOKEN, new byte[3]), expect(5, 1));
        reply(5, 2, 1, 0);
    }

    /** Scans a bike and opens the unlock screen until it scans for the lock or connects to it. */
    protected ActivityController<LockingActivity_> openLock() throws Exception {
        Intent i = scan(CODE);
        ActivityController<LockingActivity_> lock = Robolectric.buildActivity(LockingActivity_.class, i).setup();
        waitFor("permission, MAC and key", () -> ReflectionHelpers.<Boolean>getField(lock.get(), "canBluetoothUnlock")
                && !(shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().isEmpty() // scanning, or connecting at once
                && shadowOf(adapter.getRemoteDevice(MAC)).getBluetoothGatts().isEmpty()));
        return lock;
    }

    /** Scans a bike and unlocks it over Bluetooth (LockingActivity talking to the lock) until "开锁成功". */
    protected ActivityController<LockingActivity_> unlockOverBluetooth() throws Exception {
        ActivityController<LockingActivity_> lock = openLock();
        playUnlock();
        TextView msg = lock.get().findViewById(R.id.tv_msg);
        waitFor("开锁成功", () -> "开锁成功".equals(msg.getText().toString()));
        return lock;
    }

    /**
     * The unlock screen counts down and closes; the rider moves off near a bus stop (松木场), where the bike's
     * red packet can be opened; the map comes back and TimerService runs: it uploads the location and the
     * riding panel shows the ride from the server. Returns the panel's texts.
     */
    protected List<String> backToTheMap(ActivityController<LockingActivity_> lock) {
        waitFor("countdown", () -> lock.get().isFinishing());
        lock.pause().stop().destroy();
        setLocation(30.2776, 120.1529);
        mainCtl.resume();
        runTimer();
        List<String>[] t = new List[1];
        waitFor("riding panel with the distance ridden", () -> (t[0] = texts(main().findViewById(R.id.layout_pop))).contains("用车编号：" + BIKE)
                && t[0].stream().anyMatch(s -> s.matches("\\d+\\.\\d\\d千米") && !s.equals("0.00千米")));
        return t[0];
    }

    /** Runs the TimerService the app started, as Android would. */
    protected void runTimer() {
        Intent i;
        while ((i = shadowOf(app).getNextStartedService()) != null)
            if (i.getComponent().getClassName().equals(TimerService.class.getName())) {
                if (timer == null) timer = Robolectric.buildService(TimerService.class, i).create();
                timer.withIntent(i).startCommand(0, 1);
            }
    }

    /** The threads polling for TimerService. */
    protected static long pollers() {
        return Thread.getAllStackTraces().keySet().stream().filter(t -> Arrays.stream(t.getStackTrace())
                .anyMatch(e -> e.getClassName().startsWith(TimerService.class.getName()))).count();
    }

    /** The server stops answering (connections are refused); the next test starts it again. */
    protected static void serverDown() throws Exception {
        com.sun.net.httpserver.HttpServer http = http();
        System.getProperties().remove("stubserver.running");
        http.stop(0);
    }

    /** The server's view of this user's ride. */
    protected RidingModel.Data riding() {
        RidingModel.Data[] d = {null};
        new ApiHelper(app).getRiding(userId, null, "", new ApiCallback<RidingModel>() {
            @Override
            protected void onApiCallback(HttpResponse r, RidingModel m) {
                d[0] = m.getData();
            }
        });
        waitFor("getRiding", () -> d[0] != null);
        return d[0];
    }

    public static byte[] aes(int mode, byte[] data) {
        try {
            Cipher c = Cipher.getInstance("AES/ECB/NoPadding");
            c.init(mode, new SecretKeySpec(KEY, "AES"));
            return c.doFinal(data);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public static byte[] bytes(int... v) {
        byte[] b = new byte[v.length];
        for (int i = 0; i < v.length; i++) b[i] = (byte) v[i];
        return b;
    }

    static byte[] cat(byte[]... parts) {
        byte[] out = new byte[0];
        for (byte[] p : parts) {
            int n = out.length;
            out = Arrays.copyOf(out, n + p.length);
            System.arraycopy(p, 0, out, n, p.length);
        }
        return out;
    }

    static byte[] hex(String s) {
        byte[] b = new byte[s.length() / 2];
        for (int i = 0; i < b.length; i++) b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        return b;
    }
}
