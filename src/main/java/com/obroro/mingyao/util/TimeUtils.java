/*
 * Formats a duration in seconds using at most its two largest non-zero units.
 */
package com.obroro.mingyao.util;

public class TimeUtils {

    /** 秒数转为“1小时5分钟”“5分钟20秒”“20秒”之类的时长 */
    public static String parseTime(int seconds) {
        // For example, 3925 gives h=1, m=5, s=25 and returns "1小时5分钟", because the seconds are
        // dropped once hours are present.
        int h = seconds / 3600, m = seconds % 3600 / 60, s = seconds % 60;
        if (h > 0) {
            return h + "小时" + m + "分钟";
        }
        if (m > 0) {
            return m + "分钟" + s + "秒";
        }
        return s + "秒";
    }
}
