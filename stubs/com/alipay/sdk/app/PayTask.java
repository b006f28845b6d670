// Stand-in for the Alipay SDK's PayTask (billing can't be had here): payV2 answers unpaid, resultStatus
// "6001" (the user left the payment), unless a test's own call to setResultStatus gives the status Alipay is
// to answer with ("9000" = paid). Nothing is ever paid by itself.
package com.alipay.sdk.app;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

public class PayTask {
    private static volatile String resultStatus = "6001";

    public PayTask(Activity activity) {
    }

    /** For tests: the resultStatus the following payments answer with, until set back to "6001". */
    public static void setResultStatus(String status) {
        resultStatus = status;
    }

    /** Pays the order; blocks until Alipay answers, so call it off the main thread. */
    public Map<String, String> payV2(String orderInfo, boolean showLoading) {
        // Unlike Alipay, orderInfo is ignored and nothing is paid; the answer is the last set
        // status.
        Map<String, String> result = new HashMap<>();
        result.put("resultStatus", resultStatus);
        result.put("result", "");
        result.put("memo", "");
        return result;
    }
}
