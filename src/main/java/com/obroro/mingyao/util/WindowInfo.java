/*
 * Reads the default display's pixel size once at construction.
 */
package com.obroro.mingyao.util;

import android.app.Activity;
import android.util.DisplayMetrics;

/**
 * 窗口（屏幕）的宽高，单位 px。
 */
public class WindowInfo {

    private final int width;
    private final int height;

    /**
     * The values are a snapshot and are not updated if the display size or orientation changes
     * afterwards.
     */
    public WindowInfo(Activity activity) {
        DisplayMetrics dm = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
        width = dm.widthPixels;
        height = dm.heightPixels;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
