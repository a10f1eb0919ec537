// Billing stand-in for the Alipay SDK's PayTask (com.alipay.sdk.app). There is no Alipay client
// or payment service here: payV2 always answers unpaid, resultStatus "6001" (the payment was not
// made; the caller only treats "9000" as paid), with memo "not available".
//
// TEST-ONLY HOOK: the package-private static field paidForTests. Only code among the tests (in
// src/test/java; MarketInfoJobsTest sets it by reflection) may set it to true, so that payV2
// answers "9000" and the app's paid path can be exercised. The app's own code never touches it.
package com.alipay.sdk.app;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

public class PayTask {

    /** Test-only: set by tests alone. While false (always, outside tests) every payment is unpaid. */
    static volatile boolean paidForTests = false;

    private final Activity activity;

    public PayTask(Activity activity) {
        this.activity = activity;
    }

    public synchronized Map<String, String> payV2(String orderInfo, boolean showPayLoading) {
        Map<String, String> result = new HashMap<String, String>();
        if (paidForTests) {
            result.put("resultStatus", "9000");
            result.put("memo", "");
        } else {
            result.put("resultStatus", "6001");
            result.put("memo", "not available");
        }
        result.put("result", "");
        return result;
    }
}
