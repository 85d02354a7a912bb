// Stand-in for the PayUmoney SDK's payment screens: finishes at once with RESULT_OK and the
// TransactionResponse PayUmoneyFlowManager gave it.
package com.payumoney.sdkui.ui.utils;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class PayUmoneyResultActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(RESULT_OK, new Intent().putExtras(getIntent()));
        finish();
    }
}
