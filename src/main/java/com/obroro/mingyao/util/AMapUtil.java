/*
 * Formats durations and distances as short Chinese text. Integer division drops remainders; for
 * example, 119 seconds gives "1分钟".
 */
package com.obroro.mingyao.util;

import java.util.Locale;

/**
 * Route figures as shown to the user.
 */
public class AMapUtil {

    /** 45 → "45秒", 600 → "10分钟", 3900 → "1小时5分钟". */
    public static String getFriendlyTime(int seconds) {
        if (seconds < 60) {
            return seconds + "秒";
        }
        if (seconds < 3600) {
            return seconds / 60 + "分钟";
        }
        return seconds / 3600 + "小时" + seconds % 3600 / 60 + "分钟";
    }

    /** 350 → "350米", 1234 → "1.2公里". */
    public static String getFriendlyLength(int metres) {
        if (metres < 1000) {
            return metres + "米";
        }
        // Locale.US keeps a dot as the decimal separator, and %.1f rounds; for example, 1260 gives
        // "1.3公里".
        return String.format(Locale.US, "%.1f公里", metres / 1000.0);
    }
}
