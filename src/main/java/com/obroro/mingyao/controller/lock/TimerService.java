/*
 * Polls the server for the current ride state and passes it to other components through EventUtil.
 * getConnet sends flags "3". From API 21 up the service starts and getPushThread calls getHttp
 * every 3 seconds; below that, a repeating alarm re-delivers the start intent every 3 seconds and
 * each delivery calls getHttp once. getHttp posts ride data, posts CamelBikeFragment.RIDE_FINISH
 * when the code is not "10000", and uploads the device location at the start of a ride and on
 * every fifth counted response. stop stops the service and cancels the alarm.
 */
package com.obroro.mingyao.controller.lock;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;
import android.widget.Toast;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.umeng.socialize.utils.ContextUtil;
import com.obroro.mingyao.controller.main.CamelBikeFragment;
import com.obroro.mingyao.controller.map.LocationTask;
import com.obroro.mingyao.http.ApiCallback;
import com.obroro.mingyao.http.ApiHelper;
import com.obroro.mingyao.http.DefaultHttpUIDelegate;
import com.obroro.mingyao.http.core.HttpResponse;
import com.obroro.mingyao.model.BaseDTOModel;
import com.obroro.mingyao.model.RidingModel;
import com.obroro.mingyao.pref.ACache;
import com.obroro.mingyao.util.EventUtil;
import com.obroro.mingyao.util.Refer;

public class TimerService extends Service {
    private static final String TAG = "TimerService";

    /**
     * Set before the thread starts, so repeated start commands do not create a second thread;
     * volatile so the thread sees onDestroy clear it.
     */
    private volatile boolean pushthread = false;
    private String logPath = "    TimerService    ";

    public TimerService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    public static final String CHECK_RIDING_ONCE = "check_once";
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // A null intent or one without "flags" does nothing; START_REDELIVER_INTENT has the system
        // restart the service with its last intent if it is killed.
        if (intent != null) {

            if (intent.hasExtra("flags")) {
                if (intent.getStringExtra("flags").equals("3")) {

                    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT_WATCH)
                        getPushThread();
                    else getHttp();

                } else {
                    // "check_once" runs a single query on any API level.
                    if (CHECK_RIDING_ONCE.equals(intent.getStringExtra("flags")))
                            getHttp();// 只查询一次骑行状态
                }
            }
        }

        return START_REDELIVER_INTENT;
    }

    public void getPushThread() {
        if (pushthread) return; // one polling thread per service
        pushthread = true;
        // Each pass sleeps 3000 ms and then calls getHttp; an interrupt only prints the stack
        // trace, and the loop goes on while pushthread is true.
        Thread pushThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // The loop runs until onDestroy clears pushthread.
                while (true && pushthread) {
                    try {
                        Thread.sleep(3000);
                        getHttp();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

            }
        });
        pushThread.start();

    }

    //获取行程
    public void getride() {

        // Shares apiHelper with getHttp and creates it on first use with the global context.
        if (apiHelper == null)
            apiHelper = new ApiHelper(ContextUtil.getContext());

        Refer<Toast> toast = new Refer<Toast>();
        DefaultHttpUIDelegate loadingDelegate = new DefaultHttpUIDelegate(ContextUtil.getContext(), toast);


        final ACache mACache = ACache.get(this);
        final String userId = mACache.getAsString("user_id");

        apiHelper.getRiding(userId, loadingDelegate, "", new ApiCallback<RidingModel>() {
            @Override
            protected void onApiCallback(HttpResponse response, RidingModel data) {
                super.onApiCallback(response, data);
                if (response.isSuccessful()) {

                    if (data != null && data.code.equals("10000")) {
                        Log.i("evenbus", "**获取骑行状态 ride status : " + data.getData().getR5_Status());
                        String ridedtatus = mACache.getAsString("riding_status");//只有骑行后的,及骑行后连接后的才会更新页面信息
                        if ("1".equals(ridedtatus) || "2".equals(ridedtatus))
                            EventUtil.post(data.getData());
                    }
                } else
                    Log.e("evenbus", "获取骑行状态 code message " + (data == null ? null : data.codeMsg));


            }
        });
    }


    private ApiHelper apiHelper;


    public void getHttp() {

        if (apiHelper == null) {
            // Created on first use; upLoaeLocation relies on it, and it is only called after this
            // point.
            apiHelper = new ApiHelper(this);

        }

        String userId = ACache.get(this).getAsString("user_id");

        Refer<Toast> toast = new Refer<Toast>();

        DefaultHttpUIDelegate loadingDelegate = new DefaultHttpUIDelegate(this, toast);


        apiHelper.getRiding(userId, loadingDelegate, "", new ApiCallback<RidingModel>() {


                    @Override
                    protected void onApiCallback(HttpResponse response, RidingModel data) {
                        super.onApiCallback(response, data);

                        if (response.isSuccessful() && data != null) {

                            if (data.code.equals("10000")) {
                                Log.i("even bus", "获取骑行信息   状态码" + data.code + " 骑行状态  " + data.getData().getR5_Status());
                                // Status 0 uploads and posts once, then stopCheck suppresses
                                // repeats until a non-zero status resets it. Any other status
                                // always posts, and the first one stores rideTime, uploads the
                                // location and returns before the counter.
                                switch (data.getData().getR5_Status()) {
                                    case 0:
                                        Log.i("timer", data.codeMsg);

                                        if (!stopCheck) {
                                            upLoaeLocation(userId, data.getData().getR6_BikeNo());
                                            EventUtil.post(data.getData());
                                            stopCheck = true;
                                        }
                                        break;
                                    default:
                                        stopCheck = false;
                                        EventUtil.post(data.getData());
                                        if (rideTime == null) {
                                            rideTime = data.getData().getR2_RideTime();
                                            upLoaeLocation(userId, data.getData().getR6_BikeNo());
                                            return;
                                        }
                                        break;
                                }

                                // Example: time counts the responses that reach this line, and on
                                // 5, 10, 15 and so on the location is uploaded.
                                time++;
                                if (time % 5 == 0) {
                                    upLoaeLocation(userId, data.getData().getR6_BikeNo());
                                    return;
                                }

                            } else {
                                // Any code other than "10000" posts RIDE_FINISH, and does so again
                                // on every poll while polling continues.
                                Log.i("timer", data.codeMsg);
                                if (data.getData() != null) // a refusal (no user) carries no ride
                                    upLoaeLocation(userId, data.getData().getR6_BikeNo());
                                Log.i("evenbus", "发送骑行结束的信息");
                                EventUtil.post(CamelBikeFragment.RIDE_FINISH);
                                Log.d(TAG, "骑行停止");
                            }
                        }
                    }
                }

        );
    }

    //是否进行过查询
    private boolean stopCheck = false;


    @Override
    public void onDestroy() {
        // Lets the polling thread leave its loop after its current sleep and request.
        pushthread = false;
        super.onDestroy();
    }


    private int five_meter = -1;
    private int meter100 = -1;
    private int metter10 = -1;
    /**
     * Null until the first response with a non-zero status; nothing in this class resets it
     * afterwards.
     */
    private String rideTime = null;
    private String bikeNumber = "";

    // 开始查询请求服务器
    public static void getConnet(Context mContext) {
        Intent mIntent = new Intent(mContext, TimerService.class);
        mIntent.putExtra("flags", "3");
        getConnet(mContext, mIntent);
    }

    private int time = 0;

    /**
     * From API 21 up the intent is delivered once. Below that, an RTC_WAKEUP alarm delivers it now
     * and every 3000 ms after. Any exception is printed and swallowed.
     */
    public static void getConnet(Context mContext, Intent mIntent) {

        try {
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT_WATCH)
                mContext.startService(mIntent);
            else {

                // Request code 0 with FLAG_UPDATE_CURRENT yields the PendingIntent that stop later
                // cancels.
                PendingIntent mPendingIntent = PendingIntent.getService(mContext, 0, mIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                AlarmManager mAlarmManager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
                mAlarmManager.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(), 3000, mPendingIntent);

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //关闭查询 (the alarm below API 21, the service and its polling thread from 21 on)
    public static void stop(Context mContext) {
        Intent intent = new Intent(mContext, TimerService.class);
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT_WATCH) mContext.stopService(intent);
        // The alarm is cancelled on every API level, and this matches getConnet's PendingIntent
        // because extras are not compared when intents are matched.
        PendingIntent pendingIntent = PendingIntent.getService(mContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarmManager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(pendingIntent);
    }

    double mlatitude=0.0;
    double mlongitude=0.0;

    private void upLoaeLocation(final String userId, final String bike_number) {
        // Each upload creates a new LocationTask, and each fix it returns sends the coordinates
        // with the bike number.
        LocationTask mLocationTask = new LocationTask(getApplicationContext());
        mLocationTask.heightPrecisionLocation(new AMapLocationListener() {
            @Override
            public void onLocationChanged(AMapLocation aMapLocation) {

                // Keeps the latest fix in fields before sending it.
                mlatitude = aMapLocation.getLatitude();
                mlongitude = aMapLocation.getLongitude();
                apiHelper.sendRidingLocation(userId, bike_number, mlatitude, mlongitude, null, "", new ApiCallback<BaseDTOModel>() {
                    @Override
                    protected void onApiCallback(HttpResponse response, BaseDTOModel data) {
                        super.onApiCallback(response, data);
                    }

                });
            }
        });
    }
}
