/*
 * Holds shared cache keys and page file names. The server address is read from the string resource
 * server_url, so it needs a Context.
 */
package com.obroro.mingyao;

import android.content.Context;

/**
 * 常量与服务器地址。
 */
public class Config {

    /** 蓝牙骑行订单号的缓存键 */
    public static final String p2_LogId = "p2_LogId";
    /** 信用说明页的文件名（公告页的 file 参数） */
    public static final String CREDIT_STATEMENT = "credit_statement";
    /** 退押金说明页的文件名 */
    public static final String return_deposite_way = "return_deposite_way";

    /** 服务器地址，取自字符串资源 server_url */
    public static String getServerUrl(Context context) {
        return context.getString(R.string.server_url);
    }
}
