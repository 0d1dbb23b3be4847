/*
 * Runs the main map screen of a bike-sharing app on the AMap SDK. It locates the user, loads
 * nearby bikes from the server as markers, and plans a walking route to a tapped bike. From there
 * the screen moves between three modes: browsing, a reservation with a countdown, and riding with
 * a live cost and a Bluetooth settle action. Most state lives in the ACache store under keys such
 * as "access_token", "user_id", "riding_status" and "book_flag", and in the static isRiding, so
 * lifecycle methods, EventBus subscribers and HTTP callbacks each read the store again to decide
 * what to show. Location fixes and camera moves feed getNearbyBike, and marker taps feed
 * searchWalkResult, whose reply in onWalkRouteSearched draws the route and shows the pop panel.
 * onCreateView must bind the views, through initMap, initPop and initRiding, before any callback
 * touches them.
 */
package com.obroro.mingyao.controller.main;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v7.widget.CardView;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.iwgang.countdownview.CountdownView;

import com.amap.api.maps.AMap;
import com.amap.api.maps.AMapUtils;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.CoordinateConverter;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.BitmapDescriptor;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.Circle;
import com.amap.api.maps.model.CircleOptions;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.services.core.AMapException;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.route.BusRouteResult;
import com.amap.api.services.route.DriveRouteResult;
import com.amap.api.services.route.RideRouteResult;
import com.amap.api.services.route.RouteSearch;
import com.amap.api.services.route.WalkPath;
import com.amap.api.services.route.WalkRouteResult;
import com.obroro.mingyao.Config;
import com.obroro.mingyao.R;
import com.obroro.mingyao.common.BaseFragment;
import com.obroro.mingyao.controller.address.SearchAcivity_;
import com.obroro.mingyao.controller.callcenter.BugSubmitActivity_;
import com.obroro.mingyao.controller.callcenter.IllegallyParkActivity_;
import com.obroro.mingyao.controller.callcenter.UnlockingActivity_;
import com.obroro.mingyao.controller.callcenter.UserServiceActivity_;
import com.obroro.mingyao.controller.lock.CloseAccountByBluetoothActivity_;
import com.obroro.mingyao.controller.lock.RideFinishActivity;
import com.obroro.mingyao.controller.lock.RideFinishActivity_;
import com.obroro.mingyao.controller.lock.TimerService;
import com.obroro.mingyao.controller.login.LoginActivity_;
import com.obroro.mingyao.controller.map.BikeManager;
import com.obroro.mingyao.controller.map.CustomAlertDialog;
import com.obroro.mingyao.controller.map.LocationTask;
import com.obroro.mingyao.controller.map.MyCustomDialog;
import com.obroro.mingyao.controller.map.OnLocationGetListener;
import com.obroro.mingyao.controller.map.RegeocodeTask;
import com.obroro.mingyao.controller.map.SensorEventHelper;
import com.obroro.mingyao.controller.map.ServiceDialog;
import com.obroro.mingyao.controller.map.WalkRouteOverlay;
import com.obroro.mingyao.controller.my.DepositActivity_;
import com.obroro.mingyao.controller.my.IdentityVerifyActivity_;
import com.obroro.mingyao.controller.my.MyCenterActivity_;
import com.obroro.mingyao.controller.wallet.MyWalletActivity_;
import com.obroro.mingyao.controller.wallet.RechargeActivity_;
import com.obroro.mingyao.controller.wallet.RefundActivity_;
import com.obroro.mingyao.controller.zxing.scan.MipcaCaptureActivity;
import com.obroro.mingyao.http.ApiCallback;
import com.obroro.mingyao.http.ApiHelper;
import com.obroro.mingyao.http.HttpUIDelegate;
import com.obroro.mingyao.http.core.HttpResponse;
import com.obroro.mingyao.model.BaseDTOModel;
import com.obroro.mingyao.model.Bike;
import com.obroro.mingyao.model.BookRoute;
import com.obroro.mingyao.model.CheckReserveModel;
import com.obroro.mingyao.model.LoginModel;
import com.obroro.mingyao.model.MacModel;
import com.obroro.mingyao.model.NearbyBikeModel;
import com.obroro.mingyao.model.PositionEntity;
import com.obroro.mingyao.model.PositionItem;
import com.obroro.mingyao.model.PriceModel;
import com.obroro.mingyao.model.ReserveModel;
import com.obroro.mingyao.model.RidingModel;
import com.obroro.mingyao.model.UserStatusModel;
import com.obroro.mingyao.pref.ACache;
import com.obroro.mingyao.util.AMapUtil;
import com.obroro.mingyao.util.DisplayUtil;
import com.obroro.mingyao.util.EventUtil;
import com.obroro.mingyao.util.GCJ2WGS;
import com.obroro.mingyao.util.NetUtil;
import com.obroro.mingyao.util.StatusUtil;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * One fragment carries the map, the pop panel that switches between reservation and riding
 * content, and the top banners. It also serves as the listener for location, camera, marker, route
 * search and countdown events, so those callbacks all share the fields declared below.
 */
public class CamelBikeFragment extends BaseFragment implements View.OnClickListener, OnLocationGetListener, AMap.OnMapLoadedListener, AMap.OnCameraChangeListener, AMap.OnMarkerClickListener, RouteSearch.OnRouteSearchListener, CountdownView.OnCountdownEndListener {
    private static final String TAG = "CamelBikeFragment";
    /**
     * Static, so it is shared by every instance and visible to other classes. It is set true by an
     * unlock event or by a server ride status of 1, and cleared by hideRiding and by the
     * finished-ride paths.
     */
    public static boolean isRiding = false;
    public static int flag = 1;
    /**
     * The marker icons are kept in static fields so that later nearby-bike replies reuse them;
     * getNearbyBike creates them from the marker_bike and bike_gift drawables when they are still
     * null.
     */
    public static BitmapDescriptor bitmapDescriptorNormal = null;
    public static BitmapDescriptor bitmapDescriptorGift = null;
    /**
     * Written from each location fix in onLocationGet; goToSearchActivity refuses to open the
     * search screen while this or the address is still empty.
     */
    public static String cityCode = null;

    private View view;
    /**
     * Created on first use by showDialog and reused after that.
     */
    private CustomAlertDialog customAlertDialog;
    private List<Bike> gdList;
    private ACache mAcache;
    private AMap mAmap;
    private RouteSearch mRouteSearch;

    /**
     * Binds the map and the fixed controls over it. The AMap instance and BikeManager are created
     * only while their fields are null, so a repeat call keeps the existing map, listeners and
     * markers; the sensor helper is recreated and registered each time. initDialog, initPop and
     * initRiding run last because initRiding adds views to layout_top, which is looked up just
     * before them.
     */
    private void initMap(Bundle savedInstanceState) {
        mMapView = (MapView) view.findViewById(R.id.map);
        mMapView.onCreate(savedInstanceState);
        if (mAmap == null) {
            mAmap = mMapView.getMap();
            // Tilt, rotation and the built-in zoom buttons are turned off; the camera helpers
            // below also always pass 0 for tilt and bearing, so the map stays flat and north-up.
            mAmap.getUiSettings().setTiltGesturesEnabled(false);
            mAmap.getUiSettings().setZoomControlsEnabled(false);
            mAmap.getUiSettings().setRotateGesturesEnabled(false);
            mAmap.setOnMapLoadedListener(this);
            mAmap.setOnCameraChangeListener(this);
            mAmap.setOnMarkerClickListener(this);
            // Registered with an empty body; positions reach this class through LocationTask and
            // onLocationGet instead.
            mAmap.setOnMyLocationChangeListener(new AMap.OnMyLocationChangeListener() {
                @Override
                public void onMyLocationChange(Location location) {

                }
            });
        }

        // onLocationGet later hands this helper the location marker through setCurrentMarker, and
        // onPause and onDestroy unregister its sensor listener.
        mSensorHelper = new SensorEventHelper(getActivity());
        mSensorHelper.registerSensorListener();

        if (mBikeManager == null) {
            mBikeManager = new BikeManager(mAmap);
        }
        mIvMyPosition = (ImageView) view.findViewById(R.id.iv_my_position);
        mIvRefresh = (ImageView) view.findViewById(R.id.iv_refresh);
        mIvService = (ImageView) view.findViewById(R.id.iv_service);
        mGift = (ImageView) view.findViewById(R.id.iv_gift);
        mLayScan = (LinearLayout) view.findViewById(R.id.layout_scancode);
        mCvCountdownView = (CountdownView) view.findViewById(R.id.tv_countDown);
        // The fragment itself is the end listener, so onEnd clears a reservation when the timer
        // reaches zero.
        mCvCountdownView.setOnCountdownEndListener(this);
        mIvService.setOnClickListener(this);
        mGift.setOnClickListener(this);
        mLayScan.setOnClickListener(this);
        mIvRefresh.setOnClickListener(this);

        mIvMyPosition.setOnClickListener(this);

        // layout_top must be bound here, before initRiding adds the two riding labels to it.
        layout_top = (RelativeLayout) view.findViewById(R.id.layout_top);
        riddingPopDistance = (TextView) view.findViewById(R.id.textView4);


        initDialog();
        initPop();
        initRiding();

    }

    /**
     * The ride cost and bike number labels are built in code rather than taken from the layout,
     * and added to layout_top aligned to its end and start edges. The null checks stop a repeat
     * call from adding a second pair. showRiding makes them visible and popShow hides them.
     */
    private void initRiding() {
        if (mTvRideCost == null) {
            mTvRideCost = new TextView(getActivity());
            mTvRideCost.setTextColor(Color.WHITE);
            RelativeLayout.LayoutParams costParams = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            costParams.addRule(RelativeLayout.ALIGN_PARENT_END);
            mTvRideCost.setLayoutParams(costParams);
            layout_top.addView(mTvRideCost);
        }
        if (mTvRideBike == null) {
            mTvRideBike = new TextView(getActivity());
            mTvRideBike.setTextColor(Color.WHITE);
            RelativeLayout.LayoutParams bikeParams = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            bikeParams.addRule(RelativeLayout.ALIGN_PARENT_START);
            mTvRideBike.setLayoutParams(bikeParams);

            layout_top.addView(mTvRideBike);
        }
        mTvRideTime = (TextView) view.findViewById(R.id.tv_ride_time);
        mTvRideSave = (TextView) view.findViewById(R.id.tv_ride_save);
        mTvRideDis = (TextView) view.findViewById(R.id.tv_ride_dis);
        tvThird = (TextView) view.findViewById(R.id.tv_third);

    }

    /**
     * Binds the shared pop panel mLayPop. Its content is chosen by its tag: LAYOUT_RESERVE for the
     * route and reservation view, LAYOUT_RIDING for the ride view.
     */
    private void initPop() {
        mLayPop = (CardView) view.findViewById(R.id.layout_pop);
        mTvAddress = (TextView) view.findViewById(R.id.tv_address);
        mTvDistance = (TextView) view.findViewById(R.id.tv_distance);
        mTvTime = (TextView) view.findViewById(R.id.tv_time);
        mTvReserveBike = (TextView) view.findViewById(R.id.tv_reserve_bike);
        mLayReserve = (LinearLayout) view.findViewById(R.id.layout_reserve);
        mLayCountDown = (LinearLayout) view.findViewById(R.id.layout_count_down);
        mBtnReserve = (Button) view.findViewById(R.id.btn_reserve);
        mBtnLogin = (Button) view.findViewById(R.id.btn_login);
        mBtnLogin.setOnClickListener(this);
        mBtnReserve.setOnClickListener(this);
        // The cancel button inside the countdown row is wired here but has no field; onClick finds
        // it by its id.
        view.findViewById(R.id.btn_cancel_book).setOnClickListener(this);


    }

    /**
     * Both values come from the latest location fix, so before the first fix this only shows a
     * toast. The chosen place comes back through onActivityResult under request code GO_TO_SEARCH,
     * which is 3.
     */
    private void goToSearchActivity() {
        if (TextUtils.isEmpty(cityCode) || TextUtils.isEmpty(address)) {
            toast(R.string.locating_cant_search);
        } else {
            if (NetUtil.isNetConnected(getActivity())) {
                startActivityForResult(new Intent(getActivity(), SearchAcivity_.class).putExtra("mPos",
                        address).putExtra("city", cityCode), GO_TO_SEARCH);
            } else {
                toast(getString(R.string.error_not_network));
            }
        }
    }

    private void goToMyCenter() {
        startActivity(new Intent(getActivity(), MyCenterActivity_.class));
    }

    /**
     * Builds the service sheet once. The trouble and illegal-parking entries pass the last known
     * position as extras and do nothing while myPosition is still null; the other two entries open
     * their screens without data.
     */
    private void initDialog() {
        dialog = new ServiceDialog(getActivity(), new ServiceDialog.OnClickDialogListener() {
            @Override
            public void back(View view) {
                switch (view.getId()) {
                    case R.id.layout_unlocking:
                        startActivity(new Intent(getActivity(), UnlockingActivity_.class));
                        break;
                    case R.id.layout_trouble:
                        if (myPosition != null) {
                            Intent intent = new Intent(getActivity(), BugSubmitActivity_.class);
                            intent.putExtra("latitude", myPosition.latitude);
                            intent.putExtra("longitude", myPosition.longitude);
                            startActivity(intent);
                        }
                        break;
                    case R.id.layout_illegally_park:
                        if (myPosition != null) {
                            Intent intent = new Intent(getActivity(), IllegallyParkActivity_.class);
                            intent.putExtra("latitude", myPosition.latitude);
                            intent.putExtra("longitude", myPosition.longitude);
                            startActivity(intent);
                        }
                        break;
                    case R.id.layout_more:
                        startActivity(new Intent(getActivity(), UserServiceActivity_.class));
                        break;
                    default:
                        break;
                }
            }

        });

        // These window settings pin the dialog to the bottom edge at full width with no decor
        // padding. The popWindow_animation style plays when it shows and hides, and a tap outside
        // or the back key closes it.
        Window window = dialog.getWindow();
        window.setGravity(Gravity.BOTTOM);
        window.setWindowAnimations(R.style.popWindow_animation);
        window.getDecorView().setPadding(0, 0, 0, 0);
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        window.setAttributes(lp);
        dialog.setCanceledOnTouchOutside(true);
        dialog.setCancelable(true);

    }


    /**
     * Resumes the map and re-arms the back-key handler, the sensor and location updates. When the
     * cached ride status is absent or "0", it asks the server for the ride state. Outside riding
     * and reservation mode it clears any drawn walking route and recentres on the user two seconds
     * later.
     */
    @Override
    public void onResume() {
        super.onResume();
        mMapView.onResume();
        showLoginBtn();

        getFocus();

        if (mSensorHelper == null)
            mSensorHelper = new SensorEventHelper(getActivity());
        mSensorHelper.registerSensorListener();
        mLocationTask.startLocate();

        if (mAcache.getAsString(Config.p2_LogId) != null) {
            ridingInfo0 = 0;
        }
        // Only a logged-in user with no known ride (status missing or "0") triggers the server
        // check; statuses "1" and "2" are left alone here.
        if (checkLogin()) {
            String lockState = mAcache.getAsString("riding_status");
            if (lockState == null || "0".equals(lockState)) {
                // isChecking is true while a getRiding request is outstanding, so resuming during
                // one does not send a second.
                if (!isChecking)
                    checkRideState();

            }
        }
        // Cleared on every resume so that onDestroy, unless onSaveInstanceState runs again first,
        // deletes the cached "book_number".
        isSaveInstance = false;

        if (!isRiding && !isBook()) {
            enableGoToDepotButton();
            if (mAmap != null) {
                // Only the overlay is removed here and mWalkRouteResult is kept; the back-key
                // handler, by contrast, also sets mWalkRouteResult to null.
                if (mWalkRouteResult != null) {
                    walkRouteOverlay.removeFromMap();
                    isRoute = false;
                    addMarkersToMap();
                }
                // The runnable is posted on handlerRefresh, whose callbacks onDestroy removes.
                // moveToMyPosition still does nothing while canmove is false or no position is
                // known yet.
                handlerRefresh.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        moveToMyPosition();
                    }
                }, 2000);
                cancelRoute();
            }
        }


    }

    /**
     * Turns the deposit button back on. Its own click handler disables it after opening the
     * deposit screen, which stops repeat taps until the user returns here.
     */
    void enableGoToDepotButton() {
        if (null != goToDeposit && !goToDeposit.isEnabled()) {
            goToDeposit.setEnabled(true);
        }
    }

    /**
     * Login state here is simply whether an access token is cached. With no token, the login and
     * explain buttons replace the reserve button; with one, the reverse.
     */
    private void showLoginBtn() {
        String accessToken = mAcache.getAsString("access_token");
        if (TextUtils.isEmpty(accessToken)) {
            mBtnLogin.setVisibility(View.VISIBLE);
            mBtnExplain.setVisibility(View.VISIBLE);
            mBtnReserve.setVisibility(View.GONE);
        } else {
            mBtnLogin.setVisibility(View.GONE);
            mBtnExplain.setVisibility(View.GONE);
            mBtnReserve.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The root view must hold focus for its key listener to see the back key, so focus is
     * requested again on every resume.
     */
    private void getFocus() {
        this.getView().setFocusableInTouchMode(true);
        this.getView().requestFocus();
        this.getView().setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only the key-up of BACK is consumed; returning true keeps the activity from
                // running its own back handling. When exiting is allowed, a second press within
                // 2000 ms finishes the activity. For example, presses at 10 000 and 11 500 ms
                // exit, while presses at 10 000 and 12 500 ms only show the hint again.
                if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {
                    if (isRiding) {
                        if ((System.currentTimeMillis() - exitTime) > 2000) {
                            toast(getText(R.string.exit_hint).toString());
                            exitTime = System.currentTimeMillis();
                        } else {
                            getActivity().finish();
                        }
                    } else if (isBook()) {
                        // isExist makes the confirm button in showCancelDialog call
                        // cancelBook(true), which finishes the activity once the cancel request
                        // returns.
                        isExist = true;
                        showCancelDialog();
                    } else {
                        // With a route drawn, back clears the route, restores the centre start
                        // marker and hides the reservation panel instead of exiting.
                        if (mWalkRouteResult != null) {
                            mWalkRouteResult = null;
                            walkRouteOverlay.removeFromMap();
                            isRoute = false;
                            addMarkersToMap();
                            moveToStartPosition();
                            cancelRoute();
                        } else {
                            if ((System.currentTimeMillis() - exitTime) > 2000) {
                                toast(getText(R.string.exit_hint).toString());
                                exitTime = System.currentTimeMillis();
                            } else {
                                getActivity().finish();
                            }
                        }
                    }
                    return true;
                } else {
                    return false;
                }

            }
        });
    }

    /**
     * EventBus delivers every posted String event here on the main thread. Only
     * "unlocking_success" is acted on, and it toggles the mode. When not riding, it cancels any
     * reservation, removes the route and bike markers, and swaps the location marker and circle
     * for the riding marker. When already riding, it leaves riding mode and reloads bikes once a
     * finished ride has been flagged. Both paths end by calling TimerService.getConnet.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void getLockStatus(String status) {
        // getRideError also subscribes to String, so every String event reaches both methods; each
        // one checks the value itself.
        if (status.equals("unlocking_success")) {
            if (!isRiding) {
                // A reservation is cancelled with isExist false, so a successful reply only resets
                // the reservation views and does not close the activity.
                if (isBook()) cancelBook();
                if (mWalkRouteResult != null) {
                    walkRouteOverlay.removeFromMap();
                    isRoute = false;
                }
                // A reservation panel that is still animating is stopped where it is.
                if (LAYOUT_RESERVE.equals(mLayPop.getTag())) {
                    mLayPop.clearAnimation();
                }
                mBikeManager.clearBike();
                if (mRideMarker != null) {
                    mRideMarker.setVisible(true);
                }
                if (mLocMarker != null) {
                    mLocMarker.setVisible(false);
                }
                if (mCircle != null) {
                    mCircle.setVisible(false);
                }
                // The centre start marker is removed rather than hidden; addMarkersToMap creates
                // it again when mPositionMark is null.
                if (mPositionMark != null) {
                    mPositionMark.remove();
                    mPositionMark = null;
                }
                isRiding = true;
            } else {
                isRiding = false;
                // haGonFinish is set when a ride ends in getRidingInfo or checkRideState, so bikes
                // are reloaded only after that has happened.
                if (haGonFinish && mStartPosition != null && !isGetingBike) {
                    getNearbyBike(mStartPosition);
                }
            }
            mBikeManager.clearBike();
            TimerService.getConnet(getActivity());
        }

    }

    /**
     * A status of 1 means a ride is in progress. The order id, bike number and cost are stored,
     * because bluetoothClose and getMac read them, and then the riding panel is refreshed. Any
     * other status ends the ride: the service stops, the status is cached as "2", the order id is
     * dropped, the map is restored, bikes are reloaded and the finish screen opens.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void getRidingInfo(RidingModel.Data data) {
        if (data.getR5_Status() == 1) {
            mAcache.put("riding_status", "1");
            orderNumber = data.getR7_LogId();
            bikeNumber = data.getR6_BikeNo();
            // amount is later handed to the Bluetooth settle screen with "元" appended.
            amount = data.getR3_RideCost();
            showRiding(data);
            isRiding = true;
        } else {
            isRiding = false;
            stopService();
            mAcache.put("riding_status", "2");
            mAcache.remove(Config.p2_LogId);
            hideRiding();
            haGonFinish = true;
            if (mStartPosition != null && !isGetingBike) {
                getNearbyBike(mStartPosition);
            }
            Intent intent = new Intent(getActivity(), RideFinishActivity_.class);
            // FLAG_ACTIVITY_SINGLE_TOP reuses the finish screen if it is already on top, so
            // repeated ride updates do not stack copies of it.
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);
        }
    }

    /**
     * RIDE_FINISH ends riding locally and shows a toast. A message that starts with "LOG_OUT", or
     * exactly "PAY_DEPOSIT_SUCCESS", hides the deposit banner. Any other String, such as
     * "unlocking_success", is left to getLockStatus.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void getRideError(String message) {
        if (!TextUtils.isEmpty(message) && message.equals(RIDE_FINISH)) {
            mAcache.remove("riding_status");
            stopService();
            hideRiding();
            toast("骑行异常");
        } else if (!TextUtils.isEmpty(message) && message.startsWith("LOG_OUT")) {
            hideNeedDeposit();
        } else if ("PAY_DEPOSIT_SUCCESS".equals(message)) {
            hideNeedDeposit();
        }
    }

    /**
     * After a login event, the deposit banner follows the user status cached under key "0" and
     * "refund_type".
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void receiveLogin(LoginModel.Data data) {
        if (needDeposit()) {
            showNeedDeposit();
        } else {
            hideNeedDeposit();
        }
    }

    /**
     * Applies a place picked on the search screen. It is refused while a reservation or ride is
     * active. Otherwise the place becomes the start point, the camera zooms to level 20 on it, and
     * bikes are loaded around it. A null item recentres on the user instead.
     */
    public void onSelectItem(PositionItem item) {

        if (isBook()) {
            toast("已有预约单车");
        } else if (isRiding) {
            toast("骑行中");
        } else {
            if (mAmap != null) {
                if (mWalkRouteResult != null) {
                    walkRouteOverlay.removeFromMap();
                    isRoute = false;
                    addMarkersToMap();
                }
                if (item != null) {
                    // The coordinates passed here are used only if the marker has to be created;
                    // an existing marker is just pinned to the map's pixel centre.
                    addMarkersToMap(item.getLatitue(), item.getLongitude());
                    mStartPosition = new LatLng(item.getLatitue(), item.getLongitude());
                    // moveToStartPosition also blocks moveToMyPosition for 3 seconds, so the
                    // moveToMyPosition call made by cancelRoute's callers cannot pull the camera
                    // straight back.
                    moveToStartPosition(20);
                } else {
                    moveToMyPosition();
                }
                cancelRoute();
                if (!isGetingBike) getNearbyBike(mStartPosition);
            }
        }

    }

    /**
     * Switches the shared panel to the ride view. The three captions are relabelled and filled
     * with ride time in 分, distance in 千米 and saving in 克, the top bar takes the app colour, and
     * the reserve button becomes the Bluetooth settle button.
     */
    private void showRiding(RidingModel.Data data) {
        if (mTvRideCost != null && mTvRideCost.getVisibility() != View.VISIBLE) {
            mTvRideCost.setVisibility(View.VISIBLE);
        }
        if (mTvRideBike != null && mTvRideBike.getVisibility() != View.VISIBLE) {
            mTvRideBike.setVisibility(View.VISIBLE);
        }
        hideDestination();
        mTvAddress.setVisibility(View.GONE);
        layout_top.setBackgroundColor(getResources().getColor(R.color.app_style));
        tvBaseTime.setText(getString(R.string.ridding_pop_time));
        riddingPopDistance.setText(getString(R.string.ridding_pop_distance));
        tvThird.setText(getString(R.string.ridding_pop_save_c));
        tvPrice.setText(data.getR2_RideTime());
        tvPrice.append("分");
        mTvDistance.setText(data.getR1_Distance());
        mTvDistance.append("千米");
        mTvTime.setText(data.getR4_Save());
        mTvTime.append("克");
        mTvRideBike.setText("用车编号：");
        mTvRideBike.append(data.getR6_BikeNo());
        mTvRideCost.setText("预计费用 ：");
        mTvRideCost.append(data.getR3_RideCost());
        mTvRideCost.append(getString(R.string.yuan));
        if (mBtnReserve.getVisibility() != View.VISIBLE) {
            mBtnReserve.setVisibility(View.VISIBLE);
        }
        mBtnReserve.setText(R.string.bluetooth_close);
        // onClick dispatches on this tag: BUTTON_BLUETOOTH_CLOSE runs bluetoothClose, while any
        // other tag reserves the bike at the route target.
        mBtnReserve.setTag(BUTTON_BLUETOOTH_CLOSE);
        if (!LAYOUT_RIDING.equals(mLayPop.getTag())) mLayPop.setTag(LAYOUT_RIDING);
        mLayPop.setVisibility(View.VISIBLE);
    }


    /**
     * The markers may not exist yet. Each one that does is switched.
     */
    private void hideRiding() {
        isRiding = false;

        // The panel is hidden only when it shows the ride view, so a visible reservation panel is
        // left alone.
        if (LAYOUT_RIDING.equals(mLayPop.getTag())) {

            mLayPop.setVisibility(View.GONE);
        }
        // addMarkersToMap does nothing while isRoute is true, so a drawn route keeps the centre
        // marker off the map.
        addMarkersToMap();
        if (mRideMarker != null) mRideMarker.setVisible(false);
        if (mLocMarker != null) mLocMarker.setVisible(true);
        if (mCircle != null) mCircle.setVisible(true);
    }


    /**
     * Both TimerService.stop and Context.stopService are called on the same service class.
     */
    public void stopService() {
        TimerService.stop(getActivity());
        Intent intent = new Intent(getActivity(), TimerService.class);
        getActivity().stopService(intent);
    }


    /**
     * Loads the bikes around a point. The map position is converted with GCJ2WGS.delta before it
     * is sent, and the replies are converted back with gps84_To_Gcj02 in getMarkOptionsList.
     * Nothing is sent without login, a cached user id and a UI delegate, and isGetingBike then
     * stays false.
     */
    private void getNearbyBike(LatLng start) {
        if (start == null) return;
        final String userId = mAcache.getAsString("user_id");
        GCJ2WGS wg = new GCJ2WGS();
        final LatLng gpsLatLng = wg.delta(start.latitude, start.longitude);
        HttpUIDelegate delegate = getHttpUIDelegate();
        if (checkLogin() && userId != null && delegate != null) {
            // This flag blocks overlapping nearby-bike requests. Every caller checks it first. It
            // is cleared at the end of the callback on every path.
            isGetingBike = true;
            // A deposit-detail request goes out with each call through a plain ApiCallback, so
            // nothing in this class reads its reply.
            apiHelper.getDepositDetail(userId, 1, getHttpUIDelegate(), "获取押金详情", new ApiCallback<>());
            apiHelper.getNearby(userId, gpsLatLng.latitude, gpsLatLng.longitude, getHttpUIDelegate(), "", new ApiCallback<NearbyBikeModel>() {
                @Override
                protected void onApiCallback(HttpResponse response, NearbyBikeModel data) {
                    super.onApiCallback(response, data);
                    // A reply without a body, or no bike manager, changes no markers; the flags
                    // below are still cleared.
                    if (response.isSuccessful() && data != null && mBikeManager != null) {
                        // The server code "10000" means success throughout this class; any other
                        // code clears the bike markers and may show the no-bike toast.
                        if (data.code.equals("10000")) {
                            List<NearbyBikeModel.Data.R1_BikeList> bikeList = data.getData().getR1_BikeList();
                            if (bikeList != null && bikeList.size() > 0) {
                                if (optionList != null) {
                                    optionList.clear();
                                }
                                if (bitmapDescriptorNormal == null)
                                    bitmapDescriptorNormal = BitmapDescriptorFactory.fromResource(R.drawable.marker_bike);
                                Bitmap bitmap=null;
                                while(bitmap==null){
                                    bitmap=bitmapDescriptorNormal.getBitmap();
                                    bitmapDescriptorNormal = BitmapDescriptorFactory.fromResource(R.drawable.marker_bike);
                                }
                                if (bitmapDescriptorGift == null) {
                                    bitmapDescriptorGift = BitmapDescriptorFactory.fromResource(R.drawable.bike_gift);

                                }
                                Bitmap bitmapGift=null;
                                while(bitmapGift==null){
                                    bitmapGift=bitmapDescriptorGift.getBitmap();
                                    bitmapDescriptorGift=BitmapDescriptorFactory.fromResource(R.drawable.bike_gift);
                                }
                                // Each bike becomes a marker titled with its bike number;
                                // onMarkerClick and getReserveMarkerNo read the number back from
                                // that title.
                                optionList = getMarkOptionsList(bikeList, bitmapDescriptorGift, bitmapDescriptorNormal);
                                mBikeManager.addBikeOptiption(optionList);

                            } else {
                                toastNoBike();
                                mBikeManager.clearBike();
                            }
                        } else {
                            toastNoBike();
                            mBikeManager.clearBike();
                        }
                    }
                    // After any reply the refresh flags are reset. The spinner stops here only if
                    // its minimum display time has already passed (showRefresh false); otherwise
                    // handlerRefresh stops it when that time ends.
                    isRefresh = false;
                    if (!showRefresh) stopRefresh();
                    isGetingBike = false;
                    // The first reply creates the range circle through addCircle; later replies
                    // move and resize the existing circle.
                    if (mCircle == null) {
                        addCircle(start, RADIUS);
                    } else {
                        mCircle.setCenter(start);
                        mCircle.setRadius(RADIUS);
                    }
                }


            });


        }


    }

    /**
     * Builds Bike objects from a reply. Each destination field becomes a list of labels through
     * getDestination, the position is converted with gps84_To_Gcj02, and a hasGift value other
     * than "0" marks a gift bike.
     */
    private ArrayList<Bike> getBikeList(List<NearbyBikeModel.Data.R1_BikeList> bikeList) {
        ArrayList<Bike> mList = new ArrayList<>();
        for (int i = 0; i < bikeList.size(); i++) {
            List<String> des = getDestination(bikeList.get(i).getDestination());
            LatLng gdLatLng = GCJ2WGS.gps84_To_Gcj02(bikeList
                    .get(i).getLatitude(), bikeList.get(i).getLongitude());
            mList.add(new Bike(bikeList.get(i).getBikeNo(),
                    gdLatLng,
                    !bikeList.get(i).getHasGift().equals("0"),
                    des,
                    bikeList.get(i).getPower()));
        }
        return mList;
    }

    /**
     * Returns null for a null or empty list; otherwise it returns one option per bike that has a
     * number. Gift bikes, meaning hasGift is not "0", get the gift icon, and a destination other
     * than "0" goes into the snippet, which onMarkerClick shows through setDestination. The anchor
     * (0.5, 1.0) puts the icon's bottom centre on the bike's position.
     */
    private static ArrayList<MarkerOptions> getMarkOptionsList(List<NearbyBikeModel.Data.R1_BikeList> bikeList, BitmapDescriptor bitmapDescriptorGift, BitmapDescriptor bitmapDescriptorNormal) {
        ArrayList<MarkerOptions> optionList;
        if (bikeList == null) {
            optionList = null;
        } else {
            optionList = new ArrayList<>(bikeList.size());

            if (bikeList.size() <= 0) {
                optionList = null;
            } else {
                for (int i = 0; i < bikeList.size(); i++) {
                    NearbyBikeModel.Data.R1_BikeList bike = bikeList.get(i);
                    MarkerOptions options = new MarkerOptions();

                    String bikeNumber = bike.getBikeNo();
                    MarkerOptions option = options.title(bikeNumber)
                            .icon("0".equals(bike.getHasGift()) ? bitmapDescriptorNormal : bitmapDescriptorGift)
                            .position(GCJ2WGS.
                                    gps84_To_Gcj02(bike.getLatitude(), bike.getLongitude()))
                            .setFlat(true)
                            .anchor(0.5f, 1.0f)
                            .infoWindowEnable(false);

                    if (!"0".equals(bike.getHasGift()) && !"0".equals(bike.getDestination())) {
                        option.snippet(bike.getDestination());
                    }
                    if (bikeNumber != null)
                        optionList.add(option);
                    else
                        Log.e("mtag", "getMarkOptionsList bikeNumber == null ");
                }
            }
        }
        return optionList;
    }

    /**
     * A comma-separated code list such as "1,3" yields two labels through getDes, and a single
     * code yields one. Integer.parseInt in getDes throws NumberFormatException for a code that is
     * not numeric.
     */
    private List<String> getDestination(String destination) {
        List<String> desList = new ArrayList<>();

        if (destination.indexOf(",") == -1) {
            desList.add(getDes(destination));
        } else {
            String[] des = destination.split(",");
            for (int i = 0; i < des.length; i++) {
                desList.add(getDes(des[i]));
            }
        }
        return desList;
    }

    /**
     * Codes 1 to 5 map to fixed place-type labels; any other number yields an empty string.
     */
    private String getDes(String typeCode) {
        String result = "";
        switch (Integer.parseInt(typeCode)) {
            case 1:
                result = "公交站";
                break;
            case 2:
                result = "地铁站";
                break;
            case 3:
                result = "学校";
                break;
            case 4:
                result = "医院";
                break;
            case 5:
                result = "银行";
                break;
        }
        return result;
    }

    /**
     * Registering here and unregistering in onDestroy means events still arrive while the fragment
     * is paused or its view is detached.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EventUtil.register(this);
    }

    /**
     * Location and sensor updates stop while paused; onResume starts both again.
     */
    @Override
    public void onPause() {
        super.onPause();

        mMapView.onPause();

        if (mLocationTask != null) {
            mLocationTask.stopLocate();
        }
        // onResume registers the listener again.
        if (mSensorHelper != null) {
            mSensorHelper.unRegisterSensorListener();
        }

    }

    /**
     * The reserved bike number shown in the panel is written to the cache under "book_number" so
     * that onCreateView's checkBook can restore it. isSaveInstance then keeps onDestroy from
     * deleting it.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        mMapView.onSaveInstanceState(outState);
        String bookNum = mTvReserveBike.getText().toString();
        if (bookNum != null && isBook()) {
            mAcache.put("book_number", bookNum);
        }
        isSaveInstance = true;

    }

    /**
     * Tears down in this order: the map view, then the AMap instance is cleared and set to null,
     * which the null checks in the click and marker callbacks rely on. Then the sensor helper, the
     * timer service, the location task, the EventBus registration and any pending handler
     * runnables.
     */
    @Override

    public void onDestroy() {
        super.onDestroy();
        mMapView.onDestroy();
        mAmap.clear();
        mAmap = null;
        if (mSensorHelper != null) {
            mSensorHelper.unRegisterSensorListener();
            mSensorHelper.setCurrentMarker(null);
            mSensorHelper = null;
        }
        stopService();

        mLocationTask.stopLocate();
        mLocationTask.onDestroy();
        mLocationTask = null;
        EventUtil.unregister(this);
        handlerRefresh.removeCallbacksAndMessages(null);
        // "book_number" survives destruction only when the state was saved after the last resume.
        if (!isSaveInstance) {
            if (mAcache.getAsString("book_number") != null) {
                mAcache.remove("book_number");
            }
        }
    }

    /**
     * True from the start of a refresh until the refresh_time delay ends; while it is true, a
     * finished bike request leaves the spinner running.
     */
    private boolean showRefresh;

    /**
     * Starts the spinner and schedules its minimum display time, checks the ride state, and
     * reloads bikes around mStartPosition. While a refresh is already running, a second call only
     * reloads once after a finished ride (haGonFinish) and then clears that flag.
     */
    private void startRefresh() {
        if (!isRefresh) {
            isRefresh = true;
            showRefresh = true;
            handlerRefresh.sendEmptyMessageDelayed(0, getResources().getInteger(R.integer.refresh_time));
            mIvRefresh.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.progressbar_rotate));
            if (!isChecking) checkRideState();

            if (mStartPosition != null && !isGetingBike) {
                getNearbyBike(mStartPosition);
            } else {
                Log.e("mtag", logPath + "无法获取附近单车   mStartPosition!=null    ?   " +
                        (mStartPosition == null ? false : true)
                        + "    isGetingBike?   " + isGetingBike);
            }
        } else {
            if (haGonFinish) {
                if (mStartPosition != null && !isGetingBike) getNearbyBike(mStartPosition);
                haGonFinish = false;
            }
        }


    }

    private void stopRefresh() {
        mIvRefresh.clearAnimation();
    }

    /**
     * tvPrice and tvBaseTime hold the price and base time in the reservation view, but showRiding
     * reuses tvPrice for ride time and tvBaseTime for its caption.
     */
    private TextView tvPrice = null;
    private TextView tvBaseTime = null;
    private TextView tvDestination = null;
    private View destinationLine = null;
    private View destinationLayout = null;

    /**
     * False until the first location fix; onLocationGet uses it to add the location marker and
     * send the first bike request exactly once.
     */
    private boolean mFirst = false;

    private Circle mCircle;
    private static final float DISTANCE_MOVE = 100;
    /**
     * Radius in metres passed to the range circle around each nearby-bike query point.
     */
    private static final double RADIUS = 1000.0;
    public static final String LOCATION_MARKER_FLAG = "mylocation";
    public static final String START_POSITION_MARKER_FLAG = "startposition";
    private Marker mLocMarker;
    private Marker mPositionMark;
    private Marker mRideMarker;
    private SensorEventHelper mSensorHelper;
    /**
     * Default zoom level for both camera helpers when no zoom is given.
     */
    private final static int ZOOM = 15;
    /**
     * True while a walking route is drawn. addMarkersToMap and onCameraChangeFinish skip their
     * work while it is set, so moving the camera over a route neither re-pins the centre marker
     * nor reloads bikes.
     */
    private boolean isRoute = false;


    private ArrayList<MarkerOptions> optionList = null;


    private BikeManager mBikeManager;
    private String logPath = "    CamelBikeFragment   ";
    private boolean isRefresh = false;
    private boolean isGetingBike = false;
    /**
     * refreshClicked and isCameraChange decide whether toastNoBike shows a toast; each one is
     * cleared by the toast it triggers.
     */
    private boolean refreshClicked = false;
    private boolean isCameraChange = false;
    /**
     * Lets the first camera settle load bikes even when the camera moved 300 m or less.
     */
    private boolean firstChange = true;
    public static final int SHOW = 1;
    public static final int HIDE = 2;

    private boolean isreserving = false;
    private MyCustomDialog customDialogReserveLimit = null;
    /**
     * Handles the message sent when the minimum spinner time ends, and also runs the delayed
     * runnables posted by onResume and moveToStartPosition; onDestroy removes all of them.
     */
    private Handler handlerRefresh = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            showRefresh = false;
            if (!isRefresh) {
                stopRefresh();
            }
        }
    };
    private OnFragmentListener mCallback;
    private boolean isclicked = false;
    String address;
    /**
     * Clears isclicked after doubleClickDelay, 1000 ms, so the scan button responds to at most one
     * tap per second.
     */
    private Handler normalHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case preventDoubleClick:
                    isclicked = false;
                    break;
            }
        }
    };
    private final int preventDoubleClick = 0;
    private long doubleClickDelay = 1000;
    private MyCustomDialog mDialog;
    private boolean isExist = false;
    private boolean isSaveInstance = false;


    /**
     * The inflated view is cached in a field, so when the fragment builds its view again the same
     * tree, map and listeners are reused. It is first detached from any old parent, because a view
     * can have only one parent. The reservation and deposit checks at the end run on every call.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        LayoutInflater layoutInflater = getLayoutInflater(savedInstanceState);
        if (view == null) {
            view = layoutInflater.inflate(R.layout.layout_camelbike, container, false);
            this.tvPrice = (TextView) view.findViewById(R.id.tv_price);
            this.tvBaseTime = (TextView) view.findViewById(R.id.tv_base_time);
            this.tvDestination = (TextView) view.findViewById(R.id.tv_destination);
            this.destinationLine = view.findViewById(R.id.destination_line);
            this.destinationLayout = view.findViewById(R.id.layout_destination);
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            // The top area starts below the status bar plus 8.8 dp and has 15.4 dp side margins,
            // converted to pixels for the current screen.
            params.topMargin = StatusUtil.getStatusHeight(getActivity()) + DisplayUtil.dip2px(getActivity(), 8.8f);
            params.setMarginStart(DisplayUtil.dip2px(getActivity(), 15.4f));
            params.setMarginEnd(DisplayUtil.dip2px(getActivity(), 15.4f));
            topAreaLayout = (LinearLayout) view.findViewById(R.id.top_area);
            topAreaLayout.setLayoutParams(params);
            View.OnClickListener titleBarListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    switch (v.getId()) {
                        case R.id.iv_my:
                        case R.id.btn_explain:
                            goToMyCenter();
                            break;
                        case R.id.iv_search:
                            goToSearchActivity();
                            break;
                    }
                }
            };
            view.findViewById(R.id.iv_search).setOnClickListener(titleBarListener);
            view.findViewById(R.id.iv_my).setOnClickListener(titleBarListener);
            mBtnExplain = (Button) view.findViewById(R.id.btn_explain);
            mBtnExplain.setOnClickListener(titleBarListener);
            // The cache and the location task are created before initMap, and every later
            // lifecycle method reads the cache through this field.
            this.mAcache = ACache.get(this.getActivity());
            initLocation();
            this.initMap(savedInstanceState);
            this.mRegeocodeTask = new RegeocodeTask(getActivity());
            this.mRouteSearch = new RouteSearch(getActivity());
            this.mRouteSearch.setRouteSearchListener(this);
        }
        ViewGroup parent = (ViewGroup) view.getParent();
        if (parent != null) {
            parent.removeView(view);
        }
        // A reservation that is still active is checked with the server and its route redrawn,
        // using the bike number saved under "book_number".
        if (this.isBook()) {
            checkBook(mAcache.getAsString("book_number"));
        }
        if (checkLogin()) {
            if (needDeposit()) {
                showNeedDeposit();
            }
        }
        return view;
    }

    /**
     * False for 3 seconds after moveToStartPosition, so a location fix in that time does not pull
     * the camera back to the user.
     */
    private boolean canmove = true;
    private LinearLayout topAreaLayout = null;

    /**
     * Inflates the deposit banner on the first call and adds it to the top area at 38.4 dp high
     * with 11.5 dp side margins; later calls only make it visible again.
     */
    private void showNeedDeposit() {
        if (null == needDeposit) {
            needDeposit = LayoutInflater.from(getActivity()).inflate(R.layout.layout_no_deposit, null);
            goToDeposit = (Button) needDeposit.findViewById(R.id.bt_go_to_deposit);
            goToDeposit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    goToDeposit();
                    goToDeposit.setEnabled(false);
                }
            });
            LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, DisplayUtil.dip2px(getActivity(), 38.4f));
            param.setMarginStart(DisplayUtil.dip2px(getActivity(), 11.5f));
            param.setMarginEnd(DisplayUtil.dip2px(getActivity(), 11.5f));
            needDeposit.setLayoutParams(param);
            topAreaLayout.addView(needDeposit);


        } else if (needDeposit.getVisibility() != View.VISIBLE) {
            needDeposit.setVisibility(View.VISIBLE);
        }

    }

    private void hideNeedDeposit() {
        if (null != needDeposit && needDeposit.getVisibility() == View.VISIBLE) {
            needDeposit.setVisibility(View.GONE);
        }

    }

    private void goToDeposit() {
        Intent intent = new Intent(getActivity(), DepositActivity_.class);
        getActivity().startActivityForResult(intent, 0);
    }

    /**
     * The banner is needed when the cached user state under key "0" is "1" and the refund type is
     * absent, "1" or "3". checkCanUse writes both values. For example, state "1" with refund type
     * "2" gives false, and state "3" gives false whatever the refund type.
     */
    private boolean needDeposit() {
        return "1".equals(mAcache.getAsString("0")) && (
                mAcache.getAsString("refund_type") == null
                        || "3".equals(mAcache.getAsString("refund_type")) ||
                        "1".equals(mAcache.getAsString("refund_type")));
    }

    /**
     * Click dispatch for the map controls and pop panel. The refresh and my-position buttons share
     * the same route clean-up steps before moving the camera.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_refresh:
                // Refresh is refused while riding or reserved and sends a logged-out user to
                // login. Otherwise it clears any route, returns the camera to the start point, and
                // refreshes with refreshClicked set so that an empty reply shows a toast.
                if (isRiding) {
                    toast(getString(R.string.riding));
                } else if (!checkLogin()) {
                    goToLogin(true);
                } else {
                    if (isBook()) {
                        toast(getString(R.string.cancel_reserve));
                    } else {
                        if (mAmap != null) {
                            if (mWalkRouteResult != null) {
                                walkRouteOverlay.removeFromMap();
                                isRoute = false;
                                addMarkersToMap();
                            }
                            moveToStartPosition();
                            cancelRoute();
                        }
                        refreshClicked = true;
                        startRefresh();
                    }
                }
                break;
            case R.id.iv_my_position:
                if (isBook()) {

                    toast("请先取消预约");
                } else {
                    if (mAmap != null) {
                        if (mWalkRouteResult != null) {
                            walkRouteOverlay.removeFromMap();
                            isRoute = false;
                            // While riding, the centre marker stays off the map, so it is not
                            // added back when the route is cleared.
                            if (!isRiding)
                                addMarkersToMap();
                        }
                        moveToMyPosition();
                        cancelRoute();
                    }
                }
                break;
            case R.id.layout_scancode:
                // The isclicked guard plus normalHandler ignore taps within 1000 ms of the last
                // one.
                if (!isclicked) {
                    isclicked = true;
                    normalHandler.sendEmptyMessageDelayed(preventDoubleClick, doubleClickDelay);
                    String accessToken = mAcache.getAsString("access_token");
                    if (TextUtils.isEmpty(accessToken)) {
                        startActivity(new Intent(getActivity(), LoginActivity_.class));
                    } else {

                        // A cached status of "2" means no ride in progress, so the server's user
                        // status is checked before the scanner opens. Status absent or "0" asks
                        // the server for the ride state, and "1" shows the riding toast and brings
                        // back a hidden riding panel.
                        if ("2".equals(mAcache.getAsString("riding_status"))) {
                            checkCanUse();

                        } else {
                            String lockState = mAcache.getAsString("riding_status");
                            if (lockState == null || "0".equals(lockState)) {
                                if (!isChecking)
                                    checkRideState();
                            } else if ("1".equals(lockState)) {
                                toast(getString(R.string.riding));
                                if (LAYOUT_RIDING.equals(mLayPop.getTag()) && mLayPop.getVisibility() != View.VISIBLE) {
                                    mLayPop.setVisibility(View.VISIBLE);
                                }
                            }
                        }
                    }
                }

                break;
            case R.id.iv_gift:
                gotoMyWallet();
                break;
            case R.id.iv_service:
                if (checkLogin())
                    dialog.show();
                else {
                    toast("请登录后再试");
                }

                break;
            case R.id.btn_login:
                startActivity(new Intent(getActivity(), LoginActivity_.class));
                break;
            case R.id.btn_reserve:
                // In riding mode the button tag selects Bluetooth settlement. Otherwise the
                // route's target point is matched to an on-screen marker, and a reservation is
                // offered only if a bike number is found.
                if (BUTTON_BLUETOOTH_CLOSE.equals(v.getTag())) {
                    bluetoothClose();
                } else {

                    if (mWalkRouteResult != null) {
                        LatLonPoint target = mWalkRouteResult.getTargetPos();
                        LatLonPoint start = mWalkRouteResult.getStartPos();
                        if (mAmap != null) {
                            String bikeNo = getReserveMarkerNo(target);
                            if (!TextUtils.isEmpty(bikeNo)) {

                                if (address != null)
                                    mTvAddress.setText(address);
                                mTvReserveBike.setText(bikeNo);
                                reserveBike(bikeNo, start, target);
                            }
                        }
                    }
                }
                break;
            case R.id.btn_cancel_book:
                // Confirming cancels with isExist false, so only the panel and route are reset and
                // the activity stays open.
                mDialog = new MyCustomDialog(getActivity(), new String[]{"取消", "确定"}, "取消预定", "每天可预约3次，确认取消么？"
                        , new MyCustomDialog.OnCustomDialogListener() {
                    @Override
                    public void back(View view) {
                        switch (view.getId()) {
                            case R.id.btn_confirmd:
                                cancelBook();
                                break;
                        }
                    }
                });
                mDialog.show();
                break;

        }
    }

    /**
     * When logged in, riding, with known bike and order numbers and Bluetooth switched on, this
     * goes on to getMac. Otherwise the first failing check among no adapter, Bluetooth off and a
     * null order or bike number picks the toast; other failures, such as not being logged in, show
     * nothing.
     */
    private void bluetoothClose() {

        if (checkLogin() && isRiding && !TextUtils.isEmpty(bikeNumber) && !TextUtils.isEmpty(orderNumber)
                && BluetoothAdapter.getDefaultAdapter() != null && BluetoothAdapter.getDefaultAdapter().isEnabled()) {
            getMac();

        } else if (BluetoothAdapter.getDefaultAdapter() == null) {
            toast("您的手机不支持蓝牙，无法通过蓝牙结算");
        } else if (!BluetoothAdapter.getDefaultAdapter().isEnabled()) {
            toast("请先打开蓝牙，进行蓝牙结算");
        } else if (bikeNumber == null || orderNumber == null) {
            toast("暂无法获取您的订单信息");
        }
    }

    /**
     * Asks the server for the user status, syncs the cached state and refund type, and routes on
     * the state. State "1" opens the deposit or refund screen according to the refund type, and
     * "2" opens identity verification. State "3" with a balance of zero or more cancels any
     * reservation, hides the reservation panel and opens the scanner, while a negative balance
     * opens recharge. For example, balance "0.00" reaches the scanner and "-1.5" reaches recharge.
     */
    private void checkCanUse() {
        final String userId = mAcache.getAsString("user_id");

        HttpUIDelegate httpUIDelegate = getHttpUIDelegate();
        String acessToken = mAcache.getAsString("access_token");
        if (userId != null && httpUIDelegate != null && acessToken != null) {
            apiHelper.getUserStatus(userId, httpUIDelegate, "", new ApiCallback<UserStatusModel>() {
                @Override
                protected void onApiCallback(HttpResponse response, UserStatusModel data) {
                    if (!response.isSuccessful() || data == null) return;
                    if (data.code.equals("10000")) {
                        String refoundType = data.getData().getR2_RefundType();
                        String userState = data.getData().getR1_Status();
                        // The cache is written only when the state changed, and the refund type is
                        // kept only for state "1", which is the only state needDeposit treats as
                        // needing a deposit.
                        if (!userState.equals(mAcache.getAsString("0"))) {
                            mAcache.put("0", userState);
                            if ("1".equals(userState)) {
                                mAcache.put("refund_type", refoundType);
                            } else {
                                mAcache.remove("refund_type");
                            }
                        }
                        if ("1".equals(userState)) {
                            if ("1".equals(refoundType)
                                    ) {
                                toast("请完成押金认证");
                                startActivity(new Intent(getActivity(), DepositActivity_.class).setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP));
                            } else if (
                                    "2".equals(refoundType)
                                    ) {
                                toast(R.string.refounding);
                                startActivity(new Intent(getActivity(), RefundActivity_.class).setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP));
                            } else if (
                                    "3".equals(refoundType)
                                    ) {
                                toast(getString(R.string.already_refund));
                                startActivity(new Intent(getActivity(), DepositActivity_.class).setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP));
                            }


                        } else if ("2".equals(userState)) {
                            toast(R.string.no_veriyfy);
                            startActivity(new Intent(getAppActivity(), IdentityVerifyActivity_.class).setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP));
                        } else if ("3".equals(userState)) {

                            if (Float.parseFloat(data.getData().getR3_Balance()) >= 0) {
                                if (isBook()) {
                                    // exist() is true only during a back-key cancel, in which case
                                    // this cancel also finishes the activity.
                                    cancelBook(exist());
                                }
                                if (LAYOUT_RESERVE.equals(mLayPop.getTag()) && mLayPop.getVisibility() == View.VISIBLE) {
                                    Log.e("mTag", logPath + "mLayReserve visible");
                                    mLayPop.setVisibility(View.GONE);
                                }
                                goToScan();
                            } else {
                                toast(getString(R.string.no_enouth_money));
                                startActivity(new Intent(getActivity(), RechargeActivity_.class).setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP));
                            }


                        } else {
                            toast("userState=" + userState);
                        }
                    } else {
                        toast(data.codeMsg);
                    }


                }
            });


        }
    }

    /**
     * Reads the flag set by the back-key handler and cleared by the cancel dialog's dismiss
     * listener.
     */
    private boolean exist() {
        return isExist;
    }


    /**
     * Shows the same confirmation as the cancel button, but the confirm passes exist(), so a
     * cancel started by the back key closes the activity afterwards.
     */
    private void showCancelDialog() {
        mDialog = new MyCustomDialog(getActivity(), new String[]{"取消", "确定"}, "取消预定", "每天可预约3次，确认取消么？"
                , new MyCustomDialog.OnCustomDialogListener() {
            @Override
            public void back(View view) {
                switch (view.getId()) {
                    case R.id.btn_confirmd:
                        cancelBook(exist());
                        break;
                }
            }
        });
        // The dialog's dismissal is delivered after back() has read isExist, and ends the
        // back flow however the dialog was closed.
        mDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                isExist = false;
            }
        });
        mDialog.show();
    }

    private void goToScan() {
        // The "source" extra tells the scanner screen that it was opened from this map.
        startActivity(new Intent(getActivity(), MipcaCaptureActivity.class).putExtra("source", "main"));

    }

    private void goToLogin(boolean isSingle) {
        Intent intent = new Intent(getAppActivity(), LoginActivity_.class);
        if (isSingle)
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
    }

    /**
     * Finds the on-screen marker that sits at the route target. Each marker's position is rounded
     * to six decimals and compared exactly with the target, and the first match's title, its bike
     * number, is returned. With no match the result is null. For example, a latitude of 30.1234567
     * formats to 30.123457 and matches a target of 30.123457.
     */
    private String getReserveMarkerNo(LatLonPoint target) {
        String bikeNo = null;
        List<Marker> markers = mAmap.getMapScreenMarkers();
        if (markers != null && markers.size() != 0) {
            for (Marker marker : markers) {
                DecimalFormat df = new DecimalFormat("#.000000");
                String latitude = df.format(marker.getPosition().latitude);
                String longitude = df.format(marker.getPosition().longitude);
                if (Double.valueOf(latitude) == (target.getLatitude()) && Double.valueOf(longitude) == target.getLongitude()) {
                    bikeNo = marker.getTitle();
                    break;
                }

            }

        }

        return bikeNo;
    }

    /**
     * Asks the user to confirm the reservation limit, then sends the reservation. On success it
     * stores a BookRoute with start, target and the expiry in milliseconds (server seconds times
     * 1000), which isBook and onMapLoaded read back. It then starts the countdown for the time
     * left and swaps the reserve row for the countdown row.
     */
    private void reserveBike(final String bikeNo, final LatLonPoint start, final LatLonPoint target) {
        {
            customDialogReserveLimit = new MyCustomDialog(getActivity(), new String[]{"取消", "确定"}, "提示信息", getString(R.string.reserve_limit)
                    , new MyCustomDialog.OnCustomDialogListener() {
                @Override
                public void back(View view) {
                    switch (view.getId()) {
                        case R.id.btn_canceld:
                            customDialogReserveLimit.dismiss();
                            break;
                        case R.id.btn_confirmd:
                            String userId = mAcache.getAsString("user_id");
                            if (userId != null && bikeNo != null && mAcache.getAsString("access_token") != null)
                                apiHelper.reserveBike(userId, bikeNo, getHttpUIDelegate(), "预约中", new ApiCallback<ReserveModel>() {
                                    @Override
                                    protected void onApiCallback(HttpResponse response, final ReserveModel data) {
                                        super.onApiCallback(response, data);
                                        if (!response.isSuccessful() || data == null) return;
                                        if (data.code.equals("10000")) {
                                            if (data != null) {
                                                Long timeStemp = data.getData().getR1_Timestamp();

                                                mAcache.put("book_flag", new BookRoute(bikeNo, start.getLatitude(), start.getLongitude(), target.getLatitude(), target.getLongitude(), timeStemp * 1000));

                                                // The countdown runs for the expiry minus now; for
                                                // example, an expiry 900 000 ms ahead of now gives a
                                                // 15-minute countdown.
                                                mCvCountdownView.start(timeStemp * 1000 - System.currentTimeMillis());
                                                mLayReserve.setVisibility(View.GONE);
                                                mLayCountDown.setVisibility(View.VISIBLE);
                                            }
                                        } else {
                                            toast(data.codeMsg);
                                        }


                                    }
                                });
                            break;
                    }
                }
            });
        }
        customDialogReserveLimit.show();
    }


    /**
     * The fragment is the location listener, so each fix arrives in onLocationGet; onResume and
     * onPause start and stop the updates.
     */
    private void initLocation() {
        mLocationTask = new LocationTask(getActivity());
        mLocationTask.setOnLocationGetListener(this);
    }

    /**
     * Hides the panel only when it is visible in the reservation view; the riding panel is left as
     * it is.
     */
    private void cancelRoute() {
        if (LAYOUT_RESERVE.equals(mLayPop.getTag()) && mLayPop.getVisibility() == View.VISIBLE) {
            popDismiss();
        }
    }

    private void cancelBook() {
        cancelBook(false);
    }

    /**
     * With isExist true, the reply's outcome is not checked: the countdown stops, the cached
     * reservation is removed and the activity finishes, unless it is already destroyed. Otherwise
     * only the code "10000" clears the reservation, restores the reserve row, removes the route
     * and recentres on the user.
     */
    private void cancelBook(final boolean isExist) {
        String userId = mAcache.getAsString("user_id");

        apiHelper.cancelBook(userId, getHttpUIDelegate(), "加载中", new ApiCallback<BaseDTOModel>() {
            @Override
            protected void onApiCallback(HttpResponse response, BaseDTOModel data) {
                super.onApiCallback(response, data);
                if (isExist) {
                    if (getActivity().isDestroyed()) return;
                    mCvCountdownView.stop();
                    mAcache.remove("book_flag");
                    getActivity().finish();
                } else {
                    if (!response.isSuccessful() || data == null) return;
                    if (data.code.equals("10000")) {
                        mCvCountdownView.stop();
                        mAcache.remove("book_flag");
                        mLayCountDown.setVisibility(View.GONE);
                        mLayReserve.setVisibility(View.VISIBLE);
                        if (mAmap != null) {
                            if (mWalkRouteResult != null) {
                                walkRouteOverlay.removeFromMap();
                                isRoute = false;
                                isreserving = false;
                                // The on-screen marker titled "起点" becomes mPositionMark, so
                                // addMarkersToMap reuses it instead of creating another.
                                List<Marker> markers = mAmap.getMapScreenMarkers();
                                for (Marker marker : markers) {
                                    if (marker.getTitle().equals("起点")) {
                                        mPositionMark = marker;
                                    }

                                }
                            }
                            moveToMyPosition();
                            cancelRoute();
                        }
                    } else {
                        toast(data.codeMsg);
                    }
                }

            }
        });
    }

    /**
     * The host activity is kept as an OnFragmentListener; if it does not implement that interface,
     * the cast's exception is swallowed and mCallback stays null.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            mCallback = (OnFragmentListener) context;
        } catch (Exception e) {
        }

    }

    private LatLng mEndPosition;

    /**
     * Each fix updates the address, the city code and myPosition, and reports the address to the
     * host, with "未知位置" when it is empty. While riding, the camera and riding marker follow the
     * user and the centre marker is hidden. Otherwise the first fix adds the location marker,
     * hands it to the sensor helper and loads bikes unless a reservation is active; later fixes
     * move that marker, recentre the camera and reload bikes.
     */
    @Override
    public void onLocationGet(PositionEntity entity) {

        this.address = entity.address;
        cityCode = entity.city;
        if (mTvAddress != null)
            mTvAddress.setText(address);
        myPosition = new LatLng(entity.latitue, entity.longitude);
        mCallback.address(TextUtils.isEmpty(entity.address) ? "未知位置" : entity.address);
        // The riding marker is created hidden on the first fix so that riding mode only has to
        // move it and show it.
        if (mRideMarker == null) {
            addRidingMarker(myPosition);
            mRideMarker.setVisible(false);
        }
        if (isRiding) {
            moveToMyPosition();
            mRideMarker.setPosition(myPosition);
            mRideMarker.setVisible(true);
            if (mPositionMark != null && mPositionMark.isVisible())
                mPositionMark.setVisible(false);
        } else {

            if (mPositionMark != null && !mPositionMark.isVisible())
                mPositionMark.setVisible(true);
            if (!mFirst) {
                mFirst = true;
                addMarker(myPosition);
                mSensorHelper.setCurrentMarker(mLocMarker);
                if (!isBook() && !isGetingBike)
                    getNearbyBike(myPosition);
            } else {
                if (mLocMarker != null) {
                    mLocMarker.setPosition(myPosition);
                    moveToMyPosition();
                }
                if (!isGetingBike)
                    getNearbyBike(myPosition);
            }
        }

    }

    private LocationTask mLocationTask;
    private RegeocodeTask mRegeocodeTask;


    /**
     * Checks the fragment's own cache through the static overload below.
     */
    public boolean isBook() {
        return isBook(mAcache, logPath);


    }

    /**
     * A reservation counts as active only while its stored expiry, in milliseconds, is later than
     * the current time. The cached "book_flag" value can have one of four shapes, depending on
     * which path wrote it. A BookRoute already holds milliseconds. A String is parsed as a number,
     * and if it is not numeric the stamp stays 0. ReserveModel and CheckReserveModel hold the
     * server timestamp in seconds, scaled to milliseconds here. Any other type, or no value, leaves the stamp at 0, so this
     * returns false.
     */
    public static boolean isBook(ACache mAcache, String logPath) {
        Object o = mAcache.getAsObject("book_flag");
        long stamp = 0;
        if (o != null) {
            if (o instanceof BookRoute) {
                stamp = ((BookRoute) o).getTimeStamp();
            } else if (o instanceof String) {

                try {
                    stamp = Long.parseLong(((String) o));
                } catch (NumberFormatException e) {
                }
            } else if (o instanceof ReserveModel) {
                stamp = ((ReserveModel) o).getData().getR1_Timestamp() * 1000;
            } else if (o instanceof CheckReserveModel) {
                stamp = ((CheckReserveModel) o).getData().getR4_Timestamp() * 1000;
            }
        }

        // For example, a BookRoute expiring 60 000 ms from now gives true, and any stamp at or
        // before now gives false.
        return stamp > System.currentTimeMillis();
    }

    /**
     * Restores a reservation after the view is created. The server's reservation check decides the
     * result: while it is still active, the CheckReserveModel itself is cached under "book_flag",
     * which isBook scales from seconds, and the route and countdown are shown again. An expired
     * reservation or another server code only restores the centre marker.
     */
    private void checkBook(final String bikeNum) {
        if (bikeNum != null) {
            String o = mAcache.getAsString("book_flag");
            if (o != null) {
                if ((Object) o instanceof CheckReserveModel) {
                    CheckReserveModel data = (CheckReserveModel) (Object) o;
                    showBookRoute(data, bikeNum);
                    Log.e("mtag", logPath + "! o instanceof BookRoute");
                }
            }
            final String userId = mAcache.getAsString("user_id");
            HttpUIDelegate httpUIDelegate = getHttpUIDelegate();
            if (userId != null && httpUIDelegate != null) {
                apiHelper.checkReserve(userId, getHttpUIDelegate(), "", new ApiCallback<CheckReserveModel>() {
                    @Override
                    protected void onApiCallback(HttpResponse response, final CheckReserveModel data) {
                        super.onApiCallback(response, data);
                        if (!response.isSuccessful() || data == null) return;
                        if (data.code.equals("10000")) {
                            Long timeStamp = data.getData().getR4_Timestamp();
                            if ((timeStamp * 1000) > System.currentTimeMillis()) {
                                mAcache.put("book_flag", (data));
                                showBookRoute(data, bikeNum);
                            } else {
                                addMarkersToMap();
                            }
                        } else {
                            addMarkersToMap();
                        }
                    }
                });
            }
        }
    }

    /**
     * Acts only on an unexpired reservation. It sets the route end from the server's latitude and
     * longitude strings, reverse-geocodes that point for the address label, replaces any drawn
     * route and restarts the countdown from the time left. searchWalkResult also needs
     * mStartPosition, so no route is drawn while it is null.
     */
    private void showBookRoute(CheckReserveModel data, String bikeNum) {
        Long timeStamp = data.getData().getR4_Timestamp();
        if ((timeStamp * 1000) > System.currentTimeMillis()) {

            mEndPosition = new LatLng(Double.parseDouble(data.getData().getR2_Latitude()), Double.parseDouble(data.getData().getR3_Longitude()));
            mRegeocodeTask.search(mEndPosition.latitude, mEndPosition.longitude);
            if (mWalkRouteResult != null) {
                walkRouteOverlay.removeFromMap();
            }
            searchWalkResult();

            if (mLayPop.getVisibility() != View.VISIBLE && LAYOUT_RESERVE.equals(mLayPop.getTag()))
                mLayPop.setVisibility(View.VISIBLE);
            if (mTvReserveBike != null && bikeNum != null) {
                mTvReserveBike.setText(bikeNum);
            }
            if(address!=null) mTvAddress.setText(address);
            mCvCountdownView.start(timeStamp * 1000 - System.currentTimeMillis());
            mLayReserve.setVisibility(View.GONE);
            mLayCountDown.setVisibility(View.VISIBLE);


        }
    }

    /**
     * The circle is drawn with twice the radius passed in; for example, RADIUS 1000 gives a 2000 m
     * circle.
     */
    private void addCircle(LatLng latlng, double radius) {
        if (latlng == null) {
            return;
        }
        CircleOptions options = new CircleOptions();
        options.strokeWidth(1f);
        options.fillColor(FILL_COLOR);
        options.strokeColor(STROKE_COLOR);
        options.center(latlng);
        options.radius(radius * 2);
        mCircle = mAmap.addCircle(options);
    }

    /**
     * The stroke is a mostly opaque blue (alpha 180 of 255), and the fill is nearly transparent
     * (alpha 10).
     */
    private static final int STROKE_COLOR = Color.argb(180, 3, 145, 255);
    private static final int FILL_COLOR = Color.argb(10, 0, 0, 180);

    /**
     * Creates the location marker once, centred on the point and not clickable; later fixes only
     * move it.
     */
    private void addMarker(LatLng latlng) {
        if (mLocMarker == null) {
            Bitmap bMap = BitmapFactory.decodeResource(this.getResources(),

                    R.mipmap.navi_map_gps);
            BitmapDescriptor des = BitmapDescriptorFactory.fromBitmap(bMap);
            MarkerOptions options = new MarkerOptions();
            options.icon(des);
            options.title(LOCATION_MARKER_FLAG);
            options.anchor(0.5f, 0.5f);
            options.position(latlng);
            mLocMarker = mAmap.addMarker(options);
            mLocMarker.setInfoWindowEnable(false);
            mLocMarker.setClickable(false);
        }


    }

    /**
     * Uses the same bike icon as the nearby-bike markers, anchored at its bottom centre. Every
     * call creates a new marker, which is why onLocationGet calls this only while mRideMarker is
     * null.
     */
    private void addRidingMarker(LatLng latlng) {
        BitmapDescriptor bitmapDescriptor = BitmapDescriptorFactory
                .fromResource(R.drawable.marker_bike);

        MarkerOptions options = new MarkerOptions();
        options.icon(bitmapDescriptor);
        options.title(LOCATION_MARKER_FLAG);
        options.anchor(0.5f, 1.0f);
        options.position(latlng);
        mRideMarker = mAmap.addMarker(options);
        mRideMarker.setInfoWindowEnable(false);
        mRideMarker.setClickable(false);
    }

    /**
     * Shown while a walking route is computed; onWalkRouteSearched hides it when any reply
     * arrives.
     */
    public void showDialog() {
        if (customAlertDialog == null) {
            customAlertDialog = new CustomAlertDialog(getActivity(), "加载中");
        }
        customAlertDialog.show();

    }

    public void hideDialog() {
        if (customAlertDialog != null) {
            customAlertDialog.dismiss();
        }
    }


    /**
     * Switches the panel to the reservation view. The button's text and tag change only when the
     * tag changes, the captions return to price, base time, distance and walk time, the riding
     * labels are hidden, and the panel slides in over one second.
     */
    public void popShow() {
        if (!LAYOUT_RESERVE.equals(mLayPop.getTag())) {
            mLayPop.setTag(LAYOUT_RESERVE);
            mBtnReserve.setText(getString(R.string.reserve_button));
            mBtnReserve.setTag(BUTTON_RESERVE);
        }
        if (mTvAddress.getVisibility() != View.VISIBLE)
            mTvAddress.setVisibility(View.VISIBLE);
        tvBaseTime.setText(getString(R.string.base_time));
        tvPrice.setText(getString(R.string.price));
        riddingPopDistance.setText(getString(R.string.distance_start_location));
        tvThird.setText(R.string.walk_time);
        layout_top.setBackgroundResource(R.color.app_bg);
        if (mTvRideCost != null && mTvRideCost.getVisibility() == View.VISIBLE) {
            mTvRideCost.setVisibility(View.GONE);
        }
        if (mTvRideBike != null && mTvRideBike.getVisibility() == View.VISIBLE) {
            mTvRideBike.setVisibility(View.GONE);
        }
        if (mLayPop.getVisibility() != View.VISIBLE) {
            mLayPop.setVisibility(View.VISIBLE);
        }
        // The panel slides down from a distance of its own height, in pixels.
        TranslateAnimation downTranslateAnimation = new TranslateAnimation(
                0, 0, -mLayPop.getHeight(), 0);
        downTranslateAnimation.setDuration(1000);
        downTranslateAnimation.setFillAfter(true);
        mLayPop.startAnimation(downTranslateAnimation);

    }

    long exitTime = 0;

    /**
     * Slides the panel up by its own height over one second and sets it GONE when the animation
     * ends; setFillAfter keeps it at the end position until then.
     */
    public void popDismiss() {
        TranslateAnimation topTranslateAnimation = new TranslateAnimation(
                0, 0, 0, -mLayPop.getHeight());
        topTranslateAnimation.setDuration(1000);
        topTranslateAnimation.setFillAfter(true);
        mLayPop.startAnimation(topTranslateAnimation);
        topTranslateAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                mLayPop.setVisibility(View.GONE);
            }
        });
    }

    private WalkRouteOverlay walkRouteOverlay;

    /**
     * Does nothing while canmove is false or before the first fix; it animates to the user with
     * tilt and bearing at 0.
     */
    private void moveToMyPosition(int zoom) {
        if (canmove)
            if (myPosition != null) {
                mAmap.animateCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition(
                        myPosition, zoom, 0, 0)));
            }
    }

    private void moveToMyPosition() {
        moveToMyPosition(ZOOM);
    }

    /**
     * Blocks moveToMyPosition for 3000 ms, even when mStartPosition is null and the camera does
     * not move.
     */
    private void moveToStartPosition(int zoom) {
        canmove = false;
        handlerRefresh.postDelayed(new Runnable() {
            @Override
            public void run() {
                canmove = true;
            }
        }, 3000);
        if (mStartPosition != null) {
            mAmap.animateCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition(
                    mStartPosition, zoom, 0, 0)));
        }
    }

    private void moveToStartPosition() {
        moveToStartPosition(ZOOM);
    }

    private WalkRouteResult mWalkRouteResult;
    private Button mBtnReserve;
    private Button mBtnExplain;
    private Button mBtnLogin;
    private ImageView mIvService;
    private ImageView mIvMyPosition;
    private ImageView mIvRefresh;
    private ImageView mGift;
    TextView mTvAddress;
    private LinearLayout mLayScan;
    private TextView mTvReserveBike;
    private LatLng mStartPosition;
    private LatLng myPosition;
    private CardView mLayPop;
    private TextView mTvDistance;
    private TextView mTvTime;
    private LinearLayout mLayReserve;
    private LinearLayout mLayCountDown;
    private CountdownView mCvCountdownView;
    private ServiceDialog dialog;
    private TextView mTvRideCost;
    private TextView mTvRideBike;
    private TextView mTvRideTime;
    private TextView mTvRideSave;
    private TextView mTvRideDis;
    private RelativeLayout layout_top;
    private TextView riddingPopDistance;
    private Button goToDeposit;
    private View needDeposit;
    private static final int GO_TO_RIDE_FINISH = 1;
    String getBikeNo = null;
    public static String RIDE_FINISH = "ride_finish";
    private int ridingInfo0 = 0;

    /**
     * Reads the token through a fresh ACache.get each time rather than the mAcache field, so it
     * works before onCreateView has set that field.
     */
    public boolean checkLogin() {

        String token = ACache.get(getActivity()).getAsString("access_token");
        return !TextUtils.isEmpty(token);


    }

    private MapView mMapView;

    /**
     * Applies only a result whose coordinates exactly equal mEndPosition, so a reply for a bike
     * tapped earlier, after another has been chosen, is ignored.
     */
    @Override
    public void onRegecodeGet(PositionEntity entity) {
        if (mEndPosition != null && entity.latitue == mEndPosition.latitude && entity.longitude == mEndPosition.longitude) {
            if (!TextUtils.isEmpty(entity.address)) {
                mTvAddress.setText(entity.address);
            } else {
                mTvAddress.setText("未知位置");
            }
        }
    }

    /**
     * Callbacks the host activity must implement; address receives each located address from
     * onLocationGet.
     */
    public interface OnFragmentListener {
        void back(int tag);

        void address(String adress);
    }


    private boolean haGonFinish = false;
    private int GO_TO_SEARCH = 3;

    /**
     * Static helper for other screens. It throws NullPointerException if any argument is null;
     * otherwise it requests price and base time with the callback that the caller's
     * IgetPriceCallBack supplies.
     */
    public static void getPrice(final ApiHelper apiHelper, final Context context, final IgetPriceCallBack igetPriceCallBack, String bikeNum, String usrId, HttpUIDelegate uiDelegate) {
        if (apiHelper == null || context == null || igetPriceCallBack == null || bikeNum == null || usrId == null || uiDelegate == null) {
            throw new NullPointerException("获取价格和骑行时间 apiHelper==null||context==null||igetPriceCallBack==null||bikeNum==null||usrId==null||uiDelegate==null");
        }
        apiHelper.getPriceAndBaseTime(usrId, bikeNum, uiDelegate, igetPriceCallBack.getCallBack());
    }

    /**
     * On load, the fragment restores whatever state the cache says it was in. Riding status "1"
     * replays the unlock event to switch into riding mode. Any other status but "2" (not riding)
     * loads nearby bikes. With no status or "2", a cached BookRoute redraws the reservation route.
     * Without a BookRoute, the server is asked about any reservation.
     */
    @Override
    public void onMapLoaded() {
        // A logged-out user gets only the centre marker.
        if (checkLogin()) {
            String status = mAcache.getAsString("riding_status");
            if (!TextUtils.isEmpty(status) && !"2".equals(status)) {
                if (status.equals("1")) {
                    getLockStatus("unlocking_success");
                } else if (myPosition != null) {
                    getNearbyBike(myPosition);
                } else {
                    Log.e("mtag", logPath + "获取失败 position == null ");
                }
            } else {
                Object o = mAcache.getAsObject("book_flag");
                BookRoute bookRoute = null;
                if (o != null && ((o instanceof BookRoute))) {
                    bookRoute = (BookRoute) o;

                }
                if (bookRoute != null) {
                    if (bookRoute.getTimeStamp() > System.currentTimeMillis()) {
                        // The stored timestamp is already in milliseconds here, so the countdown
                        // gets the expiry minus now directly.
                        mCvCountdownView.start(bookRoute.getTimeStamp() - System.currentTimeMillis());
                        mStartPosition = new LatLng(bookRoute.getmStartlatitue(), bookRoute.getmStartlongitude());
                        mEndPosition = new LatLng(bookRoute.getmTargetlatitue(), bookRoute.getmTargetlongitude());
                        searchWalkResult();
                        // The loading dialog stays up until onWalkRouteSearched receives the
                        // route.
                        showDialog();

                    } else {
                        addMarkersToMap();
                    }
                } else {
                    String userId = mAcache.getAsString("user_id");
                    apiHelper.checkReserve(userId, getHttpUIDelegate(), "", new ApiCallback<CheckReserveModel>() {
                        @Override
                        protected void onApiCallback(HttpResponse response, CheckReserveModel data) {
                            super.onApiCallback(response, data);
                            if (!response.isSuccessful() || data == null) return;
                            if (data.code.equals("10000")) {
                                Long timeStamp = data.getData().getR4_Timestamp();
                                if ((timeStamp * 1000) > System.currentTimeMillis()) {

                                    // This path caches the expiry as a String of milliseconds,
                                    // which isBook parses, and sets only the route end; no route
                                    // is drawn here.
                                    mAcache.put("book_flag", String.valueOf(timeStamp * 1000));

                                    mEndPosition = new LatLng(Double.parseDouble(data.getData().getR2_Latitude()), Double.parseDouble(data.getData().getR3_Longitude()));
                                } else {
                                    addMarkersToMap();
                                }
                            } else {
                                addMarkersToMap();
                            }
                        }
                    });

                }

            }
        } else {
            addMarkersToMap();
        }
    }

    /**
     * The coordinates 0, 0 matter only if the marker has to be created, and it is moved to the
     * pixel centre straight away.
     */
    private void addMarkersToMap() {
        addMarkersToMap(0, 0);
    }

    /**
     * Does nothing while a route is drawn. Otherwise it makes sure the start marker exists and
     * pins it to the pixel centre of the map view, for example (540, 960) for a 1080 by 1920 view,
     * so it marks the camera target. The z-index of 100 puts it above markers left at a lower
     * index.
     */
    private void addMarkersToMap(double latitute, double longitute) {
        if (!isRoute) {

            if (mPositionMark == null) {
                MarkerOptions markerOptions = new MarkerOptions();
                markerOptions.setFlat(true);
                markerOptions.title(START_POSITION_MARKER_FLAG);
                markerOptions.anchor(0.5f, 1.0f);
                markerOptions.position(new LatLng(latitute, longitute));
                markerOptions.icon(BitmapDescriptorFactory.fromBitmap(BitmapFactory
                        .decodeResource(getResources(), R.drawable.location_start)));
                mPositionMark = mAmap.addMarker(markerOptions);
            }
            mPositionMark.setPositionByPixels(mMapView.getWidth() / 2, mMapView.getHeight() / 2);
            mPositionMark.setZIndex(100);
            mPositionMark.setClickable(false);
            mPositionMark.setInfoWindowEnable(false);
        }
    }

    /**
     * Lets a caller of getPrice supply both the request callback and the handler for the price and
     * base time.
     */
    public interface IgetPriceCallBack {
        void onGetSucess(String price, String baseTime);

        ApiCallback<PriceModel> getCallBack();
    }

    /**
     * Needs both ends to be set; the query runs asynchronously with route mode 0, and the reply
     * arrives in onWalkRouteSearched.
     */
    public void searchWalkResult() {
        if (mStartPosition != null && mEndPosition != null) {
            RouteSearch.FromAndTo fromAndTo = new RouteSearch.FromAndTo(new LatLonPoint(mStartPosition.latitude, mStartPosition.longitude),
                    new LatLonPoint(mEndPosition.latitude, mEndPosition.longitude));
            RouteSearch.WalkRouteQuery query = new RouteSearch.WalkRouteQuery(fromAndTo, 0);
            mRouteSearch.calculateWalkRouteAsyn(query);
        }
    }


    /**
     * While the camera moves, the spinner stops if a refresh is running and its minimum display
     * time has already ended.
     */
    @Override
    public void onCameraChange(CameraPosition cameraPosition) {
        if (isRefresh && !showRefresh)
            stopRefresh();
    }

    /**
     * Re-pins the centre marker and, when no route is drawn and no ride is active, treats the new
     * camera target as the start point. A logged-in user whose camera moved more than 300 m from
     * the previous start gets a refresh. A smaller move loads bikes only on the first settle. For
     * example, a 450 m drag refreshes, while a later 200 m drag loads nothing.
     */
    @Override
    public void onCameraChangeFinish(CameraPosition cameraPosition) {
        if (!isRiding) addMarkersToMap();
        float distance = 0;
        if (!isRoute && !isRiding) {
            if (mStartPosition != null) {
                LatLng targetPosition = cameraPosition.target;
                distance = AMapUtils.
                        calculateLineDistance(
                                targetPosition,
                                mStartPosition);
            }

            // The distance is measured before this assignment, so it is always taken from the
            // previous start point.
            mStartPosition = cameraPosition.target;
            if (distance > 300) {
                if (checkLogin()) {
                    if (distance > 100) {
                        isCameraChange = true;
                        startRefresh();
                    }
                }
            } else if (firstChange) {
                isCameraChange = true;
                if (mStartPosition != null && !isGetingBike) {
                    getNearbyBike(mStartPosition);
                }
                firstChange = false;
            }
        }
    }


    /**
     * Returning true consumes the tap, so the SDK's default marker handling does not run. Taps are
     * swallowed while a reservation or ride is active; the centre and location markers pass
     * through with false. A bike tap shows its destination labels and price, or requires login,
     * then reverse-geocodes the bike, plans the walking route and shows the loading dialog.
     */
    @Override
    public boolean onMarkerClick(Marker marker) {


        if (mAmap != null) {
            if (isBook() || isRiding) return true;
            if (marker.equals(mPositionMark) || marker.equals(mLocMarker)
                    )
                return false;
            if (!TextUtils.isEmpty(marker.getSnippet())) {
                setDestination(marker.getSnippet());
            } else {
                hideDestination();
            }
            Object object = marker.getObject();
            // A marker that carries PriceModel.Data shows its price at once; otherwise the tap
            // needs a cached token and user id, and a missing title throws.
            if (object != null && object instanceof PriceModel.Data) {
                PriceModel.Data priceData = (PriceModel.Data) object;
                String price = priceData.getPrice();
                String baseTime = priceData.getBasetime();
                tvPrice.setText(formatPrice(price));
                tvBaseTime.setText(formatBaseTime(baseTime));
            } else {
                String token = mAcache.getAsString("access_token");
                final String usrId = mAcache.getAsString("user_id");
                final HttpUIDelegate uiDelegate = getHttpUIDelegate();
                String bikeNum = marker.getTitle();
                if (bikeNum == null) {
                    throw new NullPointerException(getClass().getSimpleName() + " marker title == null ");
                }
                if (token == null || usrId == null) {
                    toast(getString(R.string.not_login));
                    goToLogin(true);
                    return true;
                }
                if (uiDelegate == null) return true;

            }
            // The marker's position becomes the route end, and the fragment is set as the
            // reverse-geocode listener so that onRegecodeGet can fill the address.
            mEndPosition = marker.getPosition();
            mRegeocodeTask.search(mEndPosition.latitude, mEndPosition.longitude);
            mRegeocodeTask.setOnLocationGetListener(this);

            if (mWalkRouteResult != null) {
                walkRouteOverlay.removeFromMap();
            }

            // 规划到所选单车的步行路线
            searchWalkResult();
            showDialog();
            return true;
        }
        return false;
    }

    /**
     * A comma-separated snippet such as "1,2" becomes two labels from RideFinishActivity.getDes,
     * joined by " | "; a single value is shown as it is. An empty snippet throws, so callers check
     * it first.
     */
    private void setDestination(String snippet) {
        if (TextUtils.isEmpty(snippet)) {
            throw new RuntimeException("snippet is null ");
        }
        String destination = "";

        if (snippet.contains(",")) {
            String[] type = snippet.split(",");
            for (int i = 0; i < type.length; i++) {
                if (i != type.length - 1) {
                    destination += (RideFinishActivity.getDes(type[i]) + " | ");
                } else {
                    destination += RideFinishActivity.getDes(type[i]);

                }
            }
        } else {
            destination = snippet;
        }

        tvDestination.setText(destination);
        if (destinationLine.getVisibility() != View.VISIBLE)
            destinationLine.setVisibility(View.VISIBLE);
        if (destinationLayout.getVisibility() != View.VISIBLE)
            destinationLayout.setVisibility(View.VISIBLE);

    }

    /**
     * Hides the destination row and its divider; showRiding and non-gift marker taps call it.
     */
    void hideDestination() {
        if (destinationLine.getVisibility() == View.VISIBLE) {
            destinationLine.setVisibility(View.GONE);
        }

        if (destinationLayout.getVisibility() == View.VISIBLE)
            destinationLayout.setVisibility(View.GONE);
    }

    /**
     * For example, "2" becomes "2元".
     */
    public static String formatPrice(String price) {
        return price + "元";
    }

    /**
     * For example, "30" becomes "每30分钟".
     */
    public static String formatBaseTime(String baseTime) {
        return "每" + baseTime + "分钟";
    }

    @Override
    public void onBusRouteSearched(BusRouteResult busRouteResult, int errorCode) {

    }

    @Override
    public void onDriveRouteSearched(DriveRouteResult driveRouteResult, int errorCode) {

    }

    /**
     * Every reply first removes the centre marker and the loading dialog, even a failed one. A
     * successful reply with at least one path uses the first path to fill the walking distance and
     * time and builds the overlay, drawn with a flag that depends on whether a reservation is
     * active. It then zooms to fit and shows the panel. A non-success error code does nothing
     * further, and an empty result shows a toast.
     */
    @Override
    public void onWalkRouteSearched(WalkRouteResult result, int errorCode) {
        if (mPositionMark != null) {
            mPositionMark.remove();
            mPositionMark = null;
        }
        hideDialog();
        if (errorCode == AMapException.CODE_AMAP_SUCCESS) {
            if (result != null && result.getPaths() != null && result.getPaths().size() > 0) {
                mWalkRouteResult = result;
                isRoute = true;

                WalkPath walkPath = mWalkRouteResult.getPaths()
                        .get(0);
                int dis = (int) walkPath.getDistance();
                int dur = (int) walkPath.getDuration();
                String mDur = AMapUtil.getFriendlyTime(dur);
                String mDis = AMapUtil.getFriendlyLength(dis);
                mTvTime.setText(mDur);
                mTvDistance.setText(mDis);
                walkRouteOverlay = new WalkRouteOverlay(
                        getActivity(), mAmap, walkPath,
                        mWalkRouteResult.getStartPos(),
                        mWalkRouteResult.getTargetPos());
                walkRouteOverlay.removeFromMap();
                // The padding passed is two fifths of the map view's height, for example 768 px on
                // a 1920 px view.
                walkRouteOverlay.zoomToSpan(mMapView.getHeight() * 2 / 5);
                // An active reservation shows the countdown row; otherwise the reserve row is
                // offered.
                if (isBook()) {
                    walkRouteOverlay.addToMap(true);
                    mLayReserve.setVisibility(View.GONE);
                    mLayCountDown.setVisibility(View.VISIBLE);
                } else {
                    walkRouteOverlay.addToMap(false);
                    mLayCountDown.setVisibility(View.GONE);
                    mLayReserve.setVisibility(View.VISIBLE);

                }

                popShow();

            } else {
                toast("路线规划失败");
            }

        }

    }

    @Override
    public void onRideRouteSearched(RideRouteResult rideRouteResult, int errorCode) {

    }

    /**
     * When the countdown reaches zero, the reservation is cleared locally, without a server call,
     * with the same view reset as a successful cancel. The "起点" markers are removed and the centre
     * marker is added back.
     */
    @Override
    public void onEnd(CountdownView cv) {
        toast("预约已自动取消");
        cv.stop();
        mAcache.remove("book_flag");
        mLayCountDown.setVisibility(View.GONE);
        mLayReserve.setVisibility(View.VISIBLE);
        if (mAmap != null) {
            if (mWalkRouteResult != null) {
                walkRouteOverlay.removeFromMap();
                isRoute = false;
                List<Marker> markers = mAmap.getMapScreenMarkers();
                for (Marker marker : markers) {
                    if (marker.getTitle().equals("起点")) {
                        marker.remove();
                    }

                }

                addMarkersToMap();
            }
            moveToMyPosition();
            cancelRoute();
        }


    }

    /**
     * GO_TO_RIDE_FINISH, which is 1, requests one fresh location fix. Code 0 with RESULT_OK hides
     * the deposit banner, and requestCloseAccountCode, 15, passes the result code to the stored
     * callback. GO_TO_SEARCH, 3, with RESULT_OK applies the chosen place when its address is not
     * empty.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == GO_TO_RIDE_FINISH) {
            mLocationTask.startSingleLocate();
            getBikeNo = null;
        } else if (requestCode == 0 && resultCode == getActivity().RESULT_OK) {
            if (needDeposit != null)
                needDeposit.setVisibility(View.GONE);
        } else if (requestCode == requestCloseAccountCode) {
            if (requestCloseAccountResult != null) {
                requestCloseAccountResult.onResult(resultCode);
            }
        } else if (requestCode == GO_TO_SEARCH && resultCode == Activity.RESULT_OK) {
            PositionItem item = (PositionItem) data.getSerializableExtra("item");
            if (item != null) {
                if (!TextUtils.isEmpty(item.getAddress())) {
                    onSelectItem(item);
                }
            }
        }
    }

    private CharSequence amount = null;
    private String orderNumber;
    private String bikeNumber;

    /**
     * Receives the result code of the Bluetooth settle screen through onActivityResult.
     */
    private interface IRequestResult {
        void onResult(int resultCode);
    }

    /**
     * Asks the server whether a ride is running and syncs the cache. State 0 with a cached "1"
     * means the ride ended while the screen was away: the centre marker comes back, the order id
     * is dropped, haGonFinish is set and the finish screen opens, and then the status becomes "2".
     * State 1 without a cached "1" enters riding mode and caches the bike number under "denumber".
     */
    private void checkRideState() {
        isChecking = true;
        String userId = mAcache.getAsString("user_id");
        HttpUIDelegate httpUIDelegate = getHttpUIDelegate();
        String token = mAcache.getAsString("access_token");
        if (userId != null && httpUIDelegate != null && token != null)
            apiHelper.getRiding(userId, httpUIDelegate, "", new ApiCallback<RidingModel>() {
                @Override
                protected void onApiCallback(HttpResponse response, RidingModel data) {
                    super.onApiCallback(response, data);
                    // The flag is cleared before the reply is checked, so a failed reply also lets
                    // the next check run.
                    isChecking = false;
                    if (!response.isSuccessful() || data == null || !"10000".equals(data.code)) return;
                    if (data != null) {
                        int state = data.getData().getR5_Status();
                        String cachedState = mAcache.getAsString("riding_status");
                        if (state == 0) {
                            if (!"2".equals(mAcache.getAsString("riding_status"))) {
                                if ("1".equals(cachedState)) {

                                    addMarkersToMap();
                                    mAcache.remove(Config.p2_LogId);
                                    haGonFinish = true;
                                    startActivityForResult(new Intent(getActivity(), RideFinishActivity_.class).setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), GO_TO_RIDE_FINISH);
                                }
                                mAcache.put("riding_status", "2");
                            }
                        } else if (state == 1) {
                            if (!"1".equals(mAcache.getAsString("riding_status"))) {

                                isRiding = true;
                                mAcache.put("riding_status", "1");
                                mAcache.put("denumber", data.getData().getR6_BikeNo());
                                showRiding(data.getData());
                            }
                        }
                    }

                }

            });


    }

    /**
     * True while a ride-state request is outstanding; onResume, startRefresh and the scan button
     * skip checkRideState while it is set.
     */
    private boolean isChecking = false;

    /**
     * Tag values compared with equals against the pop panel's and the reserve button's view tags,
     * to tell the riding view from the reservation view.
     */
    private String LAYOUT_RIDING = "1";
    private String LAYOUT_RESERVE = "2";
    private String BUTTON_RESERVE = "3";
    private String BUTTON_BLUETOOTH_CLOSE = "0";
    TextView tvThird = null;

    /**
     * Shows the no-bike toast only for a load the user started, by a refresh tap or a camera move,
     * and clears the flag that caused it; a refresh tap takes precedence when both are set.
     */
    private void toastNoBike() {
        if (refreshClicked) {
            toast(getString(R.string.no_bike));
            refreshClicked = false;
        } else if (isCameraChange) {
            toast(getString(R.string.no_bike));
            isCameraChange = false;
        }

    }

    /**
     * 其他坐标系坐标转高德地图坐标
     *
     * @param sourceLatLng               待转换坐标
     * @param coordinateConverterCoordTYPE 原坐标系
     */
    private LatLng convert(LatLng sourceLatLng, CoordinateConverter.CoordType coordinateConverterCoordTYPE) {
        CoordinateConverter converter = new CoordinateConverter(getContext());
        converter.from(coordinateConverterCoordTYPE);
// sourceLatLng待转换坐标
        converter.coord(sourceLatLng);
        // The converter returns a new point in the AMap coordinate system.
        LatLng desLatLng = converter.convert();
        return desLatLng;
    }

    private void gotoMyWallet() {
        startActivity(new Intent(getActivity(), MyWalletActivity_.class).setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP));
    }

    /**
     * Request code that onActivityResult matches to route the settle screen's result to
     * requestCloseAccountResult.
     */
    public int requestCloseAccountCode = 15;
    /**
     * The extra keys for the settle screen are the strings "1" to "6"; that screen has to read the
     * same keys.
     */
    public static String intentOrderNumber = 1 + "";
    public static String intentMac = 2 + "";
    public static String intentBikeNumber = 3 + "";
    public static String intentKey = 4 + "";
    public static String intentAmount = 5 + "";
    public static String intentUerId = 6 + "";


    private IRequestResult requestCloseAccountResult = null;

    private boolean isGettingMac = false;

    /**
     * Fetches the lock's MAC address and key for the current bike, then opens the Bluetooth settle
     * screen. isGettingMac blocks overlapping requests and is cleared when the reply arrives. The
     * screen opens only when the order, MAC, bike number and amount are present and the key is
     * exactly 16 bytes, and Bluetooth is present and switched on. Its result returns under
     * requestCloseAccountCode.
     */
    private void getMac() {
        if (!NetUtil.isNetConnected(getActivity())) {
            toast(R.string.error_not_network);
        }
        String userId = mAcache.getAsString("user_id");
        if (TextUtils.isEmpty(mAcache.getAsString("access_token"))) {
            toast(R.string.not_login);
            goToLogin(true);
        } else if (!TextUtils.isEmpty(userId) && !TextUtils.isEmpty(bikeNumber)) {
            HttpUIDelegate uiDelegate = getHttpUIDelegate();
            if (uiDelegate == null || isGettingMac) {
                return;
            }
            isGettingMac = true;
            apiHelper.getMac(userId, bikeNumber, uiDelegate, getString(R.string.getting_bike_info), new ApiCallback<MacModel>() {
                @Override
                protected void onApiCallback(HttpResponse response, MacModel data) {
                    super.onApiCallback(response, data);
                    isGettingMac = false;
                    if (response.isSuccessful()) {

                        if (data == null) {
                            toast(R.string.error_service);
                        } else {
                            if ("10000".equals(data.code)) {
                                String mac = data.getData().getMacaddress();
                                byte[] key = data.getData().getKey();
                                if (orderNumber != null && !TextUtils.isEmpty(mac) && !TextUtils.isEmpty(bikeNumber) && key.length == 16 && !TextUtils.isEmpty(amount)) {
                                    BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
                                    if (adapter == null) {
                                        toast(R.string.not_support_bluetooth);
                                    } else if (!adapter.isEnabled()) {
                                        toast(R.string.bluetooth_not_open);
                                    } else {
                                        // A do-nothing result handler is installed on first use,
                                        // so onActivityResult always has one to call after the
                                        // settle screen returns.
                                        if (requestCloseAccountResult == null) {

                                            requestCloseAccountResult = new IRequestResult() {
                                                @Override
                                                public void onResult(int resultCode) {
                                                }
                                            };

                                        }
                                        Intent intent = new Intent(getAppActivity(), CloseAccountByBluetoothActivity_.class);
                                        intent.putExtra(intentOrderNumber, orderNumber);
                                        intent.putExtra(intentMac, mac);
                                        intent.putExtra(intentBikeNumber, bikeNumber);
                                        intent.putExtra(intentKey, key);
                                        // The amount is passed as display text with the currency
                                        // sign appended, for example "3.5" becomes "3.5元".
                                        intent.putExtra(intentAmount, String.valueOf(amount) + "元");
                                        intent.putExtra(intentUerId, userId);
                                        startActivityForResult(intent, requestCloseAccountCode);
                                    }
                                }
                            } else {
                                toast(data.codeMsg);
                            }
                        }
                    } else {

                        // A failed reply is reported as a network error when the device is
                        // offline, and as a service error otherwise.
                        if (!NetUtil.isNetConnected(getActivity())) {
                            toast(R.string.error_not_network);
                        } else {
                            toast(R.string.error_service);
                        }
                    }

                }
            });
        }

    }

}
