/*
 * Runs the settlement as a small state machine on the main thread. The service binding starts a
 * connect retry loop on the handler. The GATT broadcasts flip connected and token and start the
 * token loop, and each lock reply goes through parseData, which writes the state query or calls
 * finishOrder. The flags connected, token, closing and closed are shared by the handler, the
 * receiver and the HTTP callback, and they decide which step may run next. Once the server accepts
 * the order, closed stops every loop and every later reply, and onDestroy removes the handler
 * messages, the receiver and the binding.
 */
package com.obroro.mingyao.controller.lock;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.view.View;
import android.widget.TextView;

import com.obroro.mingyao.R;
import com.obroro.mingyao.common.BaseBackActivity;
import com.obroro.mingyao.controller.bluetooth.BluetoothLeService;
import com.obroro.mingyao.controller.bluetooth.SampleGattAttributes;
import com.obroro.mingyao.controller.main.CamelBikeFragment;
import com.obroro.mingyao.http.ApiCallback;
import com.obroro.mingyao.http.core.HttpResponse;
import com.obroro.mingyao.model.BaseDTOModel;
import com.obroro.mingyao.util.HexUtils;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

import java.util.Arrays;

/**
 * 蓝牙结算: settles the ride over Bluetooth. Started for result from the riding panel with the
 * order number, MAC, bike number, key, amount text and user id (CamelBikeFragment.intent*).
 * It connects to the lock, gets its token, asks its state, and when the lock reports shut
 * (050F0101, or a 0508 lock report other than 05080101) ends the order with finishOrder, shows the
 * amount and sets RESULT_OK. A lock still open is said so; shutting it then ends the order.
 * The commands are LockingActivity's, encrypted by the service with the lock's key.
 */
@EActivity(R.layout.activity_close_account)
public class CloseAccountByBluetoothActivity extends BaseBackActivity {

    /**
     * RECONECT and GET_TOKEN are the handler's message kinds. Each loop tries at most MAX_TIMES
     * times, RECHECK ms apart, so a loop gives up after 5 tries spaced 3000 ms, about 15 s.
     */
    private static final int RECONECT = 1;
    private static final int GET_TOKEN = 2;
    private static final int MAX_TIMES = 5;
    private static final long RECHECK = 3000;

    /**
     * The 16-byte request written, together with key, on every GET_TOKEN try.
     */
    private static final byte[] GET_TOKEN_COMMAND = {0x06, 0x01, 0x01, 0x01, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};

    @ViewById(R.id.tv_msg)
    TextView mTvMsg;
    @ViewById(R.id.tv_amount)
    TextView mTvAmount;
    @ViewById(R.id.btn_close_finish)
    TextView mBtnFinish;

    /**
     * Filled from the starting intent in initUI. key serves both the writes and the decrypting of
     * replies, amount is shown only after success, and userId, orderNumber and bikeNumber go to
     * finishOrder.
     */
    private String orderNumber;
    private String mac;
    private String bikeNumber;
    private byte[] key;
    private String amount;
    private String userId;

    private BluetoothLeService service;
    /**
     * closing blocks a second finishOrder request while one is in flight. closed becomes final
     * once the server answers "10000", and it then stops reconnects, token requests and reply
     * parsing.
     */
    private boolean connected = false;
    private boolean closing = false;
    private boolean closed = false;
    /**
     * Null until a 0602 reply arrives. It is reset on every connect and disconnect, so a new link
     * always fetches a fresh token.
     */
    private byte[] token;
    /**
     * connectTimes is never reset, so the five connect tries cover the whole screen. tokenTimes
     * restarts at 0 on each service discovery.
     */
    private int connectTimes = 0;
    private int tokenTimes = 0;

    /**
     * Built with the looper of the thread that creates the activity, so both retry loops run on
     * the main thread beside the receiver.
     */
    private final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Connects every 3 s until connected; after MAX_TIMES attempts it gives up.
                case RECONECT:
                    // A loop ends quietly once the link is up or the service is gone. The
                    // connected broadcast also removes any queued RECONECT.
                    if (connected || service == null) {
                        break;
                    }
                    // After five tries the failure text shows and no further message is queued.
                    if (connectTimes >= MAX_TIMES) {
                        mTvMsg.setText(R.string.close_account_failed);
                        break;
                    }
                    // Each try calls closeTempt before connect(mac) and queues the next check 3000
                    // ms later. That check is removed if the connected broadcast comes first.
                    connectTimes++;
                    service.closeTempt();
                    service.connect(mac);
                    sendEmptyMessageDelayed(RECONECT, RECHECK);
                    break;
                // Asks for the token, again every 3 s while no reply came, at most MAX_TIMES.
                case GET_TOKEN:
                    // Stops once parseData has stored a token, which also removes the queued
                    // retry.
                    if (token != null || service == null) {
                        break;
                    }
                    if (tokenTimes >= MAX_TIMES) {
                        mTvMsg.setText(R.string.close_account_failed);
                        break;
                    }
                    tokenTimes++;
                    service.writeCharacteristic(GET_TOKEN_COMMAND, key);
                    sendEmptyMessageDelayed(GET_TOKEN, RECHECK);
                    break;
            }
        }
    };

    @AfterViews
    void initUI() {
        // All extras are read before the receiver and the binding exist, since the handler and
        // parseData use mac and key.
        Intent intent = getIntent();
        orderNumber = intent.getStringExtra(CamelBikeFragment.intentOrderNumber);
        mac = intent.getStringExtra(CamelBikeFragment.intentMac);
        bikeNumber = intent.getStringExtra(CamelBikeFragment.intentBikeNumber);
        key = intent.getByteArrayExtra(CamelBikeFragment.intentKey);
        amount = intent.getStringExtra(CamelBikeFragment.intentAmount);
        userId = intent.getStringExtra(CamelBikeFragment.intentUerId);
        mTvMsg.setText(R.string.close_account_connecting);
        // Registered before binding, so the broadcasts caused by the first connect, which starts
        // only after the service connects, are received.
        registerReceiver(receiver, SampleGattAttributes.makeGattUpdateIntentFilter());
        bindService(new Intent(this, BluetoothLeService.class), connection, BIND_AUTO_CREATE);
    }

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            BluetoothLeService s = ((BluetoothLeService.LocalBinder) binder).getService();
            if (!s.initBluetooth(Build.VERSION.SDK_INT)) {
                mTvMsg.setText(R.string.close_account_failed);
                return;
            }
            service = s;
            // No unlock is under way: connection failures are retried here, not reported.
            service.setUnlockFailed(null);
            // The first RECONECT runs at once; the handler queues the later ones itself.
            handler.sendEmptyMessage(RECONECT);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // A null service stops both handler loops at their next run.
            service = null;
        }
    };

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            switch (intent.getAction()) {
                case BluetoothLeService.ACTION_GATT_CONNECTED:
                    // A new link clears any old token, so service discovery asks for one again.
                    connected = true;
                    token = null;
                    handler.removeMessages(RECONECT);
                    break;
                case BluetoothLeService.ACTION_GATT_DISCONNECTED:
                    // A lost link drops the token loop. Unless the order is already closed, it
                    // restarts the connect loop, and connectTimes keeps counting, so reconnects
                    // share the same five tries.
                    connected = false;
                    token = null;
                    handler.removeMessages(GET_TOKEN);
                    if (!closed) {
                        handler.sendEmptyMessage(RECONECT);
                    }
                    break;
                case BluetoothLeService.ACTION_GATT_SERVICES_DISCOVERED:
                    // Discovery starts a fresh token loop only while no token is held. The first
                    // request waits 500 ms and later ones 3000 ms.
                    if (token == null && !closed) {
                        mTvMsg.setText(R.string.close_account_querying);
                        tokenTimes = 0;
                        handler.removeMessages(GET_TOKEN);
                        handler.sendEmptyMessageDelayed(GET_TOKEN, 500);
                    }
                    break;
                case BluetoothLeService.ACTION_BLE_REAL_DATA:
                    // Replies arrive as a hex string in the "data" extra.
                    if (intent.hasExtra("data")) {
                        parseData(intent.getStringExtra("data"));
                    }
                    break;
            }
        }
    };

    /** The lock's reply: 16 bytes, decrypted with the key, routed by its first bytes. */
    private void parseData(String hex) {
        byte[] values = HexUtils.hexStringToBytes(hex);
        // Short or unparsable replies are dropped, and after closed every reply is ignored. Only
        // the first 16 bytes are decrypted.
        if (values == null || values.length < 16 || closed) {
            return;
        }
        byte[] decrypt = BluetoothLeService.Decrypt(Arrays.copyOf(values, 16), key);
        String reply = HexUtils.bytesToHexString(decrypt);
        if (reply == null) {
            return;
        }
        // Upper-casing lets the prefix checks match whatever case bytesToHexString uses for hex
        // digits.
        reply = reply.toUpperCase();
        // The order of the tests matters: 050F0101 is tested before the wider 050F, and 05080101
        // is kept out of the 0508 case. A reply matching none of them is ignored.
        if (reply.startsWith("0602")) {
            // token = decrypted bytes 3 to 6; then the state query 05 0E 01 01 t0 t1 t2 t3 00...
            token = Arrays.copyOfRange(decrypt, 3, 7);
            // The token loop stops as soon as a token is stored. The state query is written once,
            // with no retry of its own.
            handler.removeMessages(GET_TOKEN);
            service.writeCharacteristic(new byte[]{0x05, 0x0E, 0x01, 0x01, token[0], token[1], token[2], token[3],
                    0, 0, 0, 0, 0, 0, 0, 0}, key);
        } else if (reply.startsWith("050F0101")) {
            finishOrder();
        } else if (reply.startsWith("050F")) {
            // Any other 050F state means the lock is still open, and only a later shut report ends
            // the order.
            mTvMsg.setText(R.string.close_account_lock_open);
        } else if (reply.startsWith("0508") && !reply.startsWith("05080101")) {
            finishOrder();
        }
    }

    /** The lock is shut: the order ends on the server; on "10000" the amount shows. */
    private void finishOrder() {
        // Both 050F0101 and 0508 replies can call this. closing lets only one request run at a
        // time, and closed makes the call a no-op after success.
        if (closing || closed) {
            return;
        }
        closing = true;
        apiHelper.finishOrder(userId, orderNumber, bikeNumber, getHttpUIDelegate(), getString(R.string.close_account_closing),
                new ApiCallback<BaseDTOModel>() {
                    @Override
                    protected void onApiCallback(HttpResponse response, BaseDTOModel data) {
                        super.onApiCallback(response, data);
                        // closing is cleared on every answer, so the next shut report can retry a
                        // failed request.
                        closing = false;
                        if (response.isSuccessful() && data != null && "10000".equals(data.code)) {
                            closed = true;
                            // Clears any pending connect or token retry for good.
                            handler.removeCallbacksAndMessages(null);
                            mTvMsg.setText(R.string.close_account_success);
                            mTvAmount.setText(amount);
                            mTvAmount.setVisibility(View.VISIBLE);
                            mBtnFinish.setVisibility(View.VISIBLE);
                            // RESULT_OK is set only here, so the caller sees success only when the
                            // server accepted the order.
                            setResult(RESULT_OK);
                            if (service != null) {
                                service.close();
                            }
                        } else {
                            // Shows the server's codeMsg when present, otherwise a fixed text.
                            // closed stays false, so the next qualifying reply tries again.
                            mTvMsg.setText(data != null && data.codeMsg != null ? data.codeMsg : getString(R.string.close_account_failed_order));
                        }
                    }
                });
    }

    @Click(R.id.btn_close_finish)
    void finishClick() {
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pending retries are removed first, so none runs after the receiver and the binding are
        // gone.
        handler.removeCallbacksAndMessages(null);
        unregisterReceiver(receiver);
        unbindService(connection);
    }
}
