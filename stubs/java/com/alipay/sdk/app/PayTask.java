// Stand-in for com.alipay.sdk.app.PayTask (Alipay SDK, not served): no Alipay can be reached, so every payment
// answers as cancelled by the user (resultStatus "6001"). Only test code may set PayTask.paid to answer paid.
package com.alipay.sdk.app;

import android.app.Activity;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

public class PayTask {

    /** Tests only: true makes payV2 answer a paid order ("9000"). */
    public static boolean paid;

    private final Activity activity;

    public PayTask(Activity activity) {
        this.activity = activity;
    }

    /** Answers resultStatus, result and memo, as Alipay does; a paid result echoes the order's app_id and biz_content. */
    public synchronized Map<String, String> payV2(String orderInfo, boolean isShowPayLoading) {
        Log.i("PayTask", activity.getClass().getSimpleName() + " pays " + orderInfo + (paid ? ": paid" : ": cancelled"));
        Map<String, String> result = new HashMap<>();
        if (!paid) {
            result.put("resultStatus", "6001");
            result.put("result", "");
            result.put("memo", "用户中途取消");
            return result;
        }
        JSONObject response = new JSONObject();
        response.put("code", "10000");
        response.put("msg", "Success");
        try {
            for (String pair : orderInfo.split("&")) {
                int eq = pair.indexOf('=');
                String key = eq < 0 ? pair : pair.substring(0, eq);
                String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
                if ("app_id".equals(key)) {
                    response.put(key, value);
                } else if ("biz_content".equals(key)) {
                    response.putAll(JSON.parseObject(value));
                }
            }
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
        JSONObject body = new JSONObject();
        body.put("alipay_trade_app_pay_response", response);
        result.put("resultStatus", "9000");
        result.put("result", body.toJSONString());
        result.put("memo", "");
        return result;
    }
}
