// Stand-in for Umeng Share (com.umeng.socialize.utils.ContextUtil): the application context, found
// through the framework's current application (what the SDK kept after its init).
package com.umeng.socialize.utils;

import android.content.Context;

public class ContextUtil {
    public static Context getContext() {
        try {
            Object app = Class.forName("android.app.ActivityThread")
                    .getMethod("currentApplication").invoke(null);
            return (Context) app;
        } catch (Exception e) {
            return null;
        }
    }
}
