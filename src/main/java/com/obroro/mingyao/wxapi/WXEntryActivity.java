/*
 * Empty subclass of the Umeng WXCallbackActivity, so every WeChat callback this activity receives
 * is handled by that base class.
 */
package com.obroro.mingyao.wxapi;

import com.umeng.weixin.callback.WXCallbackActivity;

public class WXEntryActivity extends WXCallbackActivity {
}
