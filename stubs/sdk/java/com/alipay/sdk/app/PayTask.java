// Billing stand-in for the Alipay SDK's PayTask (com.alipay.sdk.app). There is no Alipay client
// or payment service here: payV2 always answers unpaid, resultStatus "6001" (the payment was not
// made; the caller only treats "9000" as paid), with memo "not available". A paid answer exists
// only among the tests (a Robolectric shadow in src/test/java that a test names).
package com.alipay.sdk.app;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

public class PayTask {

    private final Activity activity;

    public PayTask(Activity activity) {
        this.activity = activity;
    }

    public synchronized Map<String, String> payV2(String orderInfo, boolean showPayLoading) {
        Map<String, String> result = new HashMap<String, String>();
        result.put("resultStatus", "6001");
        result.put("memo", "not available");
        result.put("result", "");
        return result;
    }
}
