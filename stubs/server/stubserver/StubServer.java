// Stand-in for the app's server: a small HTTP server (plain JDK) answering POST /api/<method>
// (form-urlencoded) with {"code":"10000","codeMsg":...,"data":...} computed from its State; also
// serves the start-up pictures (/pics/<n>.png), the message pages (/msg/<id>.html) and the notice
// pages (/index.php?s=/home/Notice/index.html&file=<name>).
// Test hooks: startDefault(), reset(), lastSmsCode(phone), lastReport(), POST /api/lockReport, POST /api/payNotify.
package stubserver;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import javax.imageio.ImageIO;
import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.Executors;

public class StubServer {

    public static final int DEFAULT_PORT = 18080;
    private static StubServer defaultServer;
    private static State state = new State(State.readSeed());
    private static final Random random = new Random();

    private final HttpServer http;

    public StubServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress(port), 0);
        http.createContext("/api/", this::api);
        http.createContext("/pics/", this::pic);
        http.createContext("/msg/", this::msg);
        http.createContext("/index.php", this::notice);
        http.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stubserver");
            t.setDaemon(true);
            return t;
        }));
    }

    public StubServer start() {
        Thread t = new Thread(http::start); // a daemon starts it, so its dispatcher thread is a daemon too
        t.setDaemon(true);
        t.start();
        try {
            t.join();
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
        return this;
    }

    /** Starts the server once per JVM on port 18080 and returns it. */
    public static synchronized StubServer startDefault() {
        if (defaultServer == null) {
            try {
                defaultServer = new StubServer(DEFAULT_PORT).start();
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
        return defaultServer;
    }

    /** State back to the seed. */
    public static synchronized void reset() {
        state = new State(State.readSeed());
    }

    /** The last SMS code sent to this phone (what the user would read in the SMS), or null. */
    public static synchronized String lastSmsCode(String phone) {
        return state.lastSms.get(phone);
    }

    /** The last report received (submitReport) as JSON text, or null. */
    public static synchronized String lastReport() {
        return state.reports.isEmpty() ? null : state.reports.get(state.reports.size() - 1).toJSONString();
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        new StubServer(port).start();
        System.out.println("[stub] server stand-in on http://localhost:" + port + "/");
        synchronized (StubServer.class) { // keep the JVM alive (the server threads are daemons)
            try {
                StubServer.class.wait();
            } catch (InterruptedException ignored) {
            }
        }
    }

    // ---- HTTP frame ----

    private static class Fail extends RuntimeException {
        final String code;

        Fail(String code, String msg) {
            super(msg);
            this.code = code;
        }
    }

    private static final class Reply {
        final String code, msg;
        final Object data;

        Reply(String code, String msg, Object data) {
            this.code = code;
            this.msg = msg;
            this.data = data;
        }
    }

    private static Reply ok(String msg, Object data) {
        return new Reply("10000", msg, data);
    }

    private static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    private void api(HttpExchange ex) throws IOException {
        String method = ex.getRequestURI().getPath().substring("/api/".length());
        Map<String, String> p = new LinkedHashMap<>();
        form(ex.getRequestURI().getRawQuery(), p);
        form(new String(readAll(ex.getRequestBody()), "UTF-8"), p);
        String host = ex.getRequestHeaders().getFirst("Host");
        String base = "http://" + (host != null ? host : "localhost:" + http.getAddress().getPort());
        Reply r;
        synchronized (StubServer.class) {
            try {
                r = handle(method, p, base);
            } catch (Fail f) {
                r = new Reply(f.code, f.getMessage(), null);
            } catch (RuntimeException e) {
                e.printStackTrace();
                r = new Reply("10099", "服务器错误：" + e, null);
            }
        }
        Map<String, Object> body = map("code", r.code, "codeMsg", r.msg);
        if (r.data != null) body.put("data", r.data);
        System.out.println("[stub] " + method + " " + p + " -> " + r.code + " " + r.msg);
        send(ex, 200, "application/json; charset=UTF-8", JSON.toJSONString(body).getBytes("UTF-8"));
    }

    private static void form(String s, Map<String, String> into) throws IOException {
        if (s == null || s.isEmpty()) return;
        for (String pair : s.split("&")) {
            int i = pair.indexOf('=');
            if (i < 0) continue;
            into.put(URLDecoder.decode(pair.substring(0, i), "UTF-8"), URLDecoder.decode(pair.substring(i + 1), "UTF-8"));
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }

    private static void send(HttpExchange ex, int status, String type, byte[] bytes) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream o = ex.getResponseBody()) {
            o.write(bytes);
        }
    }

    /** /pics/<name>.png: a solid-colour picture in the seed's colour for that name. */
    private void pic(HttpExchange ex) throws IOException {
        String name = ex.getRequestURI().getPath().substring("/pics/".length()).replace(".png", "");
        String color;
        synchronized (StubServer.class) {
            color = state.cfg.getJSONObject("colors").getString(name);
        }
        if (color == null) {
            send(ex, 404, "text/plain", "no such picture".getBytes("UTF-8"));
            return;
        }
        BufferedImage img = new BufferedImage(360, 640, BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics2D g = img.createGraphics();
        g.setColor(Color.decode(color));
        g.fillRect(0, 0, 360, 640);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        send(ex, 200, "image/png", out.toByteArray());
    }

    /** /msg/<id>.html: a message's page. */
    private void msg(HttpExchange ex) throws IOException {
        String id = ex.getRequestURI().getPath().substring("/msg/".length()).replace(".html", "");
        JSONObject m = null;
        synchronized (StubServer.class) {
            for (JSONObject j : state.messages) if (j.getString("id").equals(id)) m = j;
        }
        if (m == null) {
            send(ex, 404, "text/plain", "no such message".getBytes("UTF-8"));
            return;
        }
        sendPage(ex, m.getString("title"), java.util.Collections.singletonList(m.getString("content")));
    }

    /** An HTML page: the title as heading, then a paragraph for each line. */
    private static void sendPage(HttpExchange ex, String title, List<?> lines) throws IOException {
        StringBuilder html = new StringBuilder("<html><head><meta charset=\"utf-8\"><title>" + title
                + "</title></head><body><h3>" + title + "</h3>");
        for (Object line : lines) html.append("<p>").append(line).append("</p>");
        send(ex, 200, "text/html; charset=UTF-8", html.append("</body></html>").toString().getBytes("UTF-8"));
    }

    /** /index.php?...&file=<name>: the seed's notice page of that name (the invite page also shows the code). */
    private void notice(HttpExchange ex) throws IOException {
        Map<String, String> p = new LinkedHashMap<>();
        form(ex.getRequestURI().getRawQuery(), p);
        JSONObject n;
        synchronized (StubServer.class) {
            n = p.get("file") == null ? null : state.cfg.getJSONObject("notices").getJSONObject(p.get("file"));
        }
        if (n == null) {
            send(ex, 404, "text/plain", "no such notice".getBytes("UTF-8"));
            return;
        }
        List<Object> lines = new ArrayList<>(n.getJSONArray("lines"));
        if (p.get("code") != null) lines.add("邀请码：" + p.get("code").replace("<", "&lt;"));
        sendPage(ex, n.getString("title"), lines);
    }

    // ---- parameters ----

    private static String need(Map<String, String> p, String k) {
        String v = p.get(k);
        if (v == null || v.isEmpty()) throw new Fail("10001", "缺少参数：" + k);
        return v;
    }

    private static double num(Map<String, String> p, String k) {
        try {
            return Double.parseDouble(need(p, k));
        } catch (NumberFormatException e) {
            throw new Fail("10001", "参数错误：" + k);
        }
    }

    private static int page(Map<String, String> p) {
        try {
            return Math.max(1, Integer.parseInt(p.getOrDefault("page", "1")));
        } catch (NumberFormatException e) {
            return 1;
        }
    }

    private static State.User user(Map<String, String> p) {
        State.User u = state.user(need(p, "userId"));
        if (u == null) throw new Fail("10002", "用户不存在，请重新登录");
        return u;
    }

    private static State.Bike bike(String bikeNo) {
        State.Bike b = bikeNo == null ? null : state.bikes.get(bikeNo);
        if (b == null) throw new Fail("10048", "未找到该车辆，请核对车辆编号");
        return b;
    }

    private static String yuan(BigDecimal b) {
        return b.setScale(2, java.math.RoundingMode.HALF_UP).toPlainString();
    }

    /** One page (10 rows) of a list, with the paging object the app reads. */
    private static <T> List<T> slice(List<T> all, int page) {
        int from = Math.min(all.size(), (page - 1) * 10), to = Math.min(all.size(), from + 10);
        return new ArrayList<>(all.subList(from, to));
    }

    private static Map<String, Object> pageInfo(List<?> all, int page) {
        return map("pageIndex", page, "totalPage", (all.size() + 9) / 10, "totalCount", all.size(), "pageSize", 10);
    }

    // ---- dispatch ----

    private Reply handle(String method, Map<String, String> p, String base) {
        switch (method) {
            // map, reservation, riding
            case "getNearby": return getNearby(p);
            case "getPriceAndBaseTime": return getPriceAndBaseTime(p);
            case "reserveBike": return reserveBike(p);
            case "cancelBook": return cancelBook(p);
            case "checkReserve": return checkReserve(p);
            case "getRiding": return getRiding(p);
            case "sendRidingLocation": return sendRidingLocation(p);
            case "rideFinish": return rideFinish(p);
            case "getGift": return getGift(p);
            case "getRouteDetail": return getRouteDetail(p);
            case "getRouteList": return getRouteList(p);
            // lock
            case "unlocking": return unlocking(p);
            case "checkLock": return checkLock(p);
            case "getBlueToothPermision": return getBlueToothPermision(p);
            case "getMac": return getMac(p);
            case "createBluetoothOrder": return createBluetoothOrder(p);
            case "updateBluetoothOrder": return updateBluetoothOrder(p);
            case "finishOrder": return finishOrder(p);
            case "lockReport": return lockReport(p);
            case "submitReport": return submitReport(p);
            // account
            case "sendCode": return sendCode(p);
            case "login": return login(p);
            case "changePhone": return changePhone(p);
            case "getUserStatus": return getUserStatus(p);
            case "getUserInfo": return getUserInfo(p, base);
            case "getIdVerify": return getIdVerify(p);
            case "myInvitation": return myInvitation(p);
            case "getMsg": return getMsg(p, base);
            case "getPics": return getPics(base);
            case "myCreditHistory": return myCreditHistory(p);
            case "myCoupon": return myCoupon(p);
            case "exchangeCoupon": return exchangeCoupon(p);
            // wallet
            case "createOrder": return createOrder(p);
            case "checkOrder": return checkOrder(p);
            case "payNotify": return payNotify(p);
            case "refund": return refund(p);
            case "cancelRefund": return cancelRefund(p);
            case "getDepositDetail": return getDepositDetail(p);
            case "getPayDetail": return getPayDetail(p);
            case "getExpenseDetail": return getExpenseDetail(p);
            default: throw new Fail("10003", "未知接口：" + method);
        }
    }

    // ---- map, reservation, riding ----

    private Reply getNearby(Map<String, String> p) {
        double lat = num(p, "latitude"), lng = num(p, "longitude");
        String userId = p.get("userId");
        final Map<State.Bike, Double> dist = new LinkedHashMap<>();
        for (State.Bike b : state.bikes.values()) {
            State.User holder = state.reserver(b.bikeNo);
            if (state.rideOnBike(b.bikeNo) != null || (holder != null && !holder.id.equals(userId))) continue;
            double d = State.metres(lat, lng, b.lat, b.lng);
            if (d <= state.cfg.getIntValue("nearbyMetres")) dist.put(b, d);
        }
        List<State.Bike> near = new ArrayList<>(dist.keySet());
        near.sort((a, b) -> Double.compare(dist.get(a), dist.get(b)));
        List<Object> list = new ArrayList<>();
        for (State.Bike b : near)
            list.add(map("bikeNo", b.bikeNo, "hasGift", b.hasGift, "destination", b.destination,
                    "latitude", b.lat, "longitude", b.lng, "power", b.power));
        return ok(list.isEmpty() ? "附近没有车辆" : "附近有" + list.size() + "辆车", map("R1_BikeList", list));
    }

    private Reply getPriceAndBaseTime(Map<String, String> p) {
        if (p.get("bikeNo") != null) bike(p.get("bikeNo"));
        return ok("成功", map("price", yuan(state.price()), "basetime", String.valueOf(state.basetime())));
    }

    /** The checks before a user may take a bike (reserve or unlock). */
    private static void canUse(State.User u, State.Bike b) {
        String st = State.status(u);
        if ("1".equals(st)) throw new Fail("10020", "refunding".equals(u.deposit) ? "押金退款中，无法用车" : "请先缴纳押金");
        if ("2".equals(st)) throw new Fail("10021", "请先完成实名认证");
        if (u.balance.signum() < 0) throw new Fail("10022", "余额不足，请先充值");
        State.Ride mine = state.riding(u.id);
        if (mine != null && !mine.bikeNo.equals(b.bikeNo)) throw new Fail("10023", "您有未结束的行程");
        State.Ride onBike = state.rideOnBike(b.bikeNo);
        if (onBike != null && !onBike.userId.equals(u.id)) throw new Fail("10047", "该车辆正在使用中");
        State.User holder = state.reserver(b.bikeNo);
        if (holder != null && holder != u) throw new Fail("10047", "该车辆已被他人预约");
    }

    private Reply reserveBike(Map<String, String> p) {
        State.User u = user(p);
        State.Bike b = bike(need(p, "bikeNo"));
        canUse(u, b);
        long now = State.now();
        if (u.resExpire > now) throw new Fail("10031", "您已预约了车辆" + u.resBike);
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone("Asia/Shanghai"));
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        long dayStart = c.getTimeInMillis() / 1000;
        int today = 0;
        for (long t : u.resTimes) if (t >= dayStart) today++;
        int limit = state.cfg.getIntValue("reserveDailyLimit");
        if (today >= limit) throw new Fail("10032", "每天最多预约" + limit + "次，今日次数已用完");
        u.resTimes.add(now);
        u.resBike = b.bikeNo;
        u.resExpire = now + state.cfg.getIntValue("reserveMinutes") * 60L;
        return ok("预约成功", map("R1_Timestamp", u.resExpire));
    }

    private Reply cancelBook(Map<String, String> p) {
        State.User u = user(p);
        if (u.resExpire <= State.now()) throw new Fail("10034", "当前没有预约");
        u.resExpire = 0;
        u.resBike = null;
        return ok("已取消预约", null);
    }

    private Reply checkReserve(Map<String, String> p) {
        State.User u = user(p);
        if (u.resExpire <= State.now()) throw new Fail("10034", "当前没有预约");
        State.Bike b = state.bikes.get(u.resBike);
        double[] g = State.toGcj(b.lat, b.lng);
        return ok("成功", map("R2_Latitude", String.valueOf(g[0]),
                "R3_Longitude", String.valueOf(g[1]), "R4_Timestamp", u.resExpire));
    }

    private Reply getRiding(Map<String, String> p) {
        State.User u = user(p);
        State.Ride r = state.riding(u.id);
        if (r != null) {
            int minutes = State.minutesSince(r.start);
            double km = State.trackKm(r.track);
            return ok("骑行中", map("R1_Distance", State.km(km), "R2_RideTime", String.valueOf(minutes),
                    "R3_RideCost", yuan(state.cost(minutes)), "R4_Save", String.valueOf(state.saveGrams(km)),
                    "R5_Status", 1, "R6_BikeNo", r.bikeNo, "R7_LogId", r.orderNo));
        }
        State.Ride last = state.lastFinished(u.id); // not riding: the last ride's figures, if any
        if (last == null) return ok("未在骑行", map("R1_Distance", "0.00", "R2_RideTime", "0", "R3_RideCost", "0.00",
                "R4_Save", "0", "R5_Status", 0));
        return ok("未在骑行", map("R1_Distance", State.km(last.km), "R2_RideTime", String.valueOf(last.minutes),
                "R3_RideCost", yuan(last.cost), "R4_Save", String.valueOf(state.saveGrams(last.km)),
                "R5_Status", 0, "R6_BikeNo", last.bikeNo, "R7_LogId", last.orderNo));
    }

    private Reply sendRidingLocation(Map<String, String> p) {
        State.User u = user(p);
        double lat = num(p, "latitude"), lng = num(p, "longitude");
        State.Ride r = state.riding(u.id);
        if (r == null) throw new Fail("10060", "当前没有进行中的行程");
        if (lat == 0 && lng == 0) throw new Fail("10066", "定位无效"); // no fix
        r.track.add(new double[]{lat, lng});
        return ok("已记录", null);
    }

    /** Ends a ride: time, distance, coupon, cost into the balance, red packet, bike parked where the ride ended. */
    private static void settle(State.Ride r) {
        State.User u = state.user(r.userId);
        State.Bike b = state.bikes.get(r.bikeNo);
        r.state = "finished";
        r.end = State.now();
        r.minutes = State.minutesSince(r.start);
        r.km = State.trackKm(r.track);
        int billable = r.minutes;
        State.Coupon best = null;
        for (State.Coupon c : state.coupons)
            if (c.userId.equals(u.id) && !c.used && c.endTime > r.end && (best == null || c.endTime < best.endTime)) best = c;
        if (best != null) {
            best.used = true;
            billable -= best.freeTime;
            r.tickInfo = "骑行券抵扣" + best.freeTime + "分钟";
        }
        r.cost = billable > 0 ? state.cost(billable) : BigDecimal.ZERO.setScale(2);
        u.balance = u.balance.subtract(r.cost);
        if (!"0".equals(b.hasGift)) {
            r.gift = b.gift;
            r.destination = b.destination;
            b.hasGift = "0";
            b.destination = "0";
        }
        double[] end = r.track.get(r.track.size() - 1);
        double[] w = State.toWgs(end[0], end[1]);
        b.lat = w[0];
        b.lng = w[1];
        b.lockOpen = false;
        b.permUser = null;
        System.out.println("[stub] ride " + r.orderNo + " finished: " + r.minutes + " min, " + State.km(r.km) + " km, cost " + yuan(r.cost));
    }

    private Reply rideFinish(Map<String, String> p) {
        State.User u = user(p);
        if (state.riding(u.id) != null) throw new Fail("10023", "行程尚未结束，请先关锁");
        State.Ride r = state.lastFinished(u.id);
        if (r == null) throw new Fail("10062", "没有已结束的行程");
        double[] end = r.track.get(r.track.size() - 1);
        return ok("结算完成", map("R1_Amount", yuan(r.cost), "R2_RideTime", String.valueOf(r.minutes),
                "R3_RouteId", r.orderNo, "R4_Gift", r.gift.signum() > 0 && !r.giftClaimed ? yuan(r.gift) : "0",
                "R5_Balance", yuan(u.balance), "R6_Position", map("latitude", end[0], "longitude", end[1]),
                "R7_Destination", r.destination, "R8_Range", state.cfg.getString("giftRange"), "tickInfo", r.tickInfo));
    }

    private Reply getGift(Map<String, String> p) {
        State.User u = user(p);
        State.Ride r = state.lastFinished(u.id);
        if (r == null || r.gift.signum() <= 0 || r.giftClaimed) throw new Fail("10063", "没有可领取的红包");
        r.giftClaimed = true;
        u.balance = u.balance.add(r.gift);
        addRec(state.payRecs, u, "6", "2", r.gift);
        return ok("红包" + yuan(r.gift) + "元已存入余额", null);
    }

    private static Map<String, Object> route(State.Ride r) {
        List<Object> track = new ArrayList<>();
        for (double[] t : r.track) track.add(map("latitude", t[0], "longitude", t[1]));
        return map("R1_RouteId", r.orderNo, "R2_BikeNo", r.bikeNo, "R3_StartTime", String.valueOf(r.start),
                "R4_EndTime", String.valueOf(r.end), "R5_RideTime", String.valueOf(r.minutes), "R6_Distance", State.km(r.km),
                "R7_Cost", yuan(r.cost), "R8_Track", track);
    }

    private Reply getRouteDetail(Map<String, String> p) {
        State.User u = user(p);
        State.Ride r = state.order(need(p, "routeId"));
        if (r == null || !r.userId.equals(u.id) || !"finished".equals(r.state)) throw new Fail("10064", "行程不存在");
        return ok("成功", route(r));
    }

    private Reply getRouteList(Map<String, String> p) {
        List<State.Ride> all = state.finished(user(p).id);
        List<Object> list = new ArrayList<>();
        for (State.Ride r : slice(all, page(p))) list.add(route(r));
        return ok("成功", map("R1_RouteList", list, "R2_PageCount", (all.size() + 9) / 10));
    }

    // ---- lock ----

    private static State.Bike bikeByUrl(Map<String, String> p) {
        State.Bike b = state.bikeByUrl(need(p, "url"));
        if (b == null) throw new Fail("10048", "未找到该车辆，请重新扫码");
        return b;
    }

    /** The ride begins: the lock is open, the reservation is used up. */
    private static State.Ride begin(State.User u, State.Bike b, State.Ride r) {
        if (r == null) {
            r = new State.Ride();
            r.orderNo = state.nextNo("R");
            r.userId = u.id;
            r.bikeNo = b.bikeNo;
            state.rides.add(r);
        }
        r.state = "riding";
        r.start = State.now();
        r.track.clear();
        r.track.add(State.toGcj(b.lat, b.lng));
        b.lockOpen = true;
        u.resExpire = 0;
        u.resBike = null;
        return r;
    }

    private Reply unlocking(Map<String, String> p) {
        State.User u = user(p);
        State.Bike b = bikeByUrl(p);
        State.Ride r = state.rideOnBike(b.bikeNo);
        if (r != null && r.userId.equals(u.id) && "riding".equals(r.state)) return ok("车锁已打开", null);
        canUse(u, b);
        begin(u, b, r != null && r.userId.equals(u.id) ? r : null);
        return ok("开锁成功", null);
    }

    private Reply checkLock(Map<String, String> p) {
        user(p);
        State.Bike b = bike(need(p, "bikeNo"));
        return ok(b.lockOpen ? "车锁已打开" : "车锁未打开", map("R1_Status", b.lockOpen ? 1 : 0));
    }

    private Reply getBlueToothPermision(Map<String, String> p) {
        State.User u = user(p);
        State.Bike b = bikeByUrl(p);
        long now = State.now();
        if (b.permUser != null && !b.permUser.equals(u.id) && now - b.permTime < 60)
            throw new Fail("10087", "该车正被他人开锁，请稍后再试");
        canUse(u, b);
        b.permUser = u.id;
        b.permTime = now;
        return ok("可以蓝牙开锁", null);
    }

    private Reply getMac(Map<String, String> p) {
        user(p);
        State.Bike b = bike(need(p, "bikeNo"));
        Base64.Encoder e = Base64.getEncoder();
        return ok("成功", map("macaddress", b.mac, "key", e.encodeToString(b.key), "pass", e.encodeToString(b.pass)));
    }

    private Reply createBluetoothOrder(Map<String, String> p) {
        State.User u = user(p);
        State.Bike b = bike(need(p, "bikeNo"));
        State.Ride r = state.rideOnBike(b.bikeNo);
        if (r == null || !r.userId.equals(u.id)) {
            canUse(u, b);
            r = new State.Ride();
            r.orderNo = state.nextNo("R");
            r.userId = u.id;
            r.bikeNo = b.bikeNo;
            r.state = "created";
            state.rides.add(r);
        }
        return ok("订单已创建", map("data", r.orderNo));
    }

    private static State.Ride ownOrder(State.User u, Map<String, String> p) {
        State.Ride r = p.get("orderNo") == null ? null : state.order(p.get("orderNo"));
        if (r == null && p.get("bikeNo") != null) r = state.rideOnBike(p.get("bikeNo"));
        if (r == null || !r.userId.equals(u.id)) throw new Fail("10065", "订单不存在");
        return r;
    }

    private Reply updateBluetoothOrder(Map<String, String> p) {
        State.User u = user(p);
        State.Ride r = ownOrder(u, p);
        if ("finished".equals(r.state)) throw new Fail("10061", "订单已结束");
        if ("created".equals(r.state)) begin(u, state.bikes.get(r.bikeNo), r);
        return ok("开锁成功，开始计费", null);
    }

    private Reply finishOrder(Map<String, String> p) {
        State.User u = user(p);
        State.Ride r = ownOrder(u, p);
        if ("created".equals(r.state)) {
            state.rides.remove(r);
            return ok("订单已取消", null);
        }
        if ("riding".equals(r.state)) settle(r);
        return ok("订单已结束", null);
    }

    /** A lock reporting by itself: locked=1 closes it (and ends the ride on it), locked=0 opens it. */
    private Reply lockReport(Map<String, String> p) {
        State.Bike b = bike(need(p, "bikeNo"));
        String locked = need(p, "locked");
        if ("1".equals(locked) || "true".equalsIgnoreCase(locked)) {
            b.lockOpen = false;
            State.Ride r = state.rideOnBike(b.bikeNo);
            if (r != null && "riding".equals(r.state)) {
                settle(r);
                return ok("已关锁，行程结束", null);
            }
            return ok("已关锁", null);
        }
        b.lockOpen = true;
        return ok("已开锁", null);
    }

    private Reply submitReport(Map<String, String> p) {
        State.User u = user(p);
        String type = need(p, "type");
        if (!"unlocking".equals(type) && !"trouble".equals(type) && !"park".equals(type))
            throw new Fail("10091", "反馈类型错误");
        String bikeNo = p.get("bikeNo");
        if (bikeNo == null || bikeNo.trim().isEmpty()) throw new Fail("10090", "请输入车辆编号");
        bike(bikeNo.trim());
        JSONObject r = new JSONObject(map("userId", u.id, "bikeNo", bikeNo.trim(), "type", type,
                "content", p.getOrDefault("content", ""), "latitude", p.get("latitude"), "longitude", p.get("longitude"),
                "time", State.now()));
        state.reports.add(r);
        System.out.println("[stub] report " + r);
        return ok("提交成功，感谢您的反馈", null);
    }

    // ---- account ----

    private static String phone(Map<String, String> p) {
        String phone = need(p, "phone");
        if (!phone.matches("1\\d{10}")) throw new Fail("10010", "手机号格式不正确");
        return phone;
    }

    private static void checkCode(String phone, String code) {
        String[] sent = state.smsCodes.get(phone);
        if (sent == null || !sent[0].equals(code)) throw new Fail("10011", "验证码错误");
        if (State.now() - Long.parseLong(sent[1]) > 600) throw new Fail("10012", "验证码已过期，请重新获取");
        state.smsCodes.remove(phone);
    }

    private Reply sendCode(Map<String, String> p) {
        String phone = phone(p);
        String code = String.format("%06d", random.nextInt(1000000));
        state.smsCodes.put(phone, new String[]{code, String.valueOf(State.now())});
        state.lastSms.put(phone, code);
        System.out.println("[SMS] " + phone + " 验证码 " + code + " (10分钟内有效)");
        return ok("验证码已发送", null);
    }

    private Reply login(Map<String, String> p) {
        String phone = phone(p);
        checkCode(phone, p.get("code"));
        State.User u = state.byPhone(phone);
        if (u == null) { // unknown phone: a new user, no deposit yet
            u = new State.User();
            int max = 1000;
            for (State.User o : state.users) max = Math.max(max, Integer.parseInt(o.id));
            u.id = String.valueOf(max + 1);
            u.phone = phone;
            u.nickname = "";
            u.avatar = "";
            u.credit = 100;
            u.deposit = "none";
            u.balance = BigDecimal.ZERO.setScale(2);
            StringBuilder inv = new StringBuilder();
            for (int i = 0; i < 6; i++) inv.append("ABCDEFGHJKLMNPQRSTUVWXYZ23456789".charAt(random.nextInt(32)));
            u.invitation = inv.toString();
            state.users.add(u);
        }
        u.token = UUID.randomUUID().toString().replace("-", "");
        return ok("登录成功", map("R1_UserId", u.id, "R2_AccessToken", u.token, "R3_Phone", u.phone,
                "R4_Foregift", yuan(State.money(state.cfg.getString("deposit")))));
    }

    private Reply changePhone(Map<String, String> p) {
        State.User u = user(p);
        String phone = phone(p);
        State.User other = state.byPhone(phone);
        if (other != null && other != u) throw new Fail("10013", "该手机号已被注册");
        if (u.idCard != null && !u.idCard.equalsIgnoreCase(p.getOrDefault("idCard", "")))
            throw new Fail("10014", "身份证号与实名信息不符");
        checkCode(phone, p.get("code"));
        u.phone = phone;
        return ok("手机号已更换", null);
    }

    private static BigDecimal sum(List<State.Rec> recs, String userId, String... types) {
        BigDecimal s = BigDecimal.ZERO;
        for (State.Rec r : recs)
            if (r.userId.equals(userId)) for (String t : types) if (t.equals(r.type)) s = s.add(r.amount);
        return s;
    }

    private Reply getUserStatus(Map<String, String> p) {
        State.User u = user(p);
        BigDecimal used = BigDecimal.ZERO;
        for (State.Ride r : state.finished(u.id)) used = used.add(r.cost);
        return ok("成功", map("R1_Status", State.status(u), "R2_RefundType", State.refundType(u),
                "R3_Balance", yuan(u.balance), "R4_AllRecharge", yuan(sum(state.payRecs, u.id, "1", "5")),
                "R5_AllGive", yuan(sum(state.payRecs, u.id, "9", "6")), "R6_AllUse", yuan(used)));
    }

    private Reply getUserInfo(Map<String, String> p, String base) {
        State.User u = user(p);
        double km = 0;
        for (State.Ride r : state.finished(u.id)) km += r.km;
        String img = u.avatar == null || u.avatar.isEmpty() ? "" : base + "/pics/" + u.avatar + ".png";
        return ok("成功", map("R1_User", map("nickname", u.nickname, "imageUrl", img), "R2_Money", yuan(u.balance),
                "R3_Save", String.valueOf(state.saveGrams(km)), "R4_Credit", u.credit, "R5_Riding", String.valueOf(state.finished(u.id).size())));
    }

    /** An 18-character ID number: 17 digits and the ISO 7064 MOD 11-2 check character. */
    static boolean validIdCard(String id) {
        if (id == null || !id.matches("\\d{17}[0-9Xx]")) return false;
        int[] w = {7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2};
        int s = 0;
        for (int i = 0; i < 17; i++) s += (id.charAt(i) - '0') * w[i];
        return "10X98765432".charAt(s % 11) == Character.toUpperCase(id.charAt(17));
    }

    private Reply getIdVerify(Map<String, String> p) {
        State.User u = user(p);
        if (u.verified) throw new Fail("10070", "您已完成实名认证");
        String name = p.getOrDefault("realName", "").trim(), id = p.getOrDefault("idCard", "").trim();
        if (name.isEmpty()) throw new Fail("10071", "请输入真实姓名");
        if (!validIdCard(id)) throw new Fail("10072", "身份证号码有误，请核对");
        u.verified = true;
        u.realName = name;
        u.idCard = id.toUpperCase();
        return ok("实名认证成功", map("R1_Certification", State.status(u)));
    }

    private Reply myInvitation(Map<String, String> p) {
        State.User u = user(p);
        int n = 0;
        for (State.User o : state.users) if (u.invitation.equals(o.inviter)) n++;
        return ok("成功", map("R1_Invitation", u.invitation, "sendnum", String.valueOf(n)));
    }

    private Reply getMsg(Map<String, String> p, String base) {
        user(p);
        List<Object> list = new ArrayList<>();
        for (JSONObject m : state.messages)
            list.add(map("detail", base + "/msg/" + m.getString("id") + ".html", "msgTitle", m.getString("title"),
                    "msgIntro", m.getString("intro"), "imgUrl", base + "/pics/" + m.getString("pic") + ".png"));
        return ok("成功", map("R1_MsgList", list));
    }

    private Reply getPics(String base) {
        List<Object> list = new ArrayList<>();
        for (Object n : state.cfg.getJSONArray("startupPics")) list.add(map("url", base + "/pics/" + n + ".png"));
        return ok("成功", JSON.toJSONString(list)); // data is the array as text
    }

    private Reply myCreditHistory(Map<String, String> p) {
        State.User u = user(p);
        boolean minusOnly = "1".equals(p.get("type"));
        List<State.Credit> all = new ArrayList<>();
        for (State.Credit c : state.credits)
            if (c.userId.equals(u.id) && (!minusOnly || !"1".equals(c.type))) all.add(c);
        all.sort((a, b) -> Long.compare(b.time, a.time));
        int page = page(p);
        List<Object> list = new ArrayList<>();
        for (State.Credit c : slice(all, page))
            list.add(map("remark", c.remark, "time", String.valueOf(c.time), "type", c.type, "scorc", String.valueOf(c.scorc)));
        return ok("成功", map("page", pageInfo(all, page), "R1_CreditList", list));
    }

    private Reply myCoupon(Map<String, String> p) {
        State.User u = user(p);
        long now = State.now();
        List<State.Coupon> all = new ArrayList<>();
        for (State.Coupon c : state.coupons) if (c.userId.equals(u.id) && !c.used && c.endTime > now) all.add(c);
        all.sort((a, b) -> Long.compare(a.endTime, b.endTime));
        int page = page(p);
        List<Object> list = new ArrayList<>();
        for (State.Coupon c : slice(all, page))
            list.add(map("freeTime", String.valueOf(c.freeTime), "endTime", String.valueOf(c.endTime)));
        return ok("成功", map("page", pageInfo(all, page), "R1_CouponList", list));
    }

    private Reply exchangeCoupon(Map<String, String> p) {
        State.User u = user(p);
        String code = p.getOrDefault("couponCode", "").trim();
        if (code.isEmpty()) throw new Fail("10080", "请输入兑换码");
        State.CouponCode cc = null;
        for (State.CouponCode c : state.couponCodes) if (c.code.equalsIgnoreCase(code)) cc = c;
        if (cc == null) throw new Fail("10081", "兑换码无效");
        if (cc.usedBy != null) throw new Fail("10082", "兑换码已被使用");
        cc.usedBy = u.id;
        State.Coupon c = new State.Coupon();
        c.userId = u.id;
        c.freeTime = cc.freeTime;
        c.endTime = State.now() + cc.days * 86400L;
        state.coupons.add(c);
        return ok("兑换成功，获得" + cc.freeTime + "分钟骑行券", null);
    }

    // ---- wallet ----

    private static State.Rec addRec(List<State.Rec> into, State.User u, String type, String payment, BigDecimal amount) {
        State.Rec r = new State.Rec();
        r.userId = u.id;
        r.type = type;
        r.payment = payment;
        r.amount = amount;
        r.time = State.now();
        into.add(r);
        return r;
    }

    private static String md5(String s) {
        try {
            StringBuilder b = new StringBuilder();
            for (byte x : MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"))) b.append(String.format("%02X", x));
            return b.toString();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** orderType "3" deposit (the server's deposit amount), "1" recharge; payment "1" Alipay, "3" WeChat. */
    private Reply createOrder(Map<String, String> p) {
        State.User u = user(p);
        String type = need(p, "orderType"), payment = need(p, "payment");
        if (!"1".equals(payment) && !"3".equals(payment)) throw new Fail("10029", "不支持的支付方式");
        BigDecimal amount;
        if ("3".equals(type)) {
            if ("paid".equals(u.deposit)) throw new Fail("10024", "押金已缴纳");
            if ("refunding".equals(u.deposit)) throw new Fail("10024", "押金退款中，请先取消退款");
            amount = State.money(state.cfg.getString("deposit"));
        } else if ("1".equals(type)) {
            try {
                amount = State.money(need(p, "amount"));
            } catch (NumberFormatException e) {
                throw new Fail("10025", "充值金额有误");
            }
            if (amount.signum() <= 0 || amount.compareTo(new BigDecimal("5000")) > 0) throw new Fail("10025", "充值金额有误");
        } else throw new Fail("10026", "订单类型有误");
        State.Order o = new State.Order();
        o.orderNo = state.nextNo("P");
        o.userId = u.id;
        o.type = type;
        o.payment = payment;
        o.amount = amount;
        o.created = State.now();
        state.orders.put(o.orderNo, o);
        String subject = "3".equals(type) ? "押金" : "余额充值";
        String info;
        if ("3".equals(payment)) {
            Map<String, Object> wx = map("appid", state.cfg.getString("wxAppId"), "partnerid", "1900000109",
                    "prepayid", "wx" + o.orderNo, "noncestr", UUID.randomUUID().toString().replace("-", ""),
                    "timestamp", String.valueOf(o.created));
            // The sign here is an uppercase MD5 of the listed fields alone, whereas WeChat Pay's
            // MD5 signature appends the merchant API key ("&key=...") to the sorted fields before
            // hashing.
            wx.put("sign", md5("appid=" + wx.get("appid") + "&noncestr=" + wx.get("noncestr") + "&package=Sign=WXPay&partnerid="
                    + wx.get("partnerid") + "&prepayid=" + wx.get("prepayid") + "&timestamp=" + wx.get("timestamp")));
            info = JSON.toJSONString(wx);
        } else {
            // Alipay signs an app payment string with an RSA or RSA2 private key and names it in
            // sign_type; this string has no sign_type and is signed with a plain MD5 of itself.
            String s = "app_id=2016000000000000&biz_content={\"out_trade_no\":\"" + o.orderNo + "\",\"total_amount\":\""
                    + yuan(amount) + "\",\"subject\":\"" + subject + "\"}&charset=utf-8&method=alipay.trade.app.pay&timestamp=" + o.created;
            info = s + "&sign=" + md5(s);
        }
        return ok("订单已生成", map("R1_OrderInfo", info, "R2_OrderNo", o.orderNo));
    }

    private static Map<String, Object> orderInfo(State.Order o) {
        return map("P2_Amount", yuan(o.amount), "P3_PayType", o.type,
                "P4_PayTime", String.valueOf(o.paid ? o.payTime : o.created));
    }

    private Reply checkOrder(Map<String, String> p) {
        State.User u = user(p);
        State.Order o = state.orders.get(need(p, "orderNo"));
        if (o == null || !o.userId.equals(u.id)) throw new Fail("10030", "订单不存在");
        if (!o.paid) return new Reply("10031", "订单未支付", orderInfo(o));
        return ok("支付成功", orderInfo(o));
    }

    /** The payment provider confirming an order: only now is it paid. */
    private Reply payNotify(Map<String, String> p) {
        // Any caller can confirm an order here by sending only its orderNo, with no signature and
        // no paid amount to check; Alipay and WeChat Pay notifications, by contrast, are signed
        // and carry the amount.
        State.Order o = state.orders.get(need(p, "orderNo"));
        if (o == null) throw new Fail("10030", "订单不存在");
        if (o.paid) return ok("订单已支付", null);
        o.paid = true;
        o.payTime = State.now();
        State.User u = state.user(o.userId);
        if ("3".equals(o.type)) {
            u.deposit = "paid";
            u.refundRec = null;
            addRec(state.depositRecs, u, "3", o.payment, o.amount);
        } else {
            u.balance = u.balance.add(o.amount);
            addRec(state.payRecs, u, "1", o.payment, o.amount);
        }
        return ok("支付已确认", null);
    }

    private Reply refund(Map<String, String> p) {
        State.User u = user(p);
        if ("refunding".equals(u.deposit)) throw new Fail("10027", "退款已在处理中");
        if (!"paid".equals(u.deposit)) throw new Fail("10027", "没有可退的押金");
        if (state.riding(u.id) != null) throw new Fail("10023", "骑行中不能退押金");
        if (u.balance.signum() < 0) throw new Fail("10022", "余额为负，请先充值补足");
        BigDecimal amount = State.money(state.cfg.getString("deposit"));
        String payment = "3";
        for (State.Rec r : state.depositRecs)
            if (r.userId.equals(u.id) && "3".equals(r.type)) {
                amount = r.amount;
                payment = r.payment;
            }
        u.deposit = "refunding";
        u.refundRec = addRec(state.depositRecs, u, "4", payment, amount);
        return ok("退款申请已提交，1-3个工作日原路退回", null);
    }

    private Reply cancelRefund(Map<String, String> p) {
        State.User u = user(p);
        if (!"refunding".equals(u.deposit)) throw new Fail("10028", "没有进行中的退款");
        u.deposit = "paid";
        state.depositRecs.remove(u.refundRec);
        u.refundRec = null;
        return ok("已取消退款", null);
    }

    private static List<State.Rec> recsOf(List<State.Rec> recs, String userId) {
        List<State.Rec> l = new ArrayList<>();
        for (int i = recs.size() - 1; i >= 0; i--) if (recs.get(i).userId.equals(userId)) l.add(recs.get(i));
        l.sort((a, b) -> Long.compare(b.time, a.time));
        return l;
    }

    private static List<Object> recRows(List<State.Rec> recs) {
        List<Object> list = new ArrayList<>();
        for (State.Rec r : recs)
            list.add(map("type", r.type, "payment", r.payment, "payTime", String.valueOf(r.time), "amount", yuan(r.amount)));
        return list;
    }

    private Reply getDepositDetail(Map<String, String> p) {
        List<State.Rec> all = recsOf(state.depositRecs, user(p).id);
        return ok("成功", map("R1_DetailList", recRows(slice(all, page(p)))));
    }

    private Reply getPayDetail(Map<String, String> p) {
        List<State.Rec> all = recsOf(state.payRecs, user(p).id);
        int page = page(p);
        return ok("成功", map("R1_DetailList", recRows(slice(all, page)), "page", pageInfo(all, page)));
    }

    private Reply getExpenseDetail(Map<String, String> p) {
        List<State.Ride> all = state.finished(user(p).id);
        int page = page(p);
        List<Object> list = new ArrayList<>();
        for (State.Ride r : slice(all, page))
            list.add(map("logid", r.orderNo, "addtime", String.valueOf(r.start), "basenum", r.bikeNo,
                    "longtime", String.valueOf(r.minutes * 60), "num", yuan(r.cost)));
        return ok("成功", map("R1_DetailList", list, "page", pageInfo(all, page)));
    }
}
