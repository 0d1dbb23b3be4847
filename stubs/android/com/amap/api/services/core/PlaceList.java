// Part of the stand-in for AMap's search service (com.amap.api.services), which can't be had here:
// a small list of real places around West Lake, Hangzhou (GCJ-02, approximate), searched locally.
package com.amap.api.services.core;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class PlaceList {
    public static final String PROVINCE = "浙江省";
    public static final String CITY = "杭州市";
    public static final String CITY_CODE = "0571";
    /** Reverse geocoding finds no address farther than this from every place (metres). */
    private static final double NEAR = 5000;

    // name | address | category | district | adcode | latitude | longitude
    private static final String[] ROWS = {
            "浙江省人民政府|省府路8号|政府机构|西湖区|330106|30.276180|120.153230",
            "招商银行(杭州分行)|杭大路23号|银行|西湖区|330106|30.274000|120.151700",
            "中国银行(浙江省分行)|凤起路321号|银行|拱墅区|330105|30.265500|120.162000",
            "中国工商银行(浙江省分行)|中河中路150号|银行|上城区|330102|30.259000|120.173000",
            "杭州银行(总行)|庆春路46号|银行|上城区|330102|30.260000|120.176000",
            "杭州市中医院|体育场路453号|医院|拱墅区|330105|30.277000|120.157000",
            "浙江省中医院|邮电路54号|医院|上城区|330102|30.258000|120.170000",
            "杭州市第一人民医院|浣纱路261号|医院|上城区|330102|30.255000|120.166500",
            "武林广场(地铁站)|1号线;3号线|地铁站|拱墅区|330105|30.270700|120.163700",
            "凤起路(地铁站)|1号线;2号线|地铁站|拱墅区|330105|30.263600|120.164600",
            "龙翔桥(地铁站)|1号线|地铁站|上城区|330102|30.257800|120.165400",
            "武林门(地铁站)|2号线;3号线|地铁站|拱墅区|330105|30.277600|120.161700",
            "西湖文化广场(地铁站)|1号线;3号线|地铁站|拱墅区|330105|30.278400|120.167400",
            "少年宫(公交站)|北山街|公交站|西湖区|330106|30.260600|120.155600",
            "松木场(公交站)|保俶路|公交站|西湖区|330106|30.279000|120.151500",
            "浙江大学(西溪校区)|天目山路148号|学校|西湖区|330106|30.277000|120.146000",
            "杭州第十四中学(凤起校区)|凤起路580号|学校|拱墅区|330105|30.265800|120.156000",
            "杭州市少年宫|北山街2号|学校|西湖区|330106|30.260200|120.154900",
            "西湖风景名胜区|龙井路1号|风景名胜|西湖区|330106|30.245800|120.145600",
            "断桥残雪|北山街|风景名胜|西湖区|330106|30.259200|120.151100",
            "保俶塔|宝石山|风景名胜|西湖区|330106|30.263000|120.149500",
            "白堤|北山街|风景名胜|西湖区|330106|30.257000|120.147000",
            "黄龙洞|曙光路16号|风景名胜|西湖区|330106|30.269000|120.146000",
            "岳王庙|北山街80号|风景名胜|西湖区|330106|30.257000|120.139000",
            "浙江省博物馆(孤山馆区)|孤山路25号|博物馆|西湖区|330106|30.253000|120.145000",
            "武林广场|延安路|广场|拱墅区|330105|30.271400|120.162800",
            "西湖文化广场|中山北路|广场|拱墅区|330105|30.277600|120.166600",
            "杭州大厦|武林广场1号|购物|拱墅区|330105|30.272800|120.164800",
            "湖滨银泰in77|东坡路7号|购物|上城区|330102|30.257500|120.162500",
            "黄龙体育中心|黄龙路1号|体育场馆|西湖区|330106|30.267000|120.133500",
            "杭州市体育馆|体育场路210号|体育场馆|拱墅区|330105|30.274500|120.171000",
            "杭州香格里拉饭店|北山街78号|酒店|西湖区|330106|30.256000|120.143500",
    };

    public static class Place {
        public final String name, address, category, district, adcode;
        public final double lat, lon;

        Place(String row) {
            String[] f = row.split("\\|");
            name = f[0];
            address = f[1];
            category = f[2];
            district = f[3];
            adcode = f[4];
            lat = Double.parseDouble(f[5]);
            lon = Double.parseDouble(f[6]);
        }

        /** The full address, e.g. 浙江省杭州市西湖区省府路8号靠近浙江省人民政府. */
        public String formatAddress() {
            return PROVINCE + CITY + district + address + "靠近" + name;
        }
    }

    private static final List<Place> ALL = new ArrayList<>();

    static {
        for (String row : ROWS) ALL.add(new Place(row));
    }

    /** A city given by name (杭州/杭州市), city code (0571) or adcode (3301..). */
    private static boolean inCity(String city) {
        return TextUtils.isEmpty(city) || CITY.startsWith(city) || CITY_CODE.equals(city) || city.startsWith("3301");
    }

    /** Any of the |-separated words found in one of the texts; an empty word list matches all. */
    private static boolean matches(String words, String... texts) {
        if (TextUtils.isEmpty(words)) return true;
        for (String w : words.split("\\|")) {
            if (w.trim().isEmpty()) continue;
            for (String t : texts) if (t.contains(w.trim())) return true;
        }
        return false;
    }

    /**
     * Places matching the keyword (name, address, category) and the category, in the city when
     * cityLimit (a city outside the list finds nothing), and within radius metres of center when
     * center is given (then nearest first).
     */
    public static List<Place> find(String keyword, String category, String city, boolean cityLimit,
                                   final LatLonPoint center, int radius) {
        List<Place> out = new ArrayList<>();
        if (cityLimit && !inCity(city)) return out;
        for (Place p : ALL) {
            if (!matches(keyword, p.name, p.address, p.category) || !matches(category, p.category, p.name)) continue;
            if (center != null && distance(center.getLatitude(), center.getLongitude(), p.lat, p.lon) > radius) continue;
            out.add(p);
        }
        if (center != null) {
            Collections.sort(out, new Comparator<Place>() {
                @Override
                public int compare(Place a, Place b) {
                    return Double.compare(distance(center.getLatitude(), center.getLongitude(), a.lat, a.lon),
                            distance(center.getLatitude(), center.getLongitude(), b.lat, b.lon));
                }
            });
        }
        return out;
    }

    /** The nearest place, or null when none lies within 5 km. */
    public static Place nearest(double lat, double lon) {
        Place best = null;
        double bestD = NEAR;
        for (Place p : ALL) {
            double d = distance(lat, lon, p.lat, p.lon);
            if (d <= bestD) {
                best = p;
                bestD = d;
            }
        }
        return best;
    }

    /** Great-circle distance in metres (haversine). */
    public static double distance(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(lat1))
                * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 2 * 6371000 * Math.asin(Math.sqrt(a));
    }

    /** Replies of the search service arrive later, on the main thread. */
    public static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }
}
