/*
 * Runs the screen shown while a scanned lock is being opened. It tries Bluetooth first: it fetches
 * the lock's address, password and key from the server, binds the BLE service and connects. It
 * then obtains a session token, queries the lock, creates an order and sends the unlock command.
 * When Bluetooth fails, it falls back to a network unlock and polls the server for the lock
 * status. Every step runs through one Handler keyed by message codes, and shared flags
 * (isCreateOrder, iscreateNOrder, isDelingUnlocking, isBConnected, token) decide which path may
 * proceed. Success and failure both end in a short countdown that finishes the activity.
 */
package com.obroro.mingyao.controller.lock;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.obroro.mingyao.App;
import com.obroro.mingyao.Config;
import com.obroro.mingyao.R;
import com.obroro.mingyao.common.BaseBackActivity;
import com.obroro.mingyao.controller.bluetooth.BluetoothLeService;
import com.obroro.mingyao.controller.bluetooth.SampleGattAttributes;
import com.obroro.mingyao.controller.map.MyCustomDialog;
import com.obroro.mingyao.http.ApiCallback;
import com.obroro.mingyao.http.core.HttpResponse;
import com.obroro.mingyao.model.BOderModel;
import com.obroro.mingyao.model.BaseDTOModel;
import com.obroro.mingyao.model.BleDevice;
import com.obroro.mingyao.model.LockModel;
import com.obroro.mingyao.model.LockStatusModel;
import com.obroro.mingyao.model.MacModel;
import com.obroro.mingyao.pref.ACache;
import com.obroro.mingyao.util.EventUtil;
import com.obroro.mingyao.util.HexUtils;
import com.obroro.mingyao.util.StatusUtil;
import com.obroro.mingyao.util.StringUtils;
import com.obroro.mingyao.view.RingView;

import java.util.ArrayList;
import java.util.List;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

/**
 * 开锁中页面
 */
@EActivity(R.layout.activity_unlocking)
public class LockingActivity extends BaseBackActivity{

    private static final String TAG = "LockingActivity";
    /**
     * Prefix added to the "mTag" log lines written by this screen.
     */
    private String logPath = "LockingActivity   ";

    /**
     * Message codes handled by the handler switch. Some values are shared: GET_MAC and
     * CHECK_ENERGY are both 17, and UNLOCK and START_TIME are both 21. A message with what 17
     * therefore runs the GET_MAC case, and one with 21 runs UNLOCK. Codes 0 to 3 are sent by
     * count() without a constant.
     */
    private static final int UNLOCK_FAILED_TRUE = 16;
    private static final int BLUETOOTH_UNLOCK = 13;
    private static final int UNLOCK_SUCESS = 10;
    private static final int CHECK_BN_PERMISION = 15;
    private static final int CHECK_ENERGY = 17;
    private static final int CREATE_B_ORDER = 18;
    private static final int UPDATE_B_ORDER = 19;
    private static final int RESET = 20;
    private static final int UNLOCK = 21;
    private static final int CHECK_LOCK_NORESPONSE = 25;
    private static final int REMOVE_ORDER = 26;
    private static final int CHECK_TOKEN = 27;
    public static final int CHECK_SERVICE = 11;
    public static final int GET_TOKEN = 12;
    public static final int B_LOCK_STATE = 14;
    public static final int GET_MAC = 17;
    /**
     * Lock number travels in msg.obj for this code, as it does for CHECK_LOCK_NORESPONSE.
     */
    public static final int CHECK_LOCK = 127;
    private static final int INTERNET_UNLOCK = 24;
    public static final int B_LOCK_SUCESS = 23;//关锁成功
    public static final int RECONECT = 22;
    /**
     * Event string posted through EventUtil when either the Bluetooth path or the network path
     * confirms the lock opened.
     */
    public static final String UNLOCKING_SUCCESS = "unlocking_success";
    private static final int START_TIME = 21;
    private static final long CHECK_DELAY = 2000;

    @ViewById(R.id.tv_msg)
    TextView  mTvMsg;
    @ViewById(R.id.tv_skip)
    TextView  mTvSkip;
    private RingView ringView;

    /**Cache*/
    private ACache mACache;
    private String userId;

    /**
     * Number of trailing characters of the scanned url that form the lock number, read from
     * resources in initUI.
     */
    private int lock_num_length;//锁的长度


    private MyCustomDialog useBluetoothDialog = null;
    /**
     * Set when a Bluetooth order request is sent. Checked together with iscreateNOrder so that
     * only one of the two paths ever creates an order.
     */
    private boolean isCreateOrder =false;
    /**
     * Set once the network unlock starts. After that, RECONECT, connect, createOrder and most lock
     * replies stop driving the Bluetooth path.
     */
    private boolean iscreateNOrder =false;
    /**
     * Set when the lock answers the unlock command with anything other than the failure prefix, so
     * later UNLOCK messages send nothing.
     */
    private boolean isUnlockSucess=false;

    private int unlockFailedTimes = 0;
    /**
     * True after GATT services are discovered. While it is false, CHECK_SERVICE keeps triggering
     * reconnects.
     */
    private boolean isfind=false;
    private boolean isShownDialog =true;//是否弹窗
    /**
     * Lets RESET send the reset command only once; a second RESET gives up.
     */
    private boolean isReseted =false;//是否复位过
    private boolean isPaused =false;
    /**
     * Makes sure the CHECK_TOKEN watchdog is armed once per connection; it is cleared on
     * disconnect.
     */
    private boolean doGetToken =false;
    /**
     * The first "10087" permission reply retries after a delay; a second one shows the dialog
     * instead.
     */
    private boolean isShownUsed =false;
    MyCustomDialog unlockFieldDialog  = null;
    /**
     * Raw scanned content from the "url" intent extra, used for the permission request and the
     * network unlock.
     */
    private String url = null;
    /**
     * Number of CHECK_LOCK polls so far. The cap of 14 at 2000 ms spacing gives about 28 s of
     * polling before failure is shown.
     */
    private int check_times=0;
    /**
     * Stays null until the server reports the lock open; CHECK_LOCK and CHECK_LOCK_NORESPONSE stop
     * once it is true.
     */
    private Boolean isunlock =null;//记录是否开锁成功

    /**
     * Delay between connection attempts in the RECONECT loop.
     */
    private static final long RECHECK =3000;

    /**
     * Connection attempts made so far. With the cap of 8 and RECHECK of 3000 ms, Bluetooth is
     * abandoned after roughly 24 s without a connection.
     */
    private int connectTimes =0 ;
    private int checkBluetoothNetPermision = 0 ;
    /**
     * GET_TOKEN retries made by CHECK_TOKEN, at most 3.
     */
    private int gettoken_time = 0 ;
    /**
     * Failed HTTP responses while checking lock status, at most 5 retries.
     */
    private int no_response;
    /**
     * Limits to one the extra CHECK_LOCK that a "not yet open" status reply can post.
     */
    private boolean isResponseClosed;
    private boolean isResetSucess = false;
    private MyCustomDialog canceBluetoothDialog = null;

    /**
     * Created on the main thread, so every step below runs on the UI thread. Steps schedule each
     * other by message code, which means removeCallbacksAndMessages(null) cancels every pending
     * step at once.
     */
    private Handler handler  = new Handler() {
        public void handleMessage(android.os.Message msg) {
            super.handleMessage(msg);

            switch (msg.what) {
                // Sent by the last tick of count() and by the failure dialog's buttons; it closes
                // the screen.
                case 0:
                    LockingActivity.this.finish();

                    break;
                case UNLOCK_SUCESS:
                    unlockSucess();
                    break;

                // Armed 3 s after a GATT connection. If services still have not been discovered,
                // it drops the connection and connects again, and checks again every 2 s until
                // isfind becomes true.
                case CHECK_SERVICE:
                    if (!isfind) {
                        checkService();
                        handler.sendEmptyMessageDelayed(CHECK_SERVICE, 2000);

                    }
                    break;
                // Only acts while no token is held. The first request also arms the CHECK_TOKEN
                // watchdog 3 s later.
                case GET_TOKEN://向锁发送获取token指令
                   if(token ==null) {
                        getToken(key);
                        if (!doGetToken) {
                            handler.sendEmptyMessageDelayed(CHECK_TOKEN, 3000);
                            doGetToken = true;
                        }
                    }
                    break;

                case GET_MAC://获取macaddresss
                    getMac();
                    break;

                case CREATE_B_ORDER://创建订单 保存到mACache
                    createOrder();
                    break;

                case B_LOCK_STATE://查询锁的状态
                    getLockState(key);
                    break;

                // Reports the Bluetooth order to the server; a success reply leads to
                // UNLOCK_SUCESS.
                case UPDATE_B_ORDER:
                    updateOrder();
                    break;
                // The server is asked for Bluetooth permission only until it has granted it once.
                case CHECK_BN_PERMISION://检查蓝牙网络权限
                   if(!canBluetoothUnlock) {
                        getMacPermission(url);
                    }
                    break;
                case UNLOCK_FAILED_TRUE:
                    unlockFaided(true);
                    break;
                // The first RESET sends the reset command to the lock. Any later RESET drops the
                // cached order id and shows the failure screen.
                case RESET:
                    if(!isReseted) {
                        isReseted=true;
                        reset(key);
                    }else{
                        handler.sendEmptyMessage(REMOVE_ORDER);

                        unlockFaided(true);
                    }
                    break;
                // Removing p2_LogId also lets onDestroy close the Bluetooth service, because it
                // closes it only when no order id is cached.
                case REMOVE_ORDER:
                    if(mACache.getAsString(Config.p2_LogId)!=null){
                        Log.d("mTag",logPath+  "移除蓝牙订单号");
                        mACache.remove(Config.p2_LogId);
                    }
                    break;
                // Ignored once the network unlock has begun. When already connected, or after 8
                // attempts, it stops retrying: it shows failure if a Bluetooth order is being
                // unlocked, otherwise it switches to the network unlock. Otherwise it connects
                // again and re-posts itself after RECHECK. For example, connectTimes 0 to 7 give
                // eight connect calls, and the ninth RECONECT gives up.
                case  RECONECT:
                    if(!iscreateNOrder) {
                        if (isBConnected || connectTimes >= 8) {
                            if(isDelingUnlocking){                                unlockFaided(true);
                            }else{
                                unlockFaided();}

                        } else {
                            connectTimes++;
                            connect(mac);
                            handler.sendEmptyMessageDelayed(RECONECT, RECHECK);
                        }
                    }
                    break;
                // Sends the unlock command with the stored password and key until the lock has
                // answered with success.
                case  UNLOCK:
                    if(!isUnlockSucess){
                        unlock(paswd,key);
                    }
                    break;
                // Timeline with the delays shown: the first check comes 3 s after GET_TOKEN, then
                // further checks at 5 s, 7 s and 9 s. The first three checks each resend GET_TOKEN
                // (gettoken_time 1 to 3). At 9 s, still with no token, Bluetooth is abandoned:
                // failure is shown if a Bluetooth order is in progress, otherwise the network
                // unlock starts.
                case  CHECK_TOKEN :
                    if(token==null&&gettoken_time < 3){
                        gettoken_time++;
                        handler.sendEmptyMessage(GET_TOKEN);
                        handler.sendEmptyMessageDelayed(CHECK_TOKEN,2000);
                    }else if(token==null&&gettoken_time >= 3){  //获取Token失误  通过网络开锁

                        if(isDelingUnlocking){                                unlockFaided(true);
                        }else{
                            unLocking(url);}
                    }
                    break;
                // Reached when the Bluetooth permission retries run out; unlockFaided() clears the
                // queue and starts the network unlock.
                case INTERNET_UNLOCK:
                    unlockFaided();
                    break;
                case B_LOCK_SUCESS://锁上锁成功
                    lockSucess();

                    break;
                // Polls the server every 2 s with the lock number carried in msg.obj until
                // isunlock is true. Each pass queries status and re-posts itself regardless of the
                // reply. After 14 passes it shows failure, a one-time dialog and the skip text,
                // and stops re-posting.
                case CHECK_LOCK:
                    if (null==isunlock||!isunlock) {
                        if(check_times<14){
                            String denumber = (String) msg.obj;
                            checkLockStatus(denumber);
                            Message message = handler.obtainMessage();
                            message.what = CHECK_LOCK;
                            message.obj =msg.obj;
                            check_times++;
                            handler.sendMessageDelayed(message,2000);
                        }else{
                            mTvMsg.setText(getString(R.string.unlock_failed));

                            if(isShownDialog) {
                                showChooseDialog(getString(R.string.unlock_failed_not_sure));
                                isShownDialog = false;
                            }
                            mTvSkip.setVisibility(View.VISIBLE);
                        }

                    }
                    break;
                // Single status check after a failed HTTP reply; it does not reschedule itself,
                // because the retry comes from the callback's no_response counter.
                case CHECK_LOCK_NORESPONSE:

                    if (null==isunlock||!isunlock) {

                        String demnumber = (String) msg.obj;
                        checkLockStatus(demnumber);

                    }
                    break;
                // count() sends what 3, 2 and 1 here, so the skip text reads "3秒后自动跳转" and then
                // counts down before case 0 closes the screen.
                default:
                    mTvSkip.setText(msg.what + "秒后自动跳转");
                    break;
            }

        };

    };
    /**
     * Acts only when the flag is true, and every call shown passes true. It stops the spinner,
     * shows the failure text and starts the countdown that closes the screen.
     */
    private void unlockFaided(boolean isNetError) {
        if(isNetError){
            ringView.setVisibility(View.GONE);//结束旋转圈
            mTvMsg.setText(getString(R.string.unlock_failed));
            count();
            mTvSkip.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Back is ignored while unlocking; onKeyDown also swallows the back key.
     */
    @Override
    public void onBackPressed() {

    }

    /**
     * 检查电子锁状态
     * @param denumber
     */
    private void checkLockStatus(final String denumber) {
        // When the status is 1, it records success: it caches the lock number and riding_status
        // "1", posts the event, spins the wheels and counts down. Any other status posts one extra
        // poll. A non-10000 code shows the server message and counts down. A failed HTTP reply
        // retries up to 5 times, 2 s apart, then shows that the request failed and a dialog.
        apiHelper.checkLock(userId, denumber, getHttpUIDelegate(), "",new ApiCallback<LockStatusModel>() {
                    @Override
                    protected void onApiCallback(HttpResponse response, LockStatusModel data) {
                        super.onApiCallback(response, data);
                        if(response.isSuccessful()){
                            if(data==null){
                                // An empty body counts as "not yet open": at most one extra poll,
                                // with the lock number, as for that reply.
                                if(!isResponseClosed){
                                    handler.obtainMessage(CHECK_LOCK,denumber).sendToTarget();
                                    isResponseClosed =true;
                                }
                            }else{
                                if("10000".equals(data.code)){
                                    if (data.getData().getR1_Status() == 1) {//开锁成功
                                        mTvMsg.setText("开锁成功");
                                        isunlock = true;
                                        // onCreate reset riding_status to "0"; here it becomes "1"
                                        // along with the confirmed lock number.
                                        mACache.put("denumber",denumber);
                                        mACache.put("riding_status","1");
                                        EventUtil.post(UNLOCKING_SUCCESS);
                                        wheelRotation();

                                        ringView.setVisibility(View.GONE);//结束旋转圈
                                        count();
                                        mTvSkip.setVisibility(View.VISIBLE);

                                    }else if(!isResponseClosed){
                                        handler.obtainMessage(CHECK_LOCK,denumber).sendToTarget();
                                        isResponseClosed =true;
                                    }

                                }else{
                                    mTvMsg.setText(data.codeMsg);
                                    count();
                                    mTvSkip.setVisibility(View.VISIBLE);

                                }

                            }


                        }else{

                            // no_response goes from 0 to 5, so there are five delayed retries
                            // before giving up.
                            if (no_response < 5) {
                                no_response++;
                                handler.sendMessageDelayed(handler.obtainMessage(CHECK_LOCK_NORESPONSE,denumber), 2000);                    }else{

                                mTvMsg.setText(getString(R.string.request_fail));

                                if(isShownDialog){
                                    showChooseDialog(getString(R.string.unlock_failed_not_sure));
                                    isShownDialog = false;
                                }
                                mTvSkip.setVisibility(View.VISIBLE);
                            }
                        }
                    }
                });

    }
    //未确认开锁
    private void showChooseDialog(String message){
        // Both buttons behave the same: the listener ignores which one was pressed, dismisses the
        // dialog and sends 0, which finishes the activity.
        unlockFieldDialog = new MyCustomDialog(this, new String[]{"取消","确定"}, getString(R.string.unlock_failed), message
                , new MyCustomDialog.OnCustomDialogListener() {

            @Override
            public void back(View view) {

                if(unlockFieldDialog!=null) {
                    unlockFieldDialog.dismiss();
                }
                handler.sendEmptyMessage(0);
            }
        });

        unlockFieldDialog.show();
    }

    /**
     * A background thread posts what 3, 2, 1 and 0 one second apart, so the screen closes about 3
     * s after the call. Posting through the handler keeps the UI updates on the main thread.
     */
    private void count() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                //倒数3秒
                for (int i = 3; i >= 0; i--) {
                    handler.sendMessage(handler.obtainMessage(i));
                    try {
                        Thread.sleep(1000);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }).start();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Clears state left from an earlier ride before the views are bound: riding_status "0", no
        // cached order id, no Bluetooth key and no booking flag.
        super.onCreate(savedInstanceState);
        mACache = ACache.get(this);
        mACache.put("riding_status","0");//骑行状态默认为0
        mACache.remove(Config.p2_LogId);
        mACache.remove("KEY");//蓝牙密匙
        backVisible = false;
        mACache.remove("book_flag");//预约标识
    }

    /**
     * Runs after the annotated views are injected. It reads the user and the scanned url, derives
     * the lock number from the url's tail, then starts Bluetooth if the adapter is on, or asks the
     * user otherwise.
     */
    @AfterViews
    void initUI(){
        //左边的轮子
        ivLeftWheel = (ImageView) findViewById(R.id.iv_left_wheel);
        //右边的轮子
        ivRightWheel = (ImageView) findViewById(R.id.iv_right_wheel);
        //旋转圈
        ringView = (RingView) findViewById(R.id.ringview);
        mACache = ACache.get(this);

        userId = mACache.getAsString("user_id")  ;

        StatusUtil.setStatus(this, "#FFFFFF", true);

        url = getIntent().getStringExtra("url");




        lock_num_length = getResources().getInteger(R.integer.lock_num_length);

        // A url shorter than the lock number length cannot hold a lock number, so the failure
        // screen is shown and nothing else starts.
        if (url.length() < lock_num_length) {
            unlockFaided(true,getString(R.string.incorect_scan));
        } else {

            // Keeps the last lock_num_length characters. For example, with a length of 9 and a url
            // ending in "123456789", the lock number is "123456789".
            bluetoothLockNumber = url.substring(url.length() - lock_num_length,
                    url.length());


            /**
             * 蓝牙已开启则初始化蓝牙，否则弹窗询问是否使用蓝牙
             */
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            // getDefaultAdapter returns null on devices without Bluetooth; that case also shows
            // the choose dialog.
            if (null!=adapter&&adapter.isEnabled()) {
                intiBlueTooth();
            }
            else {
                showChooseDialog();
            }
        }
    }

    /**
     *网络开锁
     * @param url
     */
    private void unLocking(String url) {

        // The network unlock runs at most once and never after a Bluetooth order request. Setting
        // iscreateNOrder first blocks the Bluetooth path from creating an order in parallel.
        if (!isCreateOrder&&!iscreateNOrder) {

            iscreateNOrder = true;

            if(userId ==null){
                userId = mACache.getAsString("user_id");
            }
                if (url.length()  < lock_num_length) {
                    unlockFaided(true,getResources().getString(R.string.incorect_scan));
                    return;
                }
                // Same tail extraction as initUI; this number is what CHECK_LOCK polls with.
                final String lockNum = url.substring(url.length() - lock_num_length,
                        url.length());

                // Success code, empty body and a failed HTTP reply all start CHECK_LOCK polling,
                // since the lock may have opened anyway. Codes 10048 and 10047 show the message
                // and close the screen. Any other code shows the message and counts down.
                apiHelper.unlocking(userId, url, getUnlockHttpDelegate(handler, lockNum), "网络开锁中",
                        new ApiCallback<LockModel>() {

                            @Override
                            protected void onApiCallback(HttpResponse response, LockModel data) {
                                if (response.isSuccessful()) {
                                    if (data == null) {
                                        handler.obtainMessage(CHECK_LOCK, lockNum).sendToTarget();


                                    } else {
                                        if (data.code.equals("10000")) {

                                            handler.obtainMessage(CHECK_LOCK, lockNum).sendToTarget();
                                        } else if (data.code.equals("10048")) {

                                            toast(data.codeMsg);
                                            finish();
                                        } else if ("10047".equals(data.code)) {

                                            toast(data.codeMsg);
                                            finish();
                                        } else {

                                            mTvMsg.setText(data.codeMsg);
                                            count();
                                            mTvSkip.setVisibility(View.VISIBLE);
                                        }

                                    }
                                } else {
                                    handler.obtainMessage(CHECK_LOCK, lockNum).sendToTarget();
                                }

                            }
                        });
            }

    }
    /**
     * Variant that shows a given message. Unlike the single-argument form, it leaves the spinner
     * visible.
     */
    private void unlockFaided(boolean isNetError,String message) {
        if(isNetError){
            mTvMsg.setText(message);
            count();
            mTvSkip.setVisibility(View.VISIBLE);
        }
    }
    /** 屏蔽返回键
     *
     * @return
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Consumes the back key on key down so the unlock flow cannot be left midway.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }


    private boolean isHasBlueToothPermision=false;

    /**
     * Below API 23 it checks BLUETOOTH and BLUETOOTH_ADMIN. From 23 on it checks only
     * ACCESS_COARSE_LOCATION, which BLE scanning needs at runtime.
     */
    private boolean checkBlueToothPermission() {
        boolean flag = true;
        PackageManager pm = this.getPackageManager();
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            if (pm.checkPermission("android.permission.BLUETOOTH", getPackageName()) != PackageManager.PERMISSION_GRANTED
                    || pm.checkPermission("android.permission.BLUETOOTH_ADMIN", getPackageName()) != PackageManager.PERMISSION_GRANTED) {
                flag = false;
            }
        } else if (pm.checkPermission("android.permission.ACCESS_COARSE_LOCATION", getPackageName()) != PackageManager.PERMISSION_GRANTED) {
            flag = false;
        }
        return flag;
    }

    /**
     * 初始化蓝牙 蓝牙地址
     */

    //蓝牙
    private void intiBlueTooth() {
        // The GATT receiver is registered here, so onDestroy's unregister throws only when this
        // never ran, and that exception is caught. The location permission request is skipped once
        // a Bluetooth unlock has succeeded.
        initBLE();
        registerReceiver(broadcastReceiver, SampleGattAttributes.makeGattUpdateIntentFilter());
        if(unlockstate==null||!unlockstate.booleanValue()){
            refreshDevice();
        }
    }

    private List<BleDevice> bleDeviceList = new ArrayList<>();
    private int record = 0;

    /**
     * Filled by getMac. key also decrypts every lock reply, so until it arrives the token, state
     * and unlock commands cannot be sent.
     */
    private byte[] paswd = null;
    private byte[] key = null;

    /**
     * Set when a Bluetooth order starts unlocking. From then on, Bluetooth failures show the
     * failure screen instead of falling back to the network unlock.
     */
    private boolean isDelingUnlocking =false;
    private boolean isScanning =false;
    /**
     * Null until a Bluetooth unlock succeeds; then it is true.
     */
    private Boolean unlockstate=null;
    /**
     * Holds the first order id the server returns; later replies never replace it.
     */
    private String orderNumber = null;
    private boolean isSucess =false;
    /**
     * Both branches start the same RECONECT loop; the call matters mainly for marking the
     * Bluetooth unlock as in progress.
     */
    private void unLocking(final String mac, final boolean isneedCreateOrder) {
        isDelingUnlocking = true;
        isSucess =false;

        if (isneedCreateOrder) {
            handler.sendEmptyMessage(RECONECT);

        } else {//不需要创建订单，or创建订单成功
            handler.sendEmptyMessage(RECONECT);
        }
    }



    /**
     * Does nothing after the network unlock has started or while connected. It needs the service
     * and a mac that passes checkMac, and closes any pending attempt before connecting. Without
     * them it falls back to the network unlock, or fails if a Bluetooth unlock with a known mac is
     * under way.
     */
    private void connect(String mac) {
        if (!iscreateNOrder&&!isBConnected) {
            BluetoothLeService iService = null;
            iService = App.getInstance().getBluetoothLeService();
            if ( (iService!=null)
                    && StringUtils.checkMac(mac)) {
               iService.closeTempt();
                iService.connect(mac);
            }else {
                if(!isDelingUnlocking){
                    unlockFaided();

                }else if(mac!=null){
                    unlockFaided(true);
                }
            }
        }
    }

       /**
     *
     * 初始化蓝牙
     */
    private
    void initBLE() {

        handler.sendEmptyMessage(CHECK_BN_PERMISION);
        handler.sendEmptyMessage(GET_MAC);
        Intent gattServiceIntent = new Intent(LockingActivity.this, BluetoothLeService.class);
        bindService(gattServiceIntent, connection, Context.BIND_AUTO_CREATE);
    }

    /**
     * After init, the service is stored in App for the other methods to reach. If the adapter is
     * off, the user is asked to enable it with request code 1, which onActivityResult handles.
     * Otherwise failure callbacks are installed.
     */
    private ServiceConnection connection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {

            BluetoothLeService iService = ((BluetoothLeService.LocalBinder) service).getService();
            if (iService.initBluetooth(Build.VERSION.SDK_INT)) {

                App.getInstance().setBluetoothLeService(iService);
                BluetoothAdapter mAdapter = iService.getmBluetoothAdapter();
                if (null!=mAdapter&&!mAdapter.isEnabled()) {

                    Intent enableBT = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                    startActivityForResult(enableBT, 1);
                } else {//蓝牙连接失败 转网络开锁
                    // A connection failure, a missing scanner or a scan timeout switches to the
                    // network unlock, unless a Bluetooth order is already being unlocked, in which
                    // case failure is shown. Finding the device starts the reconnect loop.
                    iService.setUnlockFailed(new BluetoothLeService.IUnlockFailed() {
                        @Override
                        public void unlockFailed(int status, int newState) {

                            toast("蓝牙连接失败 status :" + status + " new State : " + newState+" 网络开锁");
                            if(isDelingUnlocking){
                                unlockFaided(true);
                            }else{
                                unLocking(url);}
                        }

                        @Override
                        public void scannerNull() {

                            toast("扫描失败 scanner null,网络开锁");
                            if(isDelingUnlocking){
                                unlockFaided(true);
                            }else{
                                unLocking(url);}
                        }

                        @Override
                        public void outOfTime() {
                            toast("扫描超时，网络开锁");
                            if(isDelingUnlocking){
                                unlockFaided(true);
                            }else{
                                unLocking(url);}
                        }

                        @Override
                        public void notDiscoverable() {

                            Log.w("mTag", "蓝牙设备不可见");
                        }

                        @Override
                        public void findDevice() {
                            handler.sendEmptyMessage(RECONECT);
                        }
                    });

                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Clears the shared reference so later calls see no service rather than a dead one.
            App.getInstance().setBluetoothLeService(null);


        }
    };

    /**
     * Uses request code 101, the only code for which permissionSuccess sets hasPermission.
     */
    private void refreshDevice() {
            requestPermission(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, 101);

    }
    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            switch (action) {
                // Unless the network unlock has begun, it clears every pending message, ending the
                // reconnect loop and the watchdogs. It then waits 3 s for service discovery. The
                // token is reset so the new session must request a fresh one.
                case "com.nokelock..ACTION_GATT_CONNECTED":

                    if(!iscreateNOrder) {

                        handler.removeCallbacksAndMessages(null);

                    }

                    handler.sendEmptyMessageDelayed(CHECK_SERVICE, 3000);
                    isBConnected = true;
                    isSucess =true;
                    isfind=false;
                    token =null;
                    break;
                // Resets connection state and token, then restarts the reconnect loop; the next
                // connection must rediscover services and fetch a new token.
                case "com.nokelock..ACTION_GATT_DISCONNECTED":
                    isBConnected = false;
                    isfind=false;
                    doGetToken =false;
                    token =null;
                    if(!isBConnected){
                        handler.sendEmptyMessage(RECONECT);
                    }
                    break;
                // The token request is delayed 500 ms after discovery.
                case "com.nokelock..ACTION_GATT_SERVICES_DISCOVERED":
                    isfind = true;
                    if(token==null){
                        handler.sendEmptyMessageDelayed(GET_TOKEN,500);
                    }

                    break;
                // The payload is a hex string; parseData decrypts it with key.
                case "com.nokelock..ACTION_BLE_REAL_DATA":
                    if(intent.hasExtra("data")){

                        String hex = intent.getStringExtra("data");

                        parseData(hex,key);
                    }
                    break;
            }
        }
    };
    /**
     * Overwritten by each requestPermission call, so a permission result is matched only against
     * the latest request.
     */
    private int REQUEST_CODE_PERMISSION = 0x99;

    /**
     * If everything is already granted, success is reported at once with no system dialog;
     * otherwise only the missing permissions are requested.
     */
    public void requestPermission(String[] permissions, int code) {
        REQUEST_CODE_PERMISSION = code;
        if (checkPermissions(permissions)) {
            /**
             * 说明:
             * 权限检查完成
             */
            permissionSuccess(REQUEST_CODE_PERMISSION);
        } else {
            List<String> needPermissions = getDeniedPermissions(permissions);
            // 进入到这里说明必要的权限没有通过,去申请权限
            ActivityCompat.requestPermissions(this, needPermissions.toArray(new String[needPermissions.size()]), REQUEST_CODE_PERMISSION);
        }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // The result is handled only when its code matches the latest request. Any denial shows
        // the tips dialog that leads to app settings.
        super.onRequestPermissionsResult(requestCode,  permissions,  grantResults);
        if (requestCode == REQUEST_CODE_PERMISSION) {
            if (verifyPermissions(grantResults)) {
                /**
                 * 说明:
                 * 权限检查完成
                 */
                permissionSuccess(REQUEST_CODE_PERMISSION);
            } else {
                permissionFail(REQUEST_CODE_PERMISSION);
                showTipsDialog();

            }
        }
    }

    boolean hasPermission =false;

    /**
     * Below API 23, permissions are granted at install, so this always returns true there.
     * Otherwise it returns false at the first permission not granted.
     */
    private boolean checkPermissions(String[] permissions) {

        boolean flag =true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            for (String permission : permissions) {
                if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                    flag=false;
                    return flag;
                }
            }
            return flag;
        }else {
            return flag;
        }

    }

    /**
     * Also lists permissions for which the system suggests showing a rationale, even if they are
     * granted.
     */
    private List<String> getDeniedPermissions(String[] permissions) {
        List<String> needRequestPermissonList = new ArrayList<>();
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(this,
                    permission) != PackageManager.PERMISSION_GRANTED ||
                    ActivityCompat.shouldShowRequestPermissionRationale(this,
                            permission)) {
                needRequestPermissonList.add(permission);
            }
        }
        return needRequestPermissonList;
    }

    /**
     * 检测是否说有的权限都已经授权
     *
     * @param grantResults
     * @return
     */
    private boolean verifyPermissions(int[] grantResults) {
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    private void showTipsDialog() {

        // Cancel stores riding_status "2" and closes the screen. Confirm opens the app's settings
        // page and leaves the dialog showing.
        canceBluetoothDialog = new MyCustomDialog(LockingActivity.this, new String[]{"取消", "确定"}, "提示信息", "当前应用缺少必要权限，该功能暂时无法使用。如若需要，请单击【确定】按钮前往设置中心进行权限授权。",
                new MyCustomDialog.OnCustomDialogListener() {
                    @Override
                    public void back(View view) {
                        switch (view.getId()) {
                            case R.id.btn_canceld:
                                mACache.put("riding_status","2");
                                if(canceBluetoothDialog!=null){
                                    canceBluetoothDialog.dismiss();
                                    canceBluetoothDialog = null;
                                }

                                finish();

                                break;
                            case R.id.btn_confirmd:
                                startAppSettings();
                                break;
                        }
                    }
                });


        canceBluetoothDialog.show();
    }

      /**
       * "Not use" starts the network unlock with the intent url. Confirm starts Bluetooth even
       * with the adapter off, and the service connection then asks the user to enable it.
       */
      private void showChooseDialog(){

        useBluetoothDialog = new MyCustomDialog(this, new String[]{getString(R.string.not_use), "确定"}, getString(R.string.open_bluetooth), getString(R.string.bluetooth_require)
                , new MyCustomDialog.OnCustomDialogListener() {

            @Override
            public void back(View view) {
                switch (view.getId()) {
                    case R.id.btn_canceld:
                        unLocking(getIntent().getStringExtra("url"));

                        break;
                    case R.id.btn_confirmd:
                        intiBlueTooth();
                        break;
                }
                useBluetoothDialog.dismiss();
            }
        });
        useBluetoothDialog.show();

    }


    // 启动应用的设置
    private void startAppSettings() {

        // Opens this app's details page in system settings, where permissions can be granted by
        // hand.
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);

        intent.setData(Uri.parse("package:" + getPackageName()));

        startActivity(intent);

    }

    /**
     * Only request code 101, the location request, sets hasPermission.
     */
    public void permissionSuccess(int requestCode) {
        if (requestCode == 101) {
            hasPermission =true;
        }
    }

    public void permissionFail(int requestCode) {
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Code 1 comes from the enable-Bluetooth request. Accepting re-runs the permission check;
        // declining shows the tips dialog.
        if (requestCode == 1) {
            if (resultCode == RESULT_OK) {
                handler.sendEmptyMessage(CHECK_BN_PERMISION);
            } else if (resultCode == RESULT_CANCELED) {
                showTipsDialog();
            }
        }


    }

    /**
     * Last command built by unlock, getLockState or reset; each overwrites it.
     */
    byte[] sendDataBytes = null;

    protected void onResume() {
        super.onResume();
        if(isPaused){

        }
    }

    @Override
    protected void onPause() {
        super.onPause();
       isPaused =true;
    }

    /**
     * Pending messages are cleared first so no step runs against a dying screen. Unregister and
     * unbind throw IllegalArgumentException when never registered or bound, and those exceptions
     * are ignored. The Bluetooth service is closed only when no order id remains cached.
     */
    protected void onDestroy() {
        super.onDestroy();
        // 正确释放handler消息队列
        handler.removeCallbacksAndMessages(null);

        try {
            if (broadcastReceiver != null&&!broadcastReceiver.getDebugUnregister()) {
                unregisterReceiver(broadcastReceiver);
                broadcastReceiver = null;
            }
        } catch (IllegalArgumentException e) {

        }
        ivLeftWheel.clearAnimation();
        ivRightWheel.clearAnimation();

        try {
            if (connection!=null){
                unbindService(connection);
            }
        } catch (IllegalArgumentException e) {

        }
        if(mACache.getAsString(Config.p2_LogId)==null){
            closeBluetooth();//关闭蓝牙
        }
        if(canceBluetoothDialog!=null){
            canceBluetoothDialog.dismiss();
        }
        if(useBluetoothDialog!=null){
            useBluetoothDialog.dismiss();
        }

    }

    /**
     * Static so that it can be called without an instance; it acts only if App holds a service.
     */
    public static void closeBluetooth(){
        BluetoothLeService iService = App.getInstance().getBluetoothLeService();
        if (iService != null) {
            iService.close();
        }

    }

    /**
     * 获取蓝牙权限
     */
    boolean canBluetoothUnlock = false;//蓝牙开关，默认关闭，开则走蓝牙，关则走联网

    /**
     * Throws when the user or url is missing. On success it enables Bluetooth unlocking and
     * connects at once if the mac is known. Code "10087" retries once after a resource delay, then
     * shows a dialog. Other codes show a one-time dialog. A null response, a failed HTTP reply or
     * a missing body shows a toast, then retries up to a resource-defined count before
     * INTERNET_UNLOCK.
     */
    private void getMacPermission(String demNnm) {
        if(userId==null||demNnm==null){
            throw  new RuntimeException("网络请求蓝牙权限，参数空指针");
        }
        apiHelper.getBlueToothPermision(userId, demNnm, getHttpUIDelegate(), "", new ApiCallback<BaseDTOModel>() {

            @Override
            protected void onApiCallback(HttpResponse response, BaseDTOModel data) {
                super.onApiCallback(response, data);
                if ((response != null) && response.isSuccessful() && (data != null) && "10000".equals(data.code)) {


                    canBluetoothUnlock = true;

                    // The mac can still be empty here if getMac has not answered; in that case the
                    // scan started by getMac leads to the connection. Without the service,
                    // connect() falls back to the network unlock.
                    if(!TextUtils.isEmpty(mac)) {
                        connect(mac);
                    }

                } else {
                    if (response == null) {
                        toast(R.string.error_client);
                    } else if (!response.isSuccessful()) {
                        toast(R.string.request_fail);
                    } else if (data == null) {
                        toast(R.string.no_data);
                    } else {
                        if("10087".equals(data.code)){
                            if(!isShownUsed){
                                handler.sendEmptyMessageDelayed(CHECK_BN_PERMISION,getResources().getInteger(R.integer.check_bluetooth_net_permision_used));
                                isShownUsed = true;
                                return;
                            }else{
                                   if(isShownDialog) {
                                    showChooseDialog(data.codeMsg);
                                    isShownDialog = false;
                                }
                                return;
                            }
                        }
                        if(isShownDialog) {
                            showChooseDialog(data.codeMsg);
                            isShownDialog = false;
                        }
                        return;
                    }
                    // Each failed attempt adds one, so there are that many retries before
                    // switching to the network unlock.
                    if (checkBluetoothNetPermision < getResources().getInteger(R.integer.check_bluetooth_net_permission_times)) {
                        handler.sendEmptyMessage(CHECK_BN_PERMISION);
                        checkBluetoothNetPermision++;
                    } else {
                        handler.sendEmptyMessage(INTERNET_UNLOCK);
                    }


                }
            }
        });
    }
    /**
     * Set in initUI from the url tail; getMac and all order calls need it.
     */
    private String bluetoothLockNumber = null;

    private int get_mac_times =0;

    private String mac = null;
    /**
     * 获取mac
     */
    private
    void getMac() {
        if(userId ==null||bluetoothLockNumber==null){
            throw  new NullPointerException("null pointer when get mac");
        }
        apiHelper.getMac(userId, bluetoothLockNumber, getHttpUIDelegate(), "", new ApiCallback<MacModel>() {
            @Override
            protected void onApiCallback(HttpResponse response, MacModel data) {
                super.onApiCallback(response, data);
                if (response.isSuccessful()) {
                    if (data != null) {
                        if ("10000".equals(data.code)) {
                            mac = data.getData().getMacaddress();
                            paswd = data.getData().getPass();
                            key = data.getData().getKey();

                            if( App.getInstance().getBluetoothLeService()!=null) {
                                App.getInstance().getBluetoothLeService().setmBluetoothDeviceAddress(mac);

                                App.getInstance().getBluetoothLeService().startScan();
                            }

                        } else {
                            unlockFaided();
                        }
                    }
                } else {
                    if (get_mac_times < 5) {
                        if(TextUtils.isEmpty(mac)) {
                            handler.sendEmptyMessage(GET_MAC);
                            get_mac_times++;
                        }
                    } else {
                        get_mac_times =0;
                        unlockFaided();
                    }
                }
            }
        });
    }

    /**
     * Set and cleared only by the GATT connected and disconnected broadcasts.
     */
    private boolean isBConnected =false;

    /**
     * 创建订单号
     */

    private  void createOrder() {
        if(!(isCreateOrder)&&!iscreateNOrder && mACache.getAsString(Config.p2_LogId)==null) {
            isCreateOrder = true;
            apiHelper.createBluetoothOrder(userId, bluetoothLockNumber, getHttpUIDelegate(), "", new ApiCallback<BOderModel>() {
                @Override
                protected void onApiCallback(HttpResponse response, BOderModel data) {
                    super.onApiCallback(response, data);
                    if (response.isSuccessful()) {
                        if (data != null && "10000".equals(data.code)) {
                            // A second success reply keeps the first order id and only logs it.
                            if(orderNumber ==null) {
                                orderNumber = data.getData().getData();
                                mACache.put(Config.p2_LogId,orderNumber);
                                mACache.put("denumber",bluetoothLockNumber);
                                mACache.put("KEY",key);
                              if (orderNumber!=null) {
                                  if (isBConnected) {
                                      unlock(paswd, key);
                                  } else {
                                      unLocking(mac, true);
                                  }
                              }else{
                                  unlockFaided(true);
                              }
                            }else{
                                Log.e("mTag",logPath+ "order Number !=null ,有生成过一个订单");
                            }

                        } else {
                            unlockFaided(true);
                        }
                    } else {
                        unlockFaided(true);

                    }
                }
            });
    }
    }

    /**
     * 更新订单状态
     */

    private void updateOrder() {
        // Without an order id nothing is reported, so UNLOCK_SUCESS never follows.
        if(orderNumber!=null) {
            apiHelper.updateBluetoothOrder(userId, orderNumber, bluetoothLockNumber, getHttpUIDelegate(), "", new ApiCallback<BaseDTOModel>() {
                @Override
                protected void onApiCallback(HttpResponse response, BaseDTOModel data) {
                    super.onApiCallback(response, data);
                    if (response.isSuccessful() && data != null && ("10000".equals(data.code))) {
                        handler.sendEmptyMessage(UNLOCK_SUCESS);
                    }
                }
            });
        }
    }

    /**验锁成功
     *
     */
    private void lockSucess() {
        // Closes the order once the lock reports it locked; the reply changes nothing on screen.
        apiHelper.finishOrder(userId, orderNumber, bluetoothLockNumber, getHttpUIDelegate(), "", new ApiCallback<BaseDTOModel>() {
            @Override
            protected void onApiCallback(HttpResponse response, BaseDTOModel data) {
                super.onApiCallback(response, data);
                if(response.isSuccessful()&&data!=null&&("10000".equals(data.code))){

                }
            }

        });
    }
    //蓝牙开锁成功
    private void unlockSucess() {
        mTvMsg.setText("开锁成功");
        unlockstate=true;
        mACache.put("denumber",bluetoothLockNumber);
        EventUtil.post(UNLOCKING_SUCCESS);
        count();
        mTvSkip.setVisibility(View.VISIBLE);
        ringView.setVisibility(View.GONE);//结束旋转圈
        wheelRotation();

    }
    /**
     * Falls back to the network unlock. It first cancels every pending Bluetooth step, then starts
     * the network unlock only if neither path has begun creating an order; otherwise it just
     * clears the queue.
     */
    private void unlockFaided() {
        handler.removeCallbacksAndMessages(null);
        if(!(isCreateOrder)&&!iscreateNOrder) {
            unLocking(url);
        }


    }

    /**=========================================蓝牙命令==============================================================*/

    byte[] gettoken ={0x06,0x01,0x01,0x01,0x00,0x00,0x00 ,0x00 ,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00};

    /**
     * Sends the fixed token request through the service together with key. Without the service or
     * key, it fails if a Bluetooth order is in progress, or falls back to the network unlock
     * otherwise.
     */
    public void getToken(byte[] key) {
        BluetoothLeService iService = App.getInstance().getBluetoothLeService();
        if (iService!=null&&key!=null) {

            iService.writeCharacteristic(gettoken,key);
        }else{
            if(isDelingUnlocking){                                unlockFaided(true);
            }else{
                unlockFaided();}

        }
    }
    /**
     * Forces a fresh connection when services were not discovered; it assumes the service is
     * present.
     */
    private void checkService() {
        if(!isfind){
            App.getInstance().getBluetoothLeService().disconnect();
            connect(mac);
        }
    }

    /**
     * Four bytes taken from the token reply. All state, reset and unlock commands embed it, so it
     * must be set before they are sent. Null means no session token, and it is reset on every
     * connect and disconnect.
     */
    private byte[] token =null;

    /**
     * 解析蓝牙返回数据
     *
     */

    private void parseData(String hex,byte[] key) {
            byte[] values = HexUtils.hexStringToBytes(hex);
            byte[] x = new byte[16];
            System.arraycopy(values, 0, x, 0, 16);
            byte[] decrypt = BluetoothLeService.Decrypt(x, key);
            String decryptString = HexUtils.bytesToHexString(decrypt).toUpperCase();



            if (decryptString.startsWith("0602")) {
                if (null!=decrypt&&decrypt.length == 16) {
                    if (token == null) {
                        token = new byte[4];
                    }
                    // The token is the decrypted bytes at index 3 to 6, which are hex characters 6
                    // to 13. Getting it triggers the lock state query.
                    if (decrypt[0] == 6 &&decrypt[1] == 2){
                        token[0] =decrypt[3];
                        token[1] =decrypt[4];
                        token[2] =decrypt[5];
                        token[3] =decrypt[6];
                        handler.sendEmptyMessage(B_LOCK_STATE);

                    }
                }
            }else if(decryptString.startsWith("0202")){//返回电池电量
                if (decryptString.startsWith("020201ff")){//电量过低

                }else{

                    // Characters 6 to 8 are the fourth decrypted byte, labelled as charge.
                    String enery = decryptString.substring(6,8);//电量
                }
            }else if(decryptString.startsWith("0502")){
                // "05020101" leads to the reset step. Any other reply here counts as unlocked.
                // Unless the network unlock has started, order id, lock number, key and mac are
                // cached and the order is reported to the server.
                if (decryptString.startsWith("05020101")) {
                    handler.sendEmptyMessage(RESET);
                } else {
                    isUnlockSucess=true;
                    if (!iscreateNOrder ) {//正常开锁保存订单号
                        mACache.put(Config.p2_LogId,orderNumber);
                        mACache.put("denumber",bluetoothLockNumber);
                        mACache.put("KEY",key);
                        mACache.put("MAC",mac);
                        handler.sendEmptyMessage(UPDATE_B_ORDER);
                    }
                }

            } else if (decryptString.startsWith("050F")) {//监测锁电子
                // For "050F0101": if an order exists and a Bluetooth unlock is under way, it sends
                // the unlock. If no order exists and the network unlock has not started, it
                // creates the order first. During the network unlock it only logs. Any other 050F
                // reply asks for a reset unless the network unlock has started.
                if(decryptString.startsWith("050F0101")){

                    if (isCreateOrder&&!iscreateNOrder&&isDelingUnlocking) {//回复成功创建订单 未调用过网络开锁接口
                        handler.sendEmptyMessage(UNLOCK);

                    } else if (!isCreateOrder&&!iscreateNOrder) {//监测到发送信号立即创建订单，抢在网络开锁开始之前
                        handler.sendEmptyMessage(CREATE_B_ORDER);
                        if(handler.hasMessages(CREATE_B_ORDER)){

                        }

                    } else if(iscreateNOrder){
                        Log.d("mtag",logPath+"监测到网络开锁暂未成功");
                    }
                } else{
                    if(!iscreateNOrder) {
                        handler.sendEmptyMessage(RESET);
                    }
                }

            } else if(decryptString.startsWith("050D")){//复位结果
                // "050D0101" drops the cached order id; any other result is taken as a completed
                // reset and retries the unlock.
                if(decryptString.startsWith("050D0101")){
                    handler.sendEmptyMessage(REMOVE_ORDER);
                }else{
                    isResetSucess =true;
                    handler.sendEmptyMessage(UNLOCK);
                }



            } else if(decryptString.startsWith("0508")){
                // Every 0508 reply except "05080101" closes the order through B_LOCK_SUCESS.
                if(!decryptString.startsWith("05080101")) {
                    handler.sendEmptyMessage(B_LOCK_SUCESS);
                }
            }else if(decryptString.startsWith("0505")) {

                if(decryptString.startsWith("05050101")){
                }

            } else if (decryptString.startsWith("CB0503")) {//蓝牙网络权限
                // Answers with password bytes 0 to 5 and the token, so it needs both paswd and
                // token already set.
                App.getInstance().getBluetoothLeService().writeCharacteristic(
                        new byte[]{0x05, 0x04, 0x06,
                                paswd[0], paswd[1],
                                paswd[2], paswd[3],
                                paswd[4], paswd[5],
                                token[0], token[1], token[2], token[3],0x00,0x00,0x00}, key);
            }
    }


    private ImageView ivLeftWheel;
    private ImageView ivRightWheel;
    /**
     * Returns silently without password or key; without a token it marks the Bluetooth unlock as
     * under way, so the lock state reply after the new token sends UNLOCK. The 16-byte command is
     * 3 header bytes, 6 password bytes, 4 token bytes and 3 zero bytes, so paswd must hold at
     * least 6 bytes. Without the service, failure is shown.
     */
    private void  unlock(byte[] paswd, byte[] key){

        if(paswd==null||key==null){
             return;
        }
        // No token yet on a new connection: the lock state that follows the token sends UNLOCK.
        if(token==null){
            isDelingUnlocking =true;
            return;
        }

        BluetoothLeService iService = App.getInstance().getBluetoothLeService();
        if (iService != null) {
            if(paswd!=null&&key!=null) {//判空
                sendDataBytes = new byte[]{0x05, 0x01,0x06,
                        paswd[0], paswd[1],
                        paswd[2], paswd[3],
                        paswd[4], paswd[5],
                        token[0],token[1],token[2],token[3],
                        0x00,0x00,0x00};

                iService.writeCharacteristic(sendDataBytes, key);
            }else{
                unlockFaided(true);
            }

        } else {
            unlockFaided(true);
        }
    }
    /**
     * The token fills bytes 4 to 7 of the command, so it needs a token. Without key or service, it
     * fails if a Bluetooth order is in progress, or falls back to the network unlock otherwise.
     */
    private void getLockState(byte[] key) {
        if(key!=null) {
            BluetoothLeService iService = App.getInstance().getBluetoothLeService();
            if (iService != null )  {

                    sendDataBytes = new byte[]{0x05, 0x0e,0x01,
                            0x01, token[0],
                            token[1], token[2],
                            token[3], 0x00,
                            0x00, 0x00, 0x00,
                            0x00,0x00,0x00,0x00};

                    iService.writeCharacteristic(sendDataBytes, key);
                    return;
                }


        }
        if(isDelingUnlocking){                                unlockFaided(true);
        }else{
            unlockFaided();}
    }
    /**
     * Same layout as the state query, with token in bytes 4 to 7. With no key, nothing is sent and
     * no failure is reported.
     */
    private void reset(byte[] key) {
        if(key!=null) {
            sendDataBytes = new byte[]{0x05, 0x0C,0x01,
                    0x01, token[0],
                    token[1], token[2],
                    token[3], 0x00,
                    0x00, 0x00, 0x00,
                    0x00,0x00,0x00,0x00};
            App.getInstance().getBluetoothLeService().writeCharacteristic(sendDataBytes, key);
        }
    }
    private void  getWordState(byte[] key){
    }

    /**
     * 车轮旋转
     */
    private void wheelRotation() {
        // Both wheels spin only after a confirmed unlock; onDestroy clears the animations.
        if (ivRightWheel != null&&ivRightWheel != null) {
            ivLeftWheel.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.progressbar_rotate));
            ivRightWheel.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.progressbar_rotate));
        }
    }

}
