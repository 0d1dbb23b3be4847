/*
 * Sends each server call and hands its parsed reply back on the main thread. Every public method
 * is a thin wrapper that passes `post` a server method name, the reply model class and alternating
 * name/value pairs. `post` shows the delegate's dialog on the caller's thread and builds the form
 * body. It then runs the request on a shared daemon thread pool, parses the 2xx reply with
 * fastjson, and posts the outcome to the main looper, where the delegate hides its dialog before
 * the callback runs. The pool and the main-looper handler are the only state that calls share;
 * requests do not wait for one another and may finish in any order.
 */
package com.obroro.mingyao.http;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.alibaba.fastjson.JSON;
import com.obroro.mingyao.Config;
import com.obroro.mingyao.http.core.HttpResponse;
import com.obroro.mingyao.model.AlipayModel;
import com.obroro.mingyao.model.BOderModel;
import com.obroro.mingyao.model.BaseDTOModel;
import com.obroro.mingyao.model.CheckReserveModel;
import com.obroro.mingyao.model.CreateOrderModel;
import com.obroro.mingyao.model.CreditHistoryModel;
import com.obroro.mingyao.model.ExpenseModel;
import com.obroro.mingyao.model.GetPicModel;
import com.obroro.mingyao.model.LockModel;
import com.obroro.mingyao.model.LockStatusModel;
import com.obroro.mingyao.model.LoginModel;
import com.obroro.mingyao.model.MacModel;
import com.obroro.mingyao.model.MsgListModel;
import com.obroro.mingyao.model.MyCouponModel;
import com.obroro.mingyao.model.MyInvitationModel;
import com.obroro.mingyao.model.NearbyBikeModel;
import com.obroro.mingyao.model.OrderInfoModel;
import com.obroro.mingyao.model.PayModel;
import com.obroro.mingyao.model.PriceModel;
import com.obroro.mingyao.model.RefundDetailModel;
import com.obroro.mingyao.model.ReserveModel;
import com.obroro.mingyao.model.RideFinishModel;
import com.obroro.mingyao.model.RidingModel;
import com.obroro.mingyao.model.RouteDetailModel;
import com.obroro.mingyao.model.RouteListModel;
import com.obroro.mingyao.model.UserInfoModel;
import com.obroro.mingyao.model.UserStatusModel;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * The app's server calls. Each one is POST &lt;server_url&gt;api/&lt;method&gt;, form-urlencoded UTF-8,
 * with parameters named as the Java parameters before the delegate. The reply is parsed with
 * fastjson into the model and handed to the callback on the main thread.
 */
public class ApiHelper {

    /**
     * A cached pool starts a new thread whenever none is idle and reuses idle ones, so there is no
     * cap on requests in flight. Daemon threads named "api" do not keep the process alive.
     */
    private static final Executor EXECUTOR = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "api");
        t.setDaemon(true);
        return t;
    });

    /**
     * Read on every call through `Config.getServerUrl`, so a changed server address applies from
     * the next request on.
     */
    private final Context context;
    /**
     * Bound to the main looper, so results reach the main thread whichever thread started the
     * call.
     */
    private final Handler main = new Handler(Looper.getMainLooper());

    public ApiHelper(Context context) {
        this.context = context;
    }

    /**
     * `params` must hold an even count in name/value order, and each name must be a String or the
     * cast fails. `cb` must not be null, because it is called unconditionally on the main thread.
     * `delegate` may be null, and then no dialog is shown and the callback's destroy flag is
     * false.
     */
    private <T> void post(String method, final HttpUIDelegate delegate, final String msg, final Class<T> type,
                          final ApiCallback<T> cb, Object... params) {
        // Runs before the request is queued, on the calling thread. `DefaultHttpUIDelegate` itself
        // moves the dialog work onto the main looper.
        if (delegate != null) delegate.showDialog(msg);
        final String url = Config.getServerUrl(context) + "api/" + method;
        StringBuilder body = new StringBuilder();
        try {
            // Walks the pairs two at a time. For example, ("userId", "7", "page", 2) becomes
            // "userId=7&page=2".
            for (int i = 0; i < params.length; i += 2) {
                // A null value drops the whole pair, so the server sees the parameter as absent
                // rather than as the text "null". For example, `getRouteList(null, 1, ...)` sends
                // just "page=1".
                if (params[i + 1] == null) continue;
                // Checking the body length, rather than the index, keeps a leading '&' out even
                // when the first pairs were skipped.
                if (body.length() > 0) body.append('&');
                // Numbers go through `String.valueOf`, so 30.5 is sent as "30.5" and an int page 2
                // as "2". `URLEncoder` turns spaces into '+' and escapes reserved characters.
                body.append(URLEncoder.encode((String) params[i], "UTF-8")).append('=')
                        .append(URLEncoder.encode(String.valueOf(params[i + 1]), "UTF-8"));
            }
        } catch (IOException e) {
            // `URLEncoder` declares `UnsupportedEncodingException`, an `IOException`; it is
            // rethrown unchecked on the caller's thread, before anything is queued.
            throw new RuntimeException(e);
        }
        // Captured as an immutable String so that the background task does not share the builder.
        final String form = body.toString();
        // Everything in this task runs on a pool thread, never on the caller's thread.
        EXECUTOR.execute(() -> {
            HttpResponse response;
            // Remains null on a network failure, a non-2xx status, an empty body or a parse error,
            // so callbacks must check `data` before using it.
            T data = null;
            try {
                HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
                // Allows 10 s to connect and 20 s between reads. Running past either throws
                // `SocketTimeoutException`, an `IOException`, which yields status 0 below.
                c.setConnectTimeout(10000);
                c.setReadTimeout(20000);
                c.setRequestMethod("POST");
                c.setDoOutput(true);
                c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                // Closing the stream at the end of try-with-resources finishes writing the body
                // before the status is requested.
                try (OutputStream out = c.getOutputStream()) {
                    out.write(form.getBytes("UTF-8"));
                }
                // Blocks until the status line arrives.
                int status = c.getResponseCode();
                response = new HttpResponse(status);
                // `HttpURLConnection` throws from `getInputStream` for a 4xx or 5xx status, so the
                // error stream is read in that case; `getErrorStream` can return null, which
                // `read` turns into "".
                InputStream in = status < 400 ? c.getInputStream() : c.getErrorStream();
                String text = read(in);
                c.disconnect();
                // Only a 2xx reply with a non-empty body is parsed. An error body is read and then
                // discarded.
                if (response.isSuccessful() && text.length() > 0) {
                    try {
                        // Fills the model through its setters. Malformed JSON makes fastjson throw
                        // a `RuntimeException`, which is caught so that the callback still runs,
                        // with null data.
                        data = JSON.parseObject(text, type);
                    } catch (RuntimeException e) {
                        data = null;
                    }
                }
            } catch (IOException e) {
                // Any I/O failure (connect, write, read or timeout) becomes status 0.
                // `isSuccessful` is false for 0, so `DefaultHttpUIDelegate` shows its
                // network-failure toast.
                response = new HttpResponse(0);
            }
            // Final copies are needed because the lambda cannot capture `response` and `data`,
            // which are assigned in branches.
            final HttpResponse r = response;
            final T d = data;
            main.post(() -> {
                // The dialog is hidden before the callback runs, so a callback may open its own
                // dialog without it being dismissed.
                if (delegate != null) delegate.hideDialog(r, msg);
                // The destroy flag is taken at delivery time, not when the request started. A
                // delegate of any other type, or a null one, always gives false, so `ApiCallback`
                // goes on to its two-argument form.
                cb.onApiCallback(r, d, delegate instanceof DefaultHttpUIDelegate && ((DefaultHttpUIDelegate) delegate).isGone());
            });
        });
    }

    /**
     * Drains the stream fully, closes it, and decodes the bytes as UTF-8 whatever charset the
     * reply declares. A null stream gives "".
     */
    private static String read(InputStream in) throws IOException {
        if (in == null) return "";
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        try (InputStream is = in) {
            // Stops when `read` returns -1 at the end of the stream. A 4096-byte buffer never
            // makes `read` return 0 while data remains.
            for (int n; (n = is.read(buf)) > 0; ) bytes.write(buf, 0, n);
        }
        return bytes.toString("UTF-8");
    }

    // ---- map, reservation, riding ----

    public void getNearby(String userId, double latitude, double longitude, HttpUIDelegate delegate, String msg, ApiCallback<NearbyBikeModel> cb) {
        // Latitude and longitude go out as decimal text through `String.valueOf`, for example
        // "39.9".
        post("getNearby", delegate, msg, NearbyBikeModel.class, cb, "userId", userId, "latitude", latitude, "longitude", longitude);
    }

    public void getPriceAndBaseTime(String userId, String bikeNo, HttpUIDelegate delegate, ApiCallback<PriceModel> cb) {
        // With an empty message, `DefaultHttpUIDelegate.showDialog` returns early, so the price
        // lookup runs without a loading dialog.
        post("getPriceAndBaseTime", delegate, "", PriceModel.class, cb, "userId", userId, "bikeNo", bikeNo);
    }

    public void reserveBike(String userId, String bikeNo, HttpUIDelegate delegate, String msg, ApiCallback<ReserveModel> cb) {
        post("reserveBike", delegate, msg, ReserveModel.class, cb, "userId", userId, "bikeNo", bikeNo);
    }

    public void cancelBook(String userId, HttpUIDelegate delegate, String msg, ApiCallback<BaseDTOModel> cb) {
        post("cancelBook", delegate, msg, BaseDTOModel.class, cb, "userId", userId);
    }

    public void checkReserve(String userId, HttpUIDelegate delegate, String msg, ApiCallback<CheckReserveModel> cb) {
        post("checkReserve", delegate, msg, CheckReserveModel.class, cb, "userId", userId);
    }

    public void getRiding(String userId, HttpUIDelegate delegate, String msg, ApiCallback<RidingModel> cb) {
        post("getRiding", delegate, msg, RidingModel.class, cb, "userId", userId);
    }

    public void sendRidingLocation(String userId, String bikeNo, double latitude, double longitude, HttpUIDelegate delegate, String msg, ApiCallback<BaseDTOModel> cb) {
        post("sendRidingLocation", delegate, msg, BaseDTOModel.class, cb, "userId", userId, "bikeNo", bikeNo, "latitude", latitude, "longitude", longitude);
    }

    public void rideFinish(String userId, HttpUIDelegate delegate, String msg, ApiCallback<RideFinishModel> cb) {
        post("rideFinish", delegate, msg, RideFinishModel.class, cb, "userId", userId);
    }

    public void getGift(String userId, HttpUIDelegate delegate, String msg, ApiCallback<BaseDTOModel> cb) {
        post("getGift", delegate, msg, BaseDTOModel.class, cb, "userId", userId);
    }

    public void getRouteDetail(String userId, String routeId, HttpUIDelegate delegate, String msg, ApiCallback<RouteDetailModel> cb) {
        post("getRouteDetail", delegate, msg, RouteDetailModel.class, cb, "userId", userId, "routeId", routeId);
    }

    public void getRouteList(String userId, int page, HttpUIDelegate delegate, String msg, ApiCallback<RouteListModel> cb) {
        // `page` is an int, so it is always sent; only `userId` can be dropped by being null.
        post("getRouteList", delegate, msg, RouteListModel.class, cb, "userId", userId, "page", page);
    }

    // ---- lock ----

    public void getMac(String userId, String bikeNo, HttpUIDelegate delegate, String msg, ApiCallback<MacModel> cb) {
        post("getMac", delegate, msg, MacModel.class, cb, "userId", userId, "bikeNo", bikeNo);
    }

    public void getBlueToothPermision(String userId, String url, HttpUIDelegate delegate, String msg, ApiCallback<BaseDTOModel> cb) {
        post("getBlueToothPermision", delegate, msg, BaseDTOModel.class, cb, "userId", userId, "url", url);
    }

    public void unlocking(String userId, String url, HttpUIDelegate delegate, String msg, ApiCallback<LockModel> cb) {
        post("unlocking", delegate, msg, LockModel.class, cb, "userId", userId, "url", url);
    }

    public void checkLock(String userId, String bikeNo, HttpUIDelegate delegate, String msg, ApiCallback<LockStatusModel> cb) {
        post("checkLock", delegate, msg, LockStatusModel.class, cb, "userId", userId, "bikeNo", bikeNo);
    }

    public void createBluetoothOrder(String userId, String bikeNo, HttpUIDelegate delegate, String msg, ApiCallback<BOderModel> cb) {
        post("createBluetoothOrder", delegate, msg, BOderModel.class, cb, "userId", userId, "bikeNo", bikeNo);
    }

    public void updateBluetoothOrder(String userId, String orderNo, String bikeNo, HttpUIDelegate delegate, String msg, ApiCallback<BaseDTOModel> cb) {
        post("updateBluetoothOrder", delegate, msg, BaseDTOModel.class, cb, "userId", userId, "orderNo", orderNo, "bikeNo", bikeNo);
    }

    public void finishOrder(String userId, String orderNo, String bikeNo, HttpUIDelegate delegate, String msg, ApiCallback<BaseDTOModel> cb) {
        post("finishOrder", delegate, msg, BaseDTOModel.class, cb, "userId", userId, "orderNo", orderNo, "bikeNo", bikeNo);
    }

    public void submitReport(String userId, String bikeNo, String type, String content, double latitude, double longitude, HttpUIDelegate delegate, String msg, ApiCallback<BaseDTOModel> cb) {
        // Six pairs are passed; any of the String values left null is simply left out of the body.
        post("submitReport", delegate, msg, BaseDTOModel.class, cb, "userId", userId, "bikeNo", bikeNo, "type", type, "content", content, "latitude", latitude, "longitude", longitude);
    }

    // ---- account ----

    public void sendCode(String phone, String timestamp, String sign, HttpUIDelegate delegate, String msg, ApiCallback<BaseDTOModel> cb) {
        post("sendCode", delegate, msg, BaseDTOModel.class, cb, "phone", phone, "timestamp", timestamp, "sign", sign);
    }

    public void login(String phone, String code, HttpUIDelegate delegate, String msg, ApiCallback<LoginModel> cb) {
        post("login", delegate, msg, LoginModel.class, cb, "phone", phone, "code", code);
    }

    public void changePhone(String userId, String phone, String idCard, String code, HttpUIDelegate delegate, String msg, ApiCallback<BaseDTOModel> cb) {
        post("changePhone", delegate, msg, BaseDTOModel.class, cb, "userId", userId, "phone", phone, "idCard", idCard, "code", code);
    }

    public void getUserStatus(String userId, HttpUIDelegate delegate, String msg, ApiCallback<UserStatusModel> cb) {
        post("getUserStatus", delegate, msg, UserStatusModel.class, cb, "userId", userId);
    }

    public void getUserInfo(String userId, HttpUIDelegate delegate, String msg, ApiCallback<UserInfoModel> cb) {
        post("getUserInfo", delegate, msg, UserInfoModel.class, cb, "userId", userId);
    }

    public void getIdVerify(String userId, String realName, String idCard, HttpUIDelegate delegate, String msg, ApiCallback<AlipayModel> cb) {
        post("getIdVerify", delegate, msg, AlipayModel.class, cb, "userId", userId, "realName", realName, "idCard", idCard);
    }

    public void myInvitation(String userId, HttpUIDelegate delegate, String msg, ApiCallback<MyInvitationModel> cb) {
        post("myInvitation", delegate, msg, MyInvitationModel.class, cb, "userId", userId);
    }

    public void getMsg(String userId, HttpUIDelegate delegate, String msg, ApiCallback<MsgListModel> cb) {
        post("getMsg", delegate, msg, MsgListModel.class, cb, "userId", userId);
    }

    public void getPics(HttpUIDelegate delegate, ApiCallback<GetPicModel> cb) {
        // Passes no pairs, so the POST goes out with an empty body; the empty message means no
        // dialog appears.
        post("getPics", delegate, "", GetPicModel.class, cb);
    }

    public void myCreditHistory(String userId, String type, int page, HttpUIDelegate delegate, String msg, ApiCallback<CreditHistoryModel> cb) {
        post("myCreditHistory", delegate, msg, CreditHistoryModel.class, cb, "userId", userId, "type", type, "page", page);
    }

    public void myCoupon(String userId, int page, HttpUIDelegate delegate, String msg, ApiCallback<MyCouponModel> cb) {
        post("myCoupon", delegate, msg, MyCouponModel.class, cb, "userId", userId, "page", page);
    }

    public void exchangeCoupon(String userId, String couponCode, HttpUIDelegate delegate, String msg, ApiCallback<BaseDTOModel> cb) {
        post("exchangeCoupon", delegate, msg, BaseDTOModel.class, cb, "userId", userId, "couponCode", couponCode);
    }

    // ---- wallet ----

    public void createOrder(String userId, String amount, int orderType, String payment, String remark, HttpUIDelegate delegate, String msg, ApiCallback<CreateOrderModel> cb) {
        // `orderType` is a primitive and is always sent, while `payment` or `remark` disappear
        // from the body when null.
        post("createOrder", delegate, msg, CreateOrderModel.class, cb, "userId", userId, "amount", amount, "orderType", orderType, "payment", payment, "remark", remark);
    }

    public void checkOrder(String userId, String orderNo, HttpUIDelegate delegate, String msg, ApiCallback<OrderInfoModel> cb) {
        post("checkOrder", delegate, msg, OrderInfoModel.class, cb, "userId", userId, "orderNo", orderNo);
    }

    public void refund(String userId, HttpUIDelegate delegate, String msg, ApiCallback<BaseDTOModel> cb) {
        post("refund", delegate, msg, BaseDTOModel.class, cb, "userId", userId);
    }

    public void cancelRefund(String userId, HttpUIDelegate delegate, String msg, ApiCallback<BaseDTOModel> cb) {
        post("cancelRefund", delegate, msg, BaseDTOModel.class, cb, "userId", userId);
    }

    public void getDepositDetail(String userId, int page, HttpUIDelegate delegate, String msg, ApiCallback<RefundDetailModel> cb) {
        post("getDepositDetail", delegate, msg, RefundDetailModel.class, cb, "userId", userId, "page", page);
    }

    public void getPayDetail(String userId, int page, HttpUIDelegate delegate, String msg, ApiCallback<PayModel> cb) {
        post("getPayDetail", delegate, msg, PayModel.class, cb, "userId", userId, "page", page);
    }

    public void getExpenseDetail(String userId, int page, HttpUIDelegate delegate, String msg, ApiCallback<ExpenseModel> cb) {
        post("getExpenseDetail", delegate, msg, ExpenseModel.class, cb, "userId", userId, "page", page);
    }
}
