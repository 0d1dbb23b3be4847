// Stand-in for Umeng Share (com.umeng.socialize.utils.DeviceConfig): its static application
// context, set when the class is first used.
package com.umeng.socialize.utils;

import android.content.Context;

public class DeviceConfig {
    public static Context context = ContextUtil.getContext();
}
