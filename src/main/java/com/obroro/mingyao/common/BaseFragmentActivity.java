package com.obroro.mingyao.common;

/**
 * 放置 Fragment 的界面（主界面、钱包明细）的基类。
 */
public class BaseFragmentActivity extends BaseActivity {
}
