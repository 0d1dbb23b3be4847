/*
 * Shows the summary of a finished ride and, when the server reports a gift, decides whether to
 * offer a red packet by searching for nearby points of interest. initUI reads the cached user id
 * and starts two independent requests, one for the ride summary and one for the invitation code.
 * For any gift value other than "0", the summary callback stores the position, range and
 * destination categories. It then posts message 1 to the handler, which starts an asynchronous POI
 * search one second later. onPoiSearched shows the gift overlay and writes "riding_status" = "2"
 * to ACache when any POI is found, and claiming the gift swaps the overlay for a GiftDialog.
 * Closing by the back button or the back key clears "riding_status", sets result RIDE_FINISH and
 * finishes.
 */
package com.obroro.mingyao.controller.lock;

import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.amap.api.services.core.AMapException;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.PoiItem;
import com.amap.api.services.poisearch.PoiResult;
import com.amap.api.services.poisearch.PoiSearch;
import com.umeng.socialize.ShareAction;
import com.umeng.socialize.UMShareListener;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.media.UMWeb;
import com.obroro.mingyao.Config;
import com.obroro.mingyao.R;
import com.obroro.mingyao.common.BaseBackActivity;
import com.obroro.mingyao.controller.main.CamelBikeFragment;
import com.obroro.mingyao.controller.map.ShareDialog;
import com.obroro.mingyao.controller.my.RouteDetailActivity;
import com.obroro.mingyao.http.ApiCallback;
import com.obroro.mingyao.http.DefaultHttpUIDelegate;
import com.obroro.mingyao.http.HttpUIDelegate;
import com.obroro.mingyao.http.core.HttpResponse;
import com.obroro.mingyao.model.BaseDTOModel;
import com.obroro.mingyao.model.MyInvitationModel;
import com.obroro.mingyao.model.RideFinishModel;
import com.obroro.mingyao.model.RouteDetailModel;
import com.obroro.mingyao.pref.ACache;
import com.obroro.mingyao.util.StatusUtil;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

@EActivity(R.layout.activity_ride_finish)
public class RideFinishActivity extends BaseBackActivity implements PoiSearch.OnPoiSearchListener {

    @ViewById(R.id.tv_balance)
    TextView mTvBalance;
    @ViewById(R.id.tv_ride_cost)
    TextView mTvCost;
    @ViewById(R.id.tv_ride_time)
    TextView mTvTime;
    @ViewById(R.id.layout_page)
    LinearLayout mLayPage;
    @ViewById(R.id.tv_coupon_used)
    TextView mTvCoupanUsed;

    /**
     * Gift overlay looked up in initUI; showOpenGift and hidRedRedPackage both use it, so it must
     * be set before either runs.
     */
    private RelativeLayout layoutRedPacakge = null;

    private String logPath = "    RideFinishActivity  ";

    /**
     * Kept in a field so onDestroy can hide its dialog if the page closes while the summary
     * request is running.
     */
    private DefaultHttpUIDelegate closingDelegate = null;
    private HttpUIDelegate loadingDelegete = null;

    private String routeId;
    private String userId;
    private ACache mACache;
    /**
     * Search radius as a string from the summary; it must be a decimal integer when message 1 is
     * handled, because Integer.valueOf parses it there.
     */
    private String range;
    private LatLonPoint latLng;
    /**
     * Category names produced by getDestination, joined by the handler into the search type.
     */
    private List<String> desList;
    /**
     * Result code given to setResult on both close paths.
     */
    public static final int RIDE_FINISH=2;

    /**
     * Runs the delayed POI search; onDestroy removes pending messages, so a page that has closed
     * never starts a search.
     */
    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1:
                    // Example: desList ["公交站","学校"] builds "公交站|学校|", and the last character is
                    // then dropped to give "公交站|学校".
                    StringBuilder json = new StringBuilder();
                    for (int i = 0; i < desList.size(); i++) {
                        json.append(desList.get(i)).append("|");
                    }
                    // An empty desList leaves the builder empty, so no search runs and the gift
                    // overlay never appears.
                    if (json.length() >= 1) {
                        json.deleteCharAt(json.length() - 1);
                        doSearchQuery(json.toString(), latLng, Integer.valueOf(range));
                    }
            }
        }
    };

    public RideFinishActivity() {
    }

    @Override
    protected void onPause() {
        super.onPause();

    }

    @Override
    protected void onDestroy() {
        // Hides both request dialogs and the gift dialog, and drops the delayed search message, so
        // none of them outlives the activity.
        super.onDestroy();

        if (closingDelegate != null) {
            closingDelegate.hideDialog(null, getString(R.string.closing));
        }

        if (loadingDelegete != null) {
            loadingDelegete.hideDialog(null, getString(R.string.closing));
        }
        hideRedPackageAmount();
        handler.removeCallbacksAndMessages(null);
    }

    @AfterViews
    void initUI() {
        // Sets the static flag shared with CamelBikeFragment before any request starts.
        CamelBikeFragment.flag=1;

        mACache = ACache.get(this);
        userId = mACache.getAsString("user_id");

        StatusUtil.setStatus(this, "#FFFFFF", true);

        TextView mText = (TextView) findViewById(R.id.tv_red_package);
        mText.setText(getString(R.string.ride_pacakge));
        layoutRedPacakge = (RelativeLayout) findViewById(R.id.layout_gift);
        // The two requests do not wait for each other; invitation is read only when a share target
        // is tapped.
        getRideFinishInfo();
        getInvitation();
    }

    private void getRideFinishInfo() {
        // poiList is cleared first so POIs from an earlier search are not counted for this ride.
        poiList.clear();
        closingDelegate = new DefaultHttpUIDelegate(this, toast);
        apiHelper.rideFinish(userId, closingDelegate, getString(R.string.closing), new ApiCallback<RideFinishModel>() {
            @Override
            protected void onApiCallback(HttpResponse response, RideFinishModel data) {
                super.onApiCallback(response, data);
                if (response.isSuccessful()) {
                    // Only code "10000" fills the views and makes mLayPage visible; any other code
                    // shows codeMsg as a toast.
                    if (data.code.equals("10000")) {
                        String rideTime = data.getData().getR2_RideTime();
                        String amount = data.getData().getR1_Amount();
                        String balance = data.getData().getR5_Balance();
                        String tickInfo=data.getData().getTickInfo();
                        routeId = data.getData().getR3_RouteId();
                        // Cost and the coupon note are set only when present; time and balance are
                        // always shown, with 分 and 元 appended.
                        if (amount!=null)
                            mTvCost.setText(amount);
                        mTvTime.setText(rideTime+"分");
                        mTvBalance.setText(balance+"元");
                        if (tickInfo!=null)
                            mTvCoupanUsed.setText(getText(R.string.coupon_used).toString());
                        // Stored in a field because showRedPackageAmount later passes it to
                        // GiftDialog.
                        gift = data.getData().getR4_Gift();

                        // Any value other than "0", null included, stores the search inputs and
                        // schedules message 1 for 1000 ms later.
                        if (!"0".equals(gift)) {
                            double latitude = data.getData().getR6_Position().getLatitude();
                            double longitude = data.getData().getR6_Position().getLongitude();
                            range = data.getData().getR8_Range();
                            latLng = new LatLonPoint(latitude, longitude);
                            desList = getDestination(data.getData().getR7_Destination());
                            handler.sendMessageDelayed(handler.obtainMessage(1), 1000);
                        }

                        mLayPage.setVisibility(View.VISIBLE);

                    } else {
                        toast(data.codeMsg);
                    }
                }
            }
        });
    }

    /**
     * 有红包
     */

    private void showOpenGift() {
        // Tints the status bar with the drawer background colour while the overlay is shown.
        StatusUtil.setStatus(this, getResources().getColor(R.color.drawer_bg), true);
        if (layoutRedPacakge.getVisibility() != View.VISIBLE)
            layoutRedPacakge.setVisibility(View.VISIBLE);
    }

    @Override
    @Click({R.id.iv_back, R.id.bt_open, R.id.hide_red_package, R.id.layout_route, R.id.tv_share})
    public void onClick(View v) {
        super.onClick(v);

        switch (v.getId()) {
            case R.id.iv_back:
                // Clears riding_status before closing, the same as the back-key path in onKeyDown.
                mACache.remove("riding_status");
                setResult(RIDE_FINISH);
                finish();
                break;
            case R.id.layout_route:

                // routeId is set only by a successful summary, so a tap before then does nothing.
                if (!TextUtils.isEmpty(routeId)) {
                    getRouteDetail(routeId);
                }
                break;
            case R.id.tv_share:  //分享
                // All four targets share the cached UMWeb from getWeb and the same listener; only
                // the platform differs.
                ShareDialog dlg = new ShareDialog(this, new ShareDialog.OnClickDialogListener() {
                    @Override
                    public void back(View v) {
                        switch (v.getId()) {
                            case R.id.iv_weixin:
                                new ShareAction(RideFinishActivity.this)
                                        .setPlatform(SHARE_MEDIA.WEIXIN)
                                        .withMedia(getWeb())
                                        .setCallback(umShareListener)
                                        .share();
                                break;
                            case R.id.iv_pengyou:
                                new ShareAction(RideFinishActivity.this)
                                        .setPlatform(SHARE_MEDIA.WEIXIN_CIRCLE)
                                        .withMedia(getWeb())
                                        .setCallback(umShareListener)
                                        .share();
                                break;
                            case R.id.iv_qq:
                                new ShareAction(RideFinishActivity.this)
                                        .setPlatform(SHARE_MEDIA.QQ)
                                        .withMedia(getWeb())
                                        .setCallback(umShareListener)
                                        .share();
                                break;
                            case R.id.iv_qq_zone:
                                new ShareAction(RideFinishActivity.this)
                                        .setPlatform(SHARE_MEDIA.QZONE)
                                        .withMedia(getWeb())
                                        .setCallback(umShareListener)
                                        .share();
                                break;
                            default:
                                break;
                        }
                    }
                });
                // Anchors the dialog to the bottom, removes decor padding and uses full width with
                // wrapped height, so it opens as a bottom sheet.
                Window dlgWin = dlg.getWindow();
                WindowManager.LayoutParams lp;
                dlgWin.setGravity(Gravity.BOTTOM);
                dlgWin.setWindowAnimations(R.style.popWindow_animation);
                dlgWin.getDecorView().setPadding(0, 0, 0, 0);// 消除边距
                lp = dlgWin.getAttributes();
                lp.width = WindowManager.LayoutParams.MATCH_PARENT;// 宽度持平
                lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
                dlgWin.setAttributes(lp);
                dlg.setCanceledOnTouchOutside(true);
                dlg.setCancelable(true);
                dlg.show();
                break;

            /**
             * 红包打开去，点击领取红包
             */
            case R.id.bt_open:
                getGift();
                break;
            /**
             * 骑行结算时弹出的红包
             */
            case R.id.hide_red_package:
                // Hides only the overlay; riding_status stays as onPoiSearched left it.
                hidRedRedPackage();
                break;
        }

    }

    /**
     * 开奖成功后将此页面隐藏掉
     */
    private void hidRedRedPackage() {
        layoutRedPacakge.setVisibility(View.GONE);
    }

    /**
     * 领取红包
     */
    private void getGift() {

        // On code "10000" it clears poiList and riding_status, hides the overlay and opens the
        // amount dialog; this callback ignores other codes.
        apiHelper.getGift(userId, getHttpUIDelegate(), "领取中", new ApiCallback<BaseDTOModel>() {
            @Override
            protected void onApiCallback(HttpResponse response, BaseDTOModel data) {
                super.onApiCallback(response, data);

                if (response.isSuccessful()) {
                    if (data.code.equals("10000")) {
                        toast("领取成功");
                        poiList.clear();
                        mACache.remove("riding_status");
                        hidRedRedPackage();
                        showRedPackageAmount();
                    }

                }
            }
        });

    }

    private GiftDialog giftDialog = null;

    /**
     * 开红包成功后显示领取到的金额
     */
    private void showRedPackageAmount() {

        // The listener closes the dialog only when it reports code 2.
        giftDialog = new GiftDialog(RideFinishActivity.this, gift, new GiftDialog.OnCustomDialogListener() {
            @Override
            public void back(int code) {
                if (code == 2) {
                    hideRedPackageAmount();
                }
            }
        });
        giftDialog.show();

    }

    /**
     * The field is nulled after dismissing, so a second call, such as the one in onDestroy, does
     * nothing.
     */
    private void hideRedPackageAmount() {
        if (giftDialog != null) {
            giftDialog.dismiss();
            giftDialog = null;
        }
    }

    /**
     * Example: "1,3" gives ["公交站","学校"], "2" gives ["地铁站"] and null gives an empty list.
     */
    private List<String> getDestination(String destination) {
        List<String> desList = new ArrayList<>();
        if (destination != null) {
            if (!destination.contains(",")) {
                desList.add(getDes(destination));
            } else {
                String[] des = destination.split(",");
                for (String de : des) {
                    desList.add(getDes(de));
                }
            }
        }
        return desList;
    }

    /**
     * Codes 1 to 5 map to category names and any other number returns ""; a non-numeric string
     * makes Integer.parseInt throw NumberFormatException.
     */
    public static String getDes(String type) {
        String result = "";
        switch(Integer.parseInt(type)) {
            case 1:
                result =  "公交站";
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

    private PoiSearch.Query query;
    private PoiSearch poiSearch;

    /**
     * 开始进行poi搜索
     */
    private void doSearchQuery(String type, LatLonPoint latLonPoint, int juli) {
        // City code comes from static CamelBikeFragment state, and null becomes "" before the
        // query is built.
        String cityCode = CamelBikeFragment.cityCode;
        if (cityCode == null)
            cityCode = "";
        // Empty keyword, joined categories as the type, and the first page of at most 10 results.
        query = new PoiSearch.Query("", type, cityCode);
        query.setPageSize(10);
        query.setPageNum(0);

        poiSearch = new PoiSearch(this, query);
        poiSearch.setOnPoiSearchListener(this);
        // With a point, the search is limited to a circle of radius juli around it; without one,
        // only the city code limits it.
        if (latLonPoint != null) {
            searchBound = new PoiSearch.SearchBound(latLonPoint, juli);
            poiSearch.setBound(searchBound);
        }
        // Results arrive in onPoiSearched on this listener.
        poiSearch.searchPOIAsyn();
    }

    private PoiSearch.SearchBound searchBound;

    @Override
    public void onPoiSearched(PoiResult poiResult, int rCode) {
        // Non-success codes and null results change nothing. Otherwise one or more POIs show the
        // overlay and set riding_status to "2", and an empty list removes riding_status.
        if (rCode == AMapException.CODE_AMAP_SUCCESS) {
            if (poiResult != null) {
                ArrayList<PoiItem> pois = poiResult.getPois();
                poiList.addAll(pois);
                if (poiList.size() > 0) {
                    showOpenGift();
                    mACache.put("riding_status", "2");
                } else {
                    mACache.remove("riding_status");
                }
            }
        }
    }

    /**
     * Collects POIs across searches until getRideFinishInfo or a claimed gift clears it.
     */
    ArrayList<PoiItem> poiList = new ArrayList<>();

    @Override
    public void onPoiItemSearched(PoiItem poiItem, int i) {
    }


    private void getRouteDetail(String routeId) {
        // Reads the user id again from ACache rather than using the field.
        String userId = mACache.getAsString("user_id");
        apiHelper.getRouteDetail(userId, routeId, getHttpUIDelegate(), "加载中", new ApiCallback<RouteDetailModel>() {

            @Override
            protected void onApiCallback(HttpResponse response, RouteDetailModel data) {
                super.onApiCallback(response, data);
                if (response.isSuccessful()) {
                    if (data != null) {
                        // Opens RouteDetailActivity with the data under extra "detail"; a null
                        // data body opens nothing.
                        if (data.code.equals("10000")) {
                            RouteDetailModel.Data mData = data.getData();
                            if (mData != null) {
                                Intent intent = new Intent(RideFinishActivity.this, RouteDetailActivity.class);
                                intent.putExtra("detail", mData);
                                startActivity(intent);
                            }
                        } else {
                            toast("获取行程详情失败");
                        }
                    }
                }
            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returning true consumes the key, so the default back handling does not also run.
        if (keyCode == KeyEvent.KEYCODE_BACK) { //监控/拦截/屏蔽返回键
            mACache.remove("riding_status");
            setResult(RIDE_FINISH);
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * gift holds the amount string from the summary; invitation stays null until getInvitation
     * succeeds.
     */
    private String gift = null;
    private String invitation = null;

    private void getInvitation() {
        String userId = ACache.get(RideFinishActivity.this).getAsString("user_id");
        loadingDelegete = getHttpUIDelegate();

        String token = mACache.getAsString("access_token");
        // Skips the request when the user id, the delegate or the access token is missing.
        if (userId == null || loadingDelegete == null || token == null) {
            return;
        }

        apiHelper.myInvitation(userId, loadingDelegete, getString(R.string.loading), new ApiCallback<MyInvitationModel>() {
            @Override
            protected void onApiCallback(HttpResponse response, MyInvitationModel data) {
                super.onApiCallback(response, data);
                if (response.isSuccessful() && data.code.equals("10000")) {
                   invitation= data.getData().getR1_Invitation();
                }

            }
        });

    }


    /**
     * One listener for every share target: success, failure and cancel each show a toast, and
     * start does nothing.
     */
    private UMShareListener umShareListener = new UMShareListener() {
        @Override
        public void onStart(SHARE_MEDIA share_media) {
        }

        @Override
        public void onResult(SHARE_MEDIA share_media) {
            toast("分享成功啦");
        }

        @Override
        public void onError(SHARE_MEDIA share_media, Throwable throwable) {
            toast("分享失败了");
        }

        @Override
        public void onCancel(SHARE_MEDIA share_media) {
            toast("分享取消了");
        }
    };

    private UMWeb web;

    public UMWeb getWeb() {
        // Built once and cached; later calls return the same object. The invitation field is
        // URL-encoded in place and is appended after "code=" to the server URL from Config.
        if (web == null) {
            invitation = URLEncoder.encode(invitation);
            web = new UMWeb(Config.getServerUrl(this) + "index.php?s=/home/Notice/index.html&file=share_download&code=" + invitation);
            web.setTitle("好友邀请");//标题
            web.setThumb(new UMImage(this, R.mipmap.icon));  //缩略图
            web.setDescription("结伴骑行，相约旧识的路。");//描述
        }
        return web;
    }

}
