/*
 * Lets the user top up a wallet: it shows the cached balance, refreshes it from the server,
 * collects an amount and a 10-character mobile number, and starts a PayUmoney payment. Quick-add
 * labels add 50, 100 or 500 to the amount field. onClickAddMoney validates both fields, then
 * _generateHash posts the amount to the server, whose reply supplies the transaction id, hash, key
 * and URLs that initPayUMoney feeds into the SDK's payment builder. The SDK flow reports back
 * through onActivityResult with its own request code. The balance is cached in preferenceManager
 * and updated whenever a balance request succeeds.
 */
package com.elsarix.lamjingbacab.views.AddMoney;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.google.android.material.textfield.TextInputLayout;
import com.elsarix.lamjingbacab.MyApplication;
import com.elsarix.lamjingbacab.R;
import com.elsarix.lamjingbacab.interfaces.CustomVolleyListener;
import com.elsarix.lamjingbacab.other.CustomAlertDialog;
import com.elsarix.lamjingbacab.other.Utilities;
import com.elsarix.lamjingbacab.other.VolleyRequest;
import com.elsarix.lamjingbacab.views.Core.CoreActivity;
import com.payumoney.core.PayUmoneySdkInitializer;
import com.payumoney.core.entity.TransactionResponse;
import com.payumoney.sdkui.ui.utils.PayUmoneyFlowManager;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AddMoneyActivity extends CoreActivity {

    private static final int REQ_SELECT_METHOD = 125;
    private EditText amountET,mobileEt;
    private TextView walletBalanceTV,addFiftyTV,addHundredTV,addFiveHundredTV;
    private TextInputLayout amountTL;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_money);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(getString(R.string.addmoney));
        Utilities.setCustomTitleFont(this,toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        initViews();
    }

    @Override
    protected void initViews() {
        super.initViews();

        walletBalanceTV =(TextView)findViewById(R.id.walletBalanceTV);
        addFiftyTV =(TextView)findViewById(R.id.addFifty);
        addHundredTV =(TextView)findViewById(R.id.addHundred);
        addFiveHundredTV =(TextView)findViewById(R.id.addFiveHundred);
        amountTL = (TextInputLayout)findViewById(R.id.amountTL);
        amountET = (EditText)findViewById(R.id.amountET);
        mobileEt = (EditText)findViewById(R.id.mobileEt);

        Utilities.setFonts(MyApplication.openSansRegular,walletBalanceTV,amountET,mobileEt);

        Utilities.setFonts(MyApplication.openSansLight,addFiftyTV,addHundredTV,addFiveHundredTV,amountTL);

        ((TextView)findViewById(R.id.titleTV1)).setTypeface(MyApplication.openSansRegular);
        ((Button)findViewById(R.id.btnAddMoney)).setTypeface(MyApplication.openSansLight);

        // Shows the last cached balance straight away; the request that follows replaces it when
        // the server answers.
        walletBalanceTV.setText(setSpanableString("\u20b9"+preferenceManager.getWalletAmount()));
        _getWalletBalance();



    }

    /**
     * Builds "label : amount" and colours only the amount part black, from where amount first
     * appears to the end. For example, "₹250" appended to the label gets the span over its last
     * four characters.
     */
    private SpannableString setSpanableString(String amount) {

        String balanceLabel = getString(R.string.wallet_balance)+" : ";
        String balanceText =balanceLabel+amount;
        SpannableString ss = new SpannableString(balanceText);

        ss.setSpan(new ForegroundColorSpan(Color.BLACK), balanceText.indexOf(amount), balanceText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return ss;

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-fetches on every return to the screen, including coming back from the payment flow,
        // then redraws from the cache.
        _getWalletBalance();
        walletBalanceTV.setText(setSpanableString("\u20b9"+preferenceManager.getWalletAmount()));

    }


    /**
     * Maps each quick-add view's id to its increment; any other view id is ignored.
     */
    public void onClickAmount(View v){
        switch (v.getId()){

            case R.id.addFifty:
                plusAmount(50);
                break;
            case R.id.addHundred:
                plusAmount(100);
                break;
            case R.id.addFiveHundred:
                plusAmount(500);
                break;
        }
    }

    /**
     * Adds onto the current field value, so an empty field plus 100 gives "100", and tapping 50
     * next gives "150".
     */
    private void plusAmount(int plus){
        int cAmount = getCurrentAmount();
        amountET.setText(String.format("%d",cAmount+plus));
    }

    /**
     * Returns 0 when the text isn't a whole number, e.g. "", "12.5" or a value beyond int range,
     * and only logs the exception.
     */
    private int getCurrentAmount(){
        int cAmount = 0;
        try {
            cAmount =Integer.parseInt(amountET.getText().toString());
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        return cAmount;
    }

    public void onClickAddMoney(View view) {
        // Empty or non-numeric text (a decimal or an over-long number counts as 0) is rejected,
        // and so is text of 7 or more characters, so the largest accepted amount is 999999.
        if(amountET.getText().toString().equals("")||getCurrentAmount()<=0||amountET.getText().toString().length()>=7){
            amountET.setError(getString(R.string.invalid_amount));
        } else {
            amountET.setError(null);
            // Requires exactly ten characters; the content is not otherwise checked here.
            if (mobileEt.getText().toString().length() != 10) {
                mobileEt.setError(getString(R.string.invalid_phone_number));
                return;
            }
            // Clears any earlier errors so stale messages disappear before the request starts.
            mobileEt.setError(null);
            _generateHash();
        }


    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if(item.getItemId()==android.R.id.home){
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    public void onclickViewHistory(View v){
    }

    /**
     * Shared handler for the balance requests sent from both initViews and onResume.
     */
    private CustomVolleyListener walletUpdateListener = new CustomVolleyListener() {
        @Override
        public void onCompleteExecution(JSONObject response) {
            hideProgressD();
            try {
                boolean status = response.getBoolean("status");
                // A false status leaves the displayed balance and the cache untouched.
                if(status){
                    String walletAmount = response.getString("data");
                    preferenceManager.setWalletAmount(walletAmount);
                    walletBalanceTV.setText(setSpanableString("\u20b9"+walletAmount));
                }
            } catch (JSONException e) {
                e.printStackTrace();
                // A malformed reply is routed to the error path, whose OK action leaves the
                // screen.
                onVolleyError(getString(R.string.internal_error_occurred));
            }
        }

        @Override
        public void onVolleyError(String errorMessage) {
            hideProgressD();
            // The OK action calls onBackPressed, so any balance error takes the user out of this
            // activity.
            new CustomAlertDialog(context).setTitle(getString(R.string.error)).setMessage(errorMessage).setOkButton("OK", new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBackPressed();
                }
            });
        }
    };

    /**
     * Posts the app key and user id; the listener hides the progress shown here on both success
     * and error.
     */
    private void _getWalletBalance() {
        showProgressD();
        HashMap<String, String> postParams = new HashMap<String, String>();
        postParams.put("appkey",preferenceManager.getAppKey(true));
        postParams.put("userid", preferenceManager.getUserId());
        new VolleyRequest(context,"https://ridehail.example/backoffice/android/Passenger/showbalance",postParams).POST(walletUpdateListener);
    }

    /**
     * Reads each server field with getString, so a missing key throws JSONException to the caller
     * before the SDK is touched. The phone comes from the input field rather than the reply, and
     * all five user-defined fields are sent empty.
     */
    private void initPayUMoney(JSONObject data) throws JSONException {
        String txnId = data.getString("tx_id");;
        String amount = data.getString("amount");;
        String phone = mobileEt.getText().toString();
        String productName = data.getString("product");;
        String firstName = data.getString("name");
        String email = data.getString("email");;
        String sUrl = data.getString("success_url");;
        String fUrl = data.getString("fail_url");
        String key = data.getString("key");
        String udf1 = "";
        String udf2 = "";
        String udf3 = "";
        String udf4 = "";
        String udf5 = "";
        // The hash comes from the server reply and is applied to the built parameters with
        // setMerchantHash, not through the builder.
        String hash = data.getString("hash");
        boolean isDebug = false;
        String merchantId="YOUR_MERCHANT_ID";


        PayUmoneySdkInitializer.PaymentParam.Builder builder = new PayUmoneySdkInitializer.PaymentParam.Builder();
        builder.setAmount(amount)                          // Payment amount
                .setTxnId(txnId)                     // Transaction ID
                .setPhone(phone)                   // User Phone number
                .setProductName(productName)                   // Product Name or description
                .setFirstName(firstName)                              // User First name
                .setEmail(email)              // User Email ID
                .setsUrl(sUrl)
                .setfUrl(fUrl)
                .setUdf1(udf1)
                .setUdf2(udf2)
                .setUdf3(udf3)
                .setUdf4(udf4)
                .setUdf5(udf5)
                .setIsDebug(isDebug)                              // Integration environment - true (Debug)/ false(Production)
                .setKey(key)                        // Merchant key
                .setMerchantId(merchantId);

        try {
            // Errors thrown by build or by starting the flow are caught below rather than reaching
            // the network callback.
            PayUmoneySdkInitializer.PaymentParam mPaymentParams = builder.build();
            mPaymentParams.setMerchantHash(hash);
            // Opens the payment UI; its result arrives in onActivityResult with
            // PayUmoneyFlowManager.REQUEST_CODE_PAYMENT.
            PayUmoneyFlowManager.startPayUMoneyFlow(mPaymentParams,
                    AddMoneyActivity.this,
                    R.style.AppTheme_default,
                    false);

        } catch (Exception e) {
            e.printStackTrace();
            // Prefixing "" turns a null message into "null", so contains cannot throw; messages
            // mentioning "Phone" are shown on the mobile field, others are only logged.
            if(("" + e.getMessage()).contains("Phone")) {
                mobileEt.setError(e.getMessage());
            }
        }

    }

    String flutterTxRef = "";

    private void _generateHash() {
        showProgressD();

        // Sends the raw field text as the amount, which onClickAddMoney has already checked to be
        // a positive whole number of at most 6 characters.
        final Map<String, String> params = new HashMap<>();
        params.put("user_id", preferenceManager.getUserId());
        params.put("appkey", preferenceManager.getAppKey(true));
        params.put("amount", amountET.getText().toString());
         new VolleyRequest(context,"https://ridehail.example/backoffice/android/payment/pay_u_payment_initialize", params)
                .POST(new CustomVolleyListener() {
                    @Override
                    public void onCompleteExecution(JSONObject result) throws JSONException {
                        hideProgressD();
                        // On a false status the server's message goes through onVolleyError, so
                        // network failures and refusals both end in the same simple alert with the
                        // progress hidden.
                        if(result.getBoolean("status")) {
                            JSONObject data = result.getJSONObject("data");
                            // A JSONException from reading the reply or building the payment
                            // propagates out of onCompleteExecution, as its signature allows.
                            initPayUMoney(data);
                        } else {
                            onVolleyError(result.getString("message"));
                        }

                    }

                    @Override
                    public void onVolleyError(String errorMessage) {
                        hideProgressD();
                        CustomAlertDialog.makeSimpleAlert(context,null,errorMessage);
                    }
                });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d("MainActivity", "request code " + requestCode + " resultcode " + resultCode);
                /*
                Check which request we're responding to
                 */

        if (requestCode == PayUmoneyFlowManager.REQUEST_CODE_PAYMENT) {
            // Make sure the request was successful
            if (resultCode == RESULT_OK && data != null) {
                TransactionResponse transactionResponse = data.getParcelableExtra(PayUmoneyFlowManager.INTENT_EXTRA_TRANSACTION_RESPONSE);
                // Transaction details are read only when the result is OK, the intent is present
                // and the response carries a PayU payload.
                if (transactionResponse != null && transactionResponse.getPayuResponse() != null) {
                    if(transactionResponse.getTransactionStatus().equals(TransactionResponse.TransactionStatus.SUCCESSFUL)) {
                        //Success Transaction
                    } else {
                        //Failure Transaction
                    }

                    // Response from Payumoney
                    String payuResponse = transactionResponse.getPayuResponse();
                    String transactionDetails = transactionResponse.getTransactionDetails();

                }

            }
        }
    }

}
