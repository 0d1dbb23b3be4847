/*
 * Converts dp to pixels using the screen density.
 */
package com.obroro.mingyao.util;

import android.content.Context;

public class DisplayUtil {

    /** dp 转 px */
    public static int dip2px(Context context, float dp) {
        // Adding 0.5 before the cast rounds to nearest; for example, 3 dp at density 1.5 gives 5.
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }
}
