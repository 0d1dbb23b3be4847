// Stand-in for the Alipay SDK's PayTask (com.alipay.sdk.app.PayTask): there is no Alipay here, so
// a payment never goes through: payV2 always answers unpaid ("6001", cancelled), never "9000".
package com.alipay.sdk.app;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

public class PayTask {
    public PayTask(Activity activity) {
    }

    /** The result map as the SDK gives it: resultStatus, result, memo. */
    public Map<String, String> payV2(String orderInfo, boolean showLoading) {
        Map<String, String> result = new HashMap<>();
        result.put("resultStatus", "6001");
        result.put("result", "");
        result.put("memo", "支付未完成");
        return result;
    }
}
