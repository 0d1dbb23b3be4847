// Stand-in for Umeng Share (com.umeng.socialize.media.UMImage): a thumbnail picture by resource id.
package com.umeng.socialize.media;

import android.content.Context;

public class UMImage {
    final int resId;

    public UMImage(Context context, int resId) {
        this.resId = resId;
    }
}
