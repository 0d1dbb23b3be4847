/*
 * Sets the status bar's background colour and the shade of its icons on an activity's window, and
 * reads the status bar height from the platform's own dimension resource. One reflective method
 * sets the icon shade through a vendor window flag, and reports failure instead of throwing when
 * that flag or method is absent.
 */
package com.obroro.mingyao.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * 状态栏颜色与图标深浅。
 */
public class StatusUtil {

    /** 设置状态栏颜色；dark 为 true 时状态栏图标用深色（浅色背景时） */
    public static void setStatus(Activity activity, int color, boolean dark) {
        Window window = activity.getWindow();
        // The window must not be translucent and must draw the system bar backgrounds, or
        // setStatusBarColor has no visible effect.
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(color);
        View decor = window.getDecorView();
        int flags = decor.getSystemUiVisibility();
        // Only the light-status-bar bit is changed, so other system UI flags already set on the
        // decor view are kept.
        flags = dark ? flags | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR : flags & ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        decor.setSystemUiVisibility(flags);
    }

    /** 颜色写作 "#FFFFFF" */
    public static void setStatus(Activity activity, String color, boolean dark) {
        // parseColor throws IllegalArgumentException for a string it cannot parse.
        setStatus(activity, Color.parseColor(color), dark);
    }

    /** 状态栏高度，px */
    public static int getStatusHeight(Context context) {
        int id = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        // getIdentifier returns 0 when the resource is not found, and the height is then reported
        // as 0.
        return id > 0 ? context.getResources().getDimensionPixelSize(id) : 0;
    }

    /** MIUI 系统的深色状态栏图标；不是 MIUI 时返回 false */
    public static boolean setMiuiStatusBarDarkMode(Activity activity, boolean dark) {
        try {
            Class<?> params = Class.forName("android.view.MiuiWindowManager$LayoutParams");
            Field field = params.getField("EXTRA_FLAG_STATUS_BAR_DARK_MODE");
            int flag = field.getInt(params);
            Method set = activity.getWindow().getClass().getMethod("setExtraFlags", int.class, int.class);
            // The flag is passed as the mask, so only that bit is changed: dark sets it and
            // otherwise it is cleared.
            set.invoke(activity.getWindow(), dark ? flag : 0, flag);
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
