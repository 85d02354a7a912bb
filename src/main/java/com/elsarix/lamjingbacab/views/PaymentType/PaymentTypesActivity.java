/*
 * Shows the payment options, either as a plain listing or, when started with the open_as_selection
 * extra, as a picker that returns a choice. In picker mode the title and up icon change. The card
 * container or the add-card prompt is hidden depending on whether a card exists. onClickMethod is
 * wired to the option views and, in picker mode, returns payment_type (plus card_id for a card) as
 * the result and finishes. Outside picker mode, taps on the options do nothing.
 */
package com.elsarix.lamjingbacab.views.PaymentType;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.res.ResourcesCompat;

import com.elsarix.lamjingbacab.MyApplication;
import com.elsarix.lamjingbacab.R;
import com.elsarix.lamjingbacab.other.Utilities;

public class PaymentTypesActivity extends AppCompatActivity {
    /**
     * Set once in onCreate from the intent. It later decides whether onClickMethod acts at all.
     */
    private Boolean isOpenAsSelection = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_payment_types);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("Payment Options");
        Utilities.setCustomTitleFont(this, toolbar);

        isOpenAsSelection = getIntent().getBooleanExtra("open_as_selection", false);

        TextView addACardTextView = findViewById(R.id.addACardTextView);
        View addedCardView = findViewById(R.id.addedCardView);

        TextView walletTextView = findViewById(R.id.walletTextView);
        TextView cashTextView = findViewById(R.id.cashTextView);
        TextView hidedNumberTextView = findViewById(R.id.hidedNumberTextView);

        walletTextView.setTypeface(MyApplication.openSansRegular);
        cashTextView.setTypeface(MyApplication.openSansRegular);
        hidedNumberTextView.setTypeface(MyApplication.openSansRegular);
        addACardTextView.setTypeface(MyApplication.openSansRegular);

        if (isOpenAsSelection) {
            getSupportActionBar().setTitle("Select Payment");
            getSupportActionBar().setHomeAsUpIndicator(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_close_24, null));
            // With no card, the whole card container is removed from the layout. Otherwise only
            // the add-a-card prompt is hidden, because the saved card is shown in its place.
            if (!isAnyCardAdded()) {
                findViewById(R.id.cardContainerView).setVisibility(View.GONE);
            } else {
                addACardTextView.setVisibility(View.GONE);
            }
        }
    }

    public void onClickMethod(View view) {
        if (!isOpenAsSelection) {
            return;
        }
        String paymentType = null;
        // Each known view id maps to one payment type string. Any other id leaves it null, so no
        // result is set and the activity stays open.
        switch (view.getId()) {
            case R.id.addedCardView:
                paymentType = "card";
                break;
            case R.id.selectWallet:
                paymentType = "wallet";
                break;
            case R.id.selectCash:
                paymentType = "cash";
                break;
            default:
                break;
        }
        if (paymentType != null) {
            Intent intent = new Intent();
            intent.putExtra("payment_type", paymentType);
            // Only a card choice adds card_id; wallet and cash return just the type.
            if (paymentType.equalsIgnoreCase("card")) {
                intent.putExtra("card_id", getCardId());
            }
            setResult(RESULT_OK, intent);
            finish();
        }
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        // The home button, which shows a close icon in picker mode, goes through onBackPressed.
        // The activity then ends without RESULT_OK or any payment_type.
        if (item.getItemId() == android.R.id.home)
            onBackPressed();
        return super.onOptionsItemSelected(item);
    }

    private void openAddCard() {

    }

    private boolean isAnyCardAdded() {
        return false;
    }

    private String getCardId() {
        return "";
    }
}
