// Stand-in for Umeng Share's WeChat callback screen (com.umeng.weixin.callback.WXCallbackActivity):
// the share stand-in never goes through WeChat, so a WeChat callback has nothing to hand on and
// the screen closes at once.
package com.umeng.weixin.callback;

import android.app.Activity;
import android.os.Bundle;

public class WXCallbackActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        finish();
    }
}
