// Stand-in for AMap map SDK's com.amap.api.maps.model.BitmapDescriptorFactory. Like the SDK it
// needs no Context per call: the stand-in MapView hands it the application's.
package com.amap.api.maps.model;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public class BitmapDescriptorFactory {
    private static Context context;

    /** Called by the stand-in MapView. */
    public static void init(Context c) {
        context = c.getApplicationContext();
    }

    public static BitmapDescriptor fromResource(int resId) {
        return new BitmapDescriptor(BitmapFactory.decodeResource(context.getResources(), resId));
    }

    public static BitmapDescriptor fromBitmap(Bitmap bitmap) {
        return new BitmapDescriptor(bitmap);
    }
}
