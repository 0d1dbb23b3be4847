package com.obroro.mingyao.model;

import java.util.Map;

/** The result map of an Alipay payment (keys resultStatus, result); "9000" = paid. */
public class AlipayResultModel {
    private final String resultStatus;
    private final String result;

    public AlipayResultModel(Map<String, String> rawResult) {
        resultStatus = rawResult.get("resultStatus");
        result = rawResult.get("result");
    }

    public String getResultStatus() { return resultStatus; }
    public String getResult() { return result; }
}
