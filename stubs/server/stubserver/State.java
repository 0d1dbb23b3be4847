// Stand-in for the app's server: its data (users, bikes, rides, orders, records, coupons, credit,
// messages), kept in memory and seeded from seed.json beside this file.
package stubserver;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

class State {

    static class User {
        String id, phone, nickname, avatar, invitation, inviter, realName, idCard, token;
        String deposit;              // none, paid, refunding, refunded
        boolean verified;
        BigDecimal balance;
        int credit;
        String resBike;              // reservation: bike and expiry (seconds)
        long resExpire;
        List<Long> resTimes = new ArrayList<>();
        Rec refundRec;               // the deposit record of the refund under way
    }

    static class Bike {
        String bikeNo, power, hasGift, destination, mac;
        byte[] key, pass;
        BigDecimal gift;
        double lat, lng;             // WGS-84
        boolean lockOpen;
        String permUser;             // Bluetooth unlock permission holder and its time
        long permTime;
    }

    static class Ride {
        String orderNo, userId, bikeNo, state;   // created, riding, finished
        long start, end;
        int minutes;
        double km;
        BigDecimal cost = BigDecimal.ZERO.setScale(2), gift = BigDecimal.ZERO.setScale(2);
        boolean giftClaimed;
        String destination = "0", tickInfo;
        List<double[]> track = new ArrayList<>(); // GCJ-02
    }

    static class Rec {
        String userId, type, payment;
        BigDecimal amount;
        long time;
    }

    static class Order {
        String orderNo, userId, type, payment;
        BigDecimal amount;
        long created, payTime;
        boolean paid;
    }

    static class Coupon {
        String userId;
        int freeTime;
        long endTime;
        boolean used;
    }

    static class CouponCode {
        String code, usedBy;
        int freeTime, days;
    }

    static class Credit {
        String userId, remark, type;
        int scorc;
        long time;
    }

    final JSONObject cfg;
    final List<User> users = new ArrayList<>();
    final Map<String, Bike> bikes = new LinkedHashMap<>();
    final List<Ride> rides = new ArrayList<>();
    final List<Rec> payRecs = new ArrayList<>(), depositRecs = new ArrayList<>();
    final Map<String, Order> orders = new HashMap<>();
    final List<Coupon> coupons = new ArrayList<>();
    final List<CouponCode> couponCodes = new ArrayList<>();
    final List<Credit> credits = new ArrayList<>();
    final List<JSONObject> messages = new ArrayList<>();
    final List<JSONObject> reports = new ArrayList<>();
    final Map<String, String[]> smsCodes = new HashMap<>(); // phone -> {code, seconds}
    final Map<String, String> lastSms = new HashMap<>();     // phone -> last code sent
    int seq = 0;

    static long now() {
        return System.currentTimeMillis() / 1000;
    }

    static BigDecimal money(String s) {
        return new BigDecimal(s).setScale(2, RoundingMode.HALF_UP);
    }

    State(String seedText) {
        cfg = JSON.parseObject(seedText);
        long t = now();
        for (Object o : cfg.getJSONArray("users")) {
            JSONObject j = (JSONObject) o;
            User u = new User();
            u.id = j.getString("id");
            u.phone = j.getString("phone");
            u.nickname = j.getString("nickname");
            u.avatar = j.getString("avatar");
            u.invitation = j.getString("invitation");
            u.inviter = j.getString("inviter");
            u.realName = j.getString("realName");
            u.idCard = j.getString("idCard");
            u.deposit = j.getString("deposit");
            u.verified = j.getBooleanValue("verified");
            u.balance = money(j.getString("balance"));
            u.credit = j.getIntValue("credit");
            users.add(u);
        }
        for (Object o : cfg.getJSONArray("bikes")) {
            JSONObject j = (JSONObject) o;
            Bike b = new Bike();
            b.bikeNo = j.getString("bikeNo");
            b.lat = j.getDoubleValue("lat");
            b.lng = j.getDoubleValue("lng");
            b.power = j.getString("power");
            b.hasGift = j.getString("hasGift");
            b.gift = money(j.containsKey("gift") ? j.getString("gift") : "0");
            b.destination = j.getString("destination");
            b.mac = j.getString("mac");
            b.key = hex(j.getString("key"));
            b.pass = hex(j.getString("pass"));
            bikes.put(b.bikeNo, b);
        }
        for (Object o : cfg.getJSONArray("rides")) {
            JSONObject j = (JSONObject) o;
            Ride r = new Ride();
            r.orderNo = nextNo("R");
            r.userId = j.getString("userId");
            r.bikeNo = j.getString("bikeNo");
            r.state = "finished";
            r.start = t - j.getIntValue("daysAgo") * 86400L;
            r.minutes = j.getIntValue("minutes");
            r.end = r.start + r.minutes * 60L;
            for (Object p : j.getJSONArray("track")) {
                JSONArray a = (JSONArray) p;
                r.track.add(new double[]{a.getDoubleValue(0), a.getDoubleValue(1)});
            }
            r.km = trackKm(r.track);
            r.cost = cost(r.minutes);
            rides.add(r);
        }
        recs(cfg.getJSONArray("payRecords"), payRecs, t);
        recs(cfg.getJSONArray("depositRecords"), depositRecs, t);
        for (User u : users) // the seeded refund under way keeps its record, so a cancel removes it
            if ("refunding".equals(u.deposit))
                for (Rec r : depositRecs) if (r.userId.equals(u.id) && "4".equals(r.type)) u.refundRec = r;
        for (Object o : cfg.getJSONArray("couponCodes")) {
            JSONObject j = (JSONObject) o;
            CouponCode c = new CouponCode();
            c.code = j.getString("code");
            c.freeTime = j.getIntValue("freeTime");
            c.days = j.getIntValue("days");
            couponCodes.add(c);
        }
        for (Object o : cfg.getJSONArray("coupons")) {
            JSONObject j = (JSONObject) o;
            Coupon c = new Coupon();
            c.userId = j.getString("userId");
            c.freeTime = j.getIntValue("freeTime");
            c.endTime = t + j.getIntValue("days") * 86400L;
            coupons.add(c);
        }
        for (Object o : cfg.getJSONArray("credits")) {
            JSONObject j = (JSONObject) o;
            Credit c = new Credit();
            c.userId = j.getString("userId");
            c.remark = j.getString("remark");
            c.type = j.getString("type");
            c.scorc = j.getIntValue("scorc");
            c.time = t - j.getIntValue("daysAgo") * 86400L;
            credits.add(c);
        }
        for (Object o : cfg.getJSONArray("messages")) messages.add((JSONObject) o);
    }

    private void recs(JSONArray a, List<Rec> into, long t) {
        for (Object o : a) {
            JSONObject j = (JSONObject) o;
            Rec r = new Rec();
            r.userId = j.getString("userId");
            r.type = j.getString("type");
            r.payment = j.getString("payment");
            r.amount = money(j.getString("amount"));
            r.time = t - j.getIntValue("daysAgo") * 86400L;
            into.add(r);
        }
    }

    /** The seed: /stubserver/seed.json on the class path, else the file beside the sources. */
    static String readSeed() {
        try (InputStream in = openSeed()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
            return out.toString("UTF-8");
        } catch (IOException e) {
            throw new RuntimeException("seed.json not found", e);
        }
    }

    private static InputStream openSeed() throws IOException {
        InputStream in = State.class.getResourceAsStream("/stubserver/seed.json");
        return in != null ? in : new FileInputStream(new File("stubs/server/stubserver/seed.json"));
    }

    String nextNo(String prefix) {
        return prefix + now() + String.format("%04d", ++seq);
    }

    // ---- lookups and figures ----

    User user(String id) {
        for (User u : users) if (u.id.equals(id)) return u;
        return null;
    }

    User byPhone(String phone) {
        for (User u : users) if (u.phone.equals(phone)) return u;
        return null;
    }

    /** The bike whose number ends the scanned text (the lock number is its tail). */
    Bike bikeByUrl(String url) {
        if (url == null) return null;
        for (Bike b : bikes.values()) if (url.endsWith(b.bikeNo)) return b;
        return null;
    }

    Ride riding(String userId) {
        for (Ride r : rides) if (r.userId.equals(userId) && "riding".equals(r.state)) return r;
        return null;
    }

    Ride rideOnBike(String bikeNo) {
        for (Ride r : rides) if (r.bikeNo.equals(bikeNo) && !"finished".equals(r.state)) return r;
        return null;
    }

    Ride order(String orderNo) {
        for (Ride r : rides) if (r.orderNo.equals(orderNo)) return r;
        return null;
    }

    Ride lastFinished(String userId) {
        Ride last = null;
        for (Ride r : rides)
            if (r.userId.equals(userId) && "finished".equals(r.state) && (last == null || r.end >= last.end)) last = r;
        return last;
    }

    List<Ride> finished(String userId) {
        List<Ride> l = new ArrayList<>();
        for (int i = rides.size() - 1; i >= 0; i--) // newest first, also within one second
            if (rides.get(i).userId.equals(userId) && "finished".equals(rides.get(i).state)) l.add(rides.get(i));
        l.sort((a, b) -> Long.compare(b.end, a.end));
        return l;
    }

    /** The user reserving this bike now, or null. */
    User reserver(String bikeNo) {
        long t = now();
        for (User u : users) if (bikeNo.equals(u.resBike) && u.resExpire > t) return u;
        return null;
    }

    /** R1_Status: "1" deposit step, "2" verification needed, "3" allowed. */
    static String status(User u) {
        if ("paid".equals(u.deposit)) return u.verified ? "3" : "2";
        return "1";
    }

    /** R2_RefundType: "1" no deposit, "2" refund under way, "3" refunded, "0" deposit paid. */
    static String refundType(User u) {
        switch (u.deposit) {
            case "paid": return "0";
            case "refunding": return "2";
            case "refunded": return "3";
            default: return "1";
        }
    }

    BigDecimal price() {
        return money(cfg.getString("price"));
    }

    int basetime() {
        return cfg.getIntValue("basetime");
    }

    /** Price per started base time unit; at least one unit once a ride has begun. */
    BigDecimal cost(int minutes) {
        int units = Math.max(1, (minutes + basetime() - 1) / basetime());
        return price().multiply(BigDecimal.valueOf(units));
    }

    static int minutesSince(long start) {
        return (int) Math.max(1, (now() - start + 59) / 60);
    }

    int saveGrams(double km) {
        return (int) Math.round(km * cfg.getIntValue("saveGramsPerKm"));
    }

    static String km(double km) {
        return String.format("%.2f", km);
    }

    // ---- geometry ----

    static double metres(double lat1, double lng1, double lat2, double lng2) {
        double p1 = Math.toRadians(lat1), p2 = Math.toRadians(lat2);
        double dp = p2 - p1, dl = Math.toRadians(lng2 - lng1);
        double h = Math.sin(dp / 2) * Math.sin(dp / 2) + Math.cos(p1) * Math.cos(p2) * Math.sin(dl / 2) * Math.sin(dl / 2);
        return 2 * 6371000 * Math.asin(Math.sqrt(h));
    }

    static double trackKm(List<double[]> t) {
        double m = 0;
        for (int i = 1; i < t.size(); i++) m += metres(t.get(i - 1)[0], t.get(i - 1)[1], t.get(i)[0], t.get(i)[1]);
        return m / 1000;
    }

    private static final double A = 6378245.0, EE = 0.00669342162296594323;

    /** WGS-84 to GCJ-02 (the map's datum). */
    static double[] toGcj(double lat, double lng) {
        double x = lng - 105.0, y = lat - 35.0;
        double dLat = -100.0 + 2.0 * x + 3.0 * y + 0.2 * y * y + 0.1 * x * y + 0.2 * Math.sqrt(Math.abs(x))
                + (20.0 * Math.sin(6.0 * x * Math.PI) + 20.0 * Math.sin(2.0 * x * Math.PI)) * 2.0 / 3.0
                + (20.0 * Math.sin(y * Math.PI) + 40.0 * Math.sin(y / 3.0 * Math.PI)) * 2.0 / 3.0
                + (160.0 * Math.sin(y / 12.0 * Math.PI) + 320 * Math.sin(y * Math.PI / 30.0)) * 2.0 / 3.0;
        double dLng = 300.0 + x + 2.0 * y + 0.1 * x * x + 0.1 * x * y + 0.1 * Math.sqrt(Math.abs(x))
                + (20.0 * Math.sin(6.0 * x * Math.PI) + 20.0 * Math.sin(2.0 * x * Math.PI)) * 2.0 / 3.0
                + (20.0 * Math.sin(x * Math.PI) + 40.0 * Math.sin(x / 3.0 * Math.PI)) * 2.0 / 3.0
                + (150.0 * Math.sin(x / 12.0 * Math.PI) + 300.0 * Math.sin(x / 30.0 * Math.PI)) * 2.0 / 3.0;
        double rad = lat / 180.0 * Math.PI, m = 1 - EE * Math.sin(rad) * Math.sin(rad), s = Math.sqrt(m);
        dLat = (dLat * 180.0) / ((A * (1 - EE)) / (m * s) * Math.PI);
        dLng = (dLng * 180.0) / (A / s * Math.cos(rad) * Math.PI);
        return new double[]{lat + dLat, lng + dLng};
    }

    /** GCJ-02 back to WGS-84, by a few corrections. */
    static double[] toWgs(double lat, double lng) {
        double[] w = {lat, lng};
        for (int i = 0; i < 5; i++) {
            double[] g = toGcj(w[0], w[1]);
            w = new double[]{w[0] - (g[0] - lat), w[1] - (g[1] - lng)};
        }
        return w;
    }

    static byte[] hex(String s) {
        byte[] b = new byte[s.length() / 2];
        for (int i = 0; i < b.length; i++) b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        return b;
    }
}
