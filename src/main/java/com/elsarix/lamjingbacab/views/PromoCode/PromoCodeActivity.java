/*
 * Lets a passenger apply a promo code, either typed or picked from a list of their coupons, and
 * returns the redeemed coupon id to the caller. onCreate sets up the toolbar, views and fonts,
 * then fetches the user's coupons into the list. Tapping a coupon copies its code into the text
 * field through onClickPromo, and the apply button posts that text to the redeem endpoint. On
 * success, the dialog's OK handler sets RESULT_OK with coupon_id and finishes. Cancel, the toolbar
 * home button and back all finish with RESULT_CANCELED. Both network calls start a progress dialog
 * and hide it in each of their callbacks.
 */
package com.elsarix.lamjingbacab.views.PromoCode;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.elsarix.lamjingbacab.MyApplication;
import com.elsarix.lamjingbacab.R;
import com.elsarix.lamjingbacab.interfaces.CustomVolleyListener;
import com.elsarix.lamjingbacab.other.CustomAlertDialog;
import com.elsarix.lamjingbacab.other.Utilities;
import com.elsarix.lamjingbacab.other.VolleyRequest;
import com.elsarix.lamjingbacab.views.Core.CoreActivity;
import com.elsarix.lamjingbacab.views.GetQuote.QuoteActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PromoCodeActivity extends CoreActivity implements onClickPromoCodeListener {
    SharedPreferences preferences;
    EditText promocodeET;
    RecyclerView couponRV;
    Button cancelBT, applyBT;
    CouponAdapter couponAdapter;
    ArrayList<CouponItem> couponItems;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_promo_code);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(R.string.promo_code);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        Utilities.setCustomTitleFont(this, toolbar);

        preferences = Utilities.getSharedPreference(this);

        // This order matters. initViews must run before setFont, which styles the views it finds,
        // and before _getPromo, whose callback adds items to couponAdapter.
        initViews();
        setFont();
        _getPromo();
    }

    private void setFont() {
        promocodeET.setTypeface(MyApplication.openSansLight);
        cancelBT.setTypeface(MyApplication.openSansRegular);
        applyBT.setTypeface(MyApplication.openSansRegular);
    }

    @Override
    protected void initViews() {
        super.initViews();
        promocodeET = findViewById(R.id.promocodeET);
        couponRV = findViewById(R.id.couponRecyclerViewRV);
        cancelBT = findViewById(R.id.cancelBT);
        applyBT = findViewById(R.id.applyBT);
        couponItems = new ArrayList<>();
        // The activity serves as both context and click listener, so a tapped coupon arrives in
        // onClickPromo.
        couponAdapter = new CouponAdapter(this, this);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        couponRV.setLayoutManager(layoutManager);
        couponRV.setAdapter(couponAdapter);
    }

    public void onClickApply(View view) {
        // The field text is sent exactly as typed, including when it is empty; the server's status
        // decides whether it is accepted.
        _redeemCoupon(promocodeET.getText().toString());
    }

    private void _redeemCoupon(String couponText) {
        Map<String, String> params = new HashMap<>();
        // This request sends the user as userid, while _getPromo sends it as user_id.
        params.put("userid", preferenceManager.getUserId());
        params.put("coupon_code", couponText);
        params.put("appkey", preferenceManager.getAppKey(true));

        showProgressD();
        new VolleyRequest(context, "https://cabservice.example/backoffice/android/Passenger/readyeem", params).POST(new CustomVolleyListener() {
            @Override
            public void onCompleteExecution(JSONObject response) throws JSONException {
                hideProgressD();
                // A true status means the code was redeemed; coupon_id is then read from the data
                // object and captured for the OK handler.
                if (response.getBoolean("status")) {
                    JSONObject dataObj = response.getJSONObject("data");
                    String couponId = dataObj.getString("coupon_id");
                    final CustomAlertDialog alertDialog = new CustomAlertDialog(PromoCodeActivity.this);
                    alertDialog.setMessage(response.getString("message"));
                    // Because the dialog cannot be cancelled, the way out after a success is its
                    // OK button, which sets the result.
                    alertDialog.setCancelable(false);
                    alertDialog.setOkButton(getString(R.string.ok), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            alertDialog.dismiss();
                            // QuoteActivity is named as the intent's target, but the intent only
                            // carries coupon_id back through setResult to whichever activity
                            // started this one.
                            Intent intent = new Intent(PromoCodeActivity.this, QuoteActivity.class);
                            intent.putExtra("coupon_id", couponId);
                            setResult(RESULT_OK, intent);
                            finish();
                        }
                    });
                } else {
                    // A false status goes through the same path as a network error: the progress
                    // dialog is hidden and the server's message appears in an alert.
                    onVolleyError(response.getString("message"));
                }
            }

            @Override
            public void onVolleyError(String errorMsg) {
                hideProgressD();
                CustomAlertDialog.makeSimpleAlert(PromoCodeActivity.this, null, errorMsg);
            }
        });
    }

    public void onClickCancel(View view) {
        onBackPressed();
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        setResult(RESULT_CANCELED);
        finish();
    }

    @Override
    public void onClickPromo(String promoCode) {
        promocodeET.setText(promoCode);
    }

    /**
     * Fetches the user's coupons and fills the list. A false status or a network error leaves the
     * list empty, and the only effect is hiding the progress dialog.
     */
    private void _getPromo() {
        HashMap<String, String> params = new HashMap<>();
        params.put("user_id", preferenceManager.getUserId());
        params.put("appkey", preferenceManager.getAppKey(true));

        showProgressD();
        new VolleyRequest(context, "https://cabservice.example/backoffice/android/Passenger/get_my_coupons", params).POST(new CustomVolleyListener() {
            @Override
            public void onCompleteExecution(JSONObject response) throws JSONException {
                hideProgressD();
                if (response.getBoolean("status")) {
                    JSONArray datArray = response.getJSONArray("data");
                    for (int i = 0; i < datArray.length(); i++) {
                        JSONObject item = datArray.getJSONObject(i);
                        String content = item.getString("coupon_code");
                        String title = item.getString("description");
                        String couponCode = item.getString("coupon_code");
                        // The coupon_code value is passed as both the first and third CouponItem
                        // arguments, and description as the second.
                        CouponItem couponItem = new CouponItem(content, title, couponCode);
                        couponAdapter.addCoupon(couponItem);
                    }
                    // This single notification after the loop is required, since addCoupon itself
                    // never updates the view.
                    couponAdapter.notifyDataSetChanged();
                }
            }

            @Override
            public void onVolleyError(String errorMsg) {
                hideProgressD();
            }
        });
    }
}
