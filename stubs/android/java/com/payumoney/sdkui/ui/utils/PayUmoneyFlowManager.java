// Stand-in for the PayUmoney SDK: PayUmoneyFlowManager. No payment can be made here: the flow
// always answers unpaid, a FAILED TransactionResponse returned to the activity's onActivityResult
// (REQUEST_CODE_PAYMENT, RESULT_OK) through PayUmoneyResultActivity. Only a test may set another
// answer, with setAnswerForTests.
package com.payumoney.sdkui.ui.utils;

import android.app.Activity;
import android.content.Intent;

import com.payumoney.core.PayUmoneySdkInitializer;
import com.payumoney.core.entity.TransactionResponse;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

public class PayUmoneyFlowManager {

    public static final int REQUEST_CODE_PAYMENT = 10000;
    public static final String INTENT_EXTRA_TRANSACTION_RESPONSE = "INTENT_EXTRA_TRANSACTION_RESPONSE";

    private static TransactionResponse.TransactionStatus answer = TransactionResponse.TransactionStatus.FAILED;

    /** For tests only: the status the next flows answer with (FAILED unless set). */
    public static void setAnswerForTests(TransactionResponse.TransactionStatus status) {
        answer = status;
    }

    /**
     * Here style and overrideResultScreen are ignored and no payment screen opens, unlike the
     * PayUmoney SDK, which shows its own screens where the user pays.
     */
    public static void startPayUMoneyFlow(PayUmoneySdkInitializer.PaymentParam paymentParam, Activity activity,
                                          int style, boolean overrideResultScreen) {
        Map<String, String> params = paymentParam.getParams();
        Map<String, String> result = new HashMap<>();
        result.put("status", answer == TransactionResponse.TransactionStatus.SUCCESSFUL ? "success" : "failure");
        result.put("txnid", params.get("txnid"));
        result.put("amount", params.get("amount"));
        TransactionResponse response = new TransactionResponse(answer, new JSONObject(result).toString(),
                params.get("txnid"));
        Intent intent = new Intent(activity, PayUmoneyResultActivity.class);
        intent.putExtra(INTENT_EXTRA_TRANSACTION_RESPONSE, response);
        activity.startActivityForResult(intent, REQUEST_CODE_PAYMENT);
    }
}
