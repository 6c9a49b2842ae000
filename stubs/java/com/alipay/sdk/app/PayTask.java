/*
 * Stand-in of stubs/ for the Alipay SDK's pay step, which no registry serves. It answers every
 * order unpaid (result status 6001); only a test's own call of payNextOrder() makes the next one
 * answer paid (9000). It takes no money.
 */
package com.alipay.sdk.app;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

public class PayTask {

    private static boolean payNext;

    public PayTask(Activity activity) {
    }

    public static synchronized void payNextOrder() {
        payNext = true;
    }

    /**
     * Returns only resultStatus, while the SDK's payV2 also returns result and memo.
     */
    public Map<String, String> payV2(String orderInfo, boolean showLoading) {
        Map<String, String> result = new HashMap<>();
        synchronized (PayTask.class) {
            result.put("resultStatus", payNext ? "9000" : "6001");
            payNext = false;
        }
        return result;
    }
}
