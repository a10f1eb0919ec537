package com.ixmenia.marketinfo;

import com.alipay.sdk.app.PayTask;

import java.util.Collections;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Test-only Robolectric shadow of the Alipay billing stand-in (PayTask), which itself always
 * answers unpaid: payV2 answers paid ("9000"). Only a test that names it in @Config(shadows=...)
 * gets a paid answer.
 */
@Implements(value = PayTask.class, isInAndroidSdk = false)
public class PaidPayTask {

    @Implementation
    protected Map<String, String> payV2(String orderInfo, boolean showPayLoading) {
        return Collections.singletonMap("resultStatus", "9000");
    }
}
