/*
 * Drives the passenger drawer and AddMoneyActivity under Robolectric for the signed-in account
 * "asha". It checks the shown wallet balance and its refresh, the amount and phone checks, and the
 * payment flow. Each test signs in first, builds a fresh activity with setup(), and polls with
 * waitFor for asynchronous work before asserting. No payment screen runs: the test reads the
 * TransactionResponse carried by the started intent and hands that same intent back as the result.
 */
package com.elsarix.lamjingbacab.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.elsarix.lamjingbacab.AppTestCase;
import com.elsarix.lamjingbacab.R;
import com.elsarix.lamjingbacab.other.PreferenceManager;
import com.elsarix.lamjingbacab.views.AddMoney.AddMoneyActivity;
import com.elsarix.lamjingbacab.views.MainActivity.PassengerActivity;
import com.payumoney.core.entity.TransactionResponse;
import com.payumoney.sdkui.ui.utils.PayUmoneyFlowManager;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import backend.Control;

/** The wallet balance in the drawer and adding money. */
public class WalletTest extends AppTestCase {

    @Test
    public void drawerShowsTheBalanceRefreshesItAndOpensAddMoney() throws Exception {
        PreferenceManager preferences = signIn("asha", "asha123");
        PassengerActivity activity = Robolectric.buildActivity(PassengerActivity.class).setup().get();
        TextView wallet = activity.findViewById(R.id.wallet_text_view);
        // The drawer shows the balance with a rupee sign and two decimals, and waitFor polls until
        // the loaded value appears.
        waitFor(() -> wallet.getText().toString().equals("\u20b9 300.00"));

        // Zeroing the cached amount first proves that the refresh below writes the server's value
        // back instead of keeping the old cache.
        preferences.setWalletAmount("0");
        activity.findViewById(R.id.refreshButton).performClick();
        // The spinner is visible right after the click, so the refresh runs asynchronously; the
        // wait ends when the refresh button shows again.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.drawerProgress).getVisibility());
        waitFor(() -> activity.findViewById(R.id.refreshButton).getVisibility() == View.VISIBLE);
        assertEquals("300.00", preferences.getWalletAmount());
        assertEquals(View.GONE, activity.findViewById(R.id.drawerProgress).getVisibility());

        // The seventh row is "Add money".
        drawerRow(activity, 6).findViewById(R.id.clNavRow).performClick();
        // Robolectric starts no activity; its shadow only records the intent, whose target class
        // is compared here.
        assertEquals(AddMoneyActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void addMoneyStartsThePaymentThatAnswersUnpaid() throws Exception {
        signIn("asha", "asha123");
        AddMoneyActivity activity = Robolectric.buildActivity(AddMoneyActivity.class).setup().get();
        TextView balance = activity.findViewById(R.id.walletBalanceTV);
        // This screen formats the balance differently from the drawer: "Wallet balance : " and the
        // rupee sign, with no space before the number.
        waitFor(() -> balance.getText().toString().equals("Wallet balance : \u20b9300.00"));

        ((EditText) activity.findViewById(R.id.amountET)).setText("120");
        // The preset buttons add to the typed amount: 120 + 50 + 100 = 270.
        activity.findViewById(R.id.addFifty).performClick();
        activity.findViewById(R.id.addHundred).performClick();
        assertEquals("270", ((EditText) activity.findViewById(R.id.amountET)).getText().toString());
        ((EditText) activity.findViewById(R.id.mobileEt)).setText("9612000001");
        activity.findViewById(R.id.btnAddMoney).performClick();
        // The payment is started for a result, possibly after asynchronous work, so the test waits
        // until the shadow has recorded it.
        waitFor(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);

        Intent flow = shadowOf(activity).getNextStartedActivityForResult().intent;
        TransactionResponse response = flow.getParcelableExtra(PayUmoneyFlowManager.INTENT_EXTRA_TRANSACTION_RESPONSE);
        // The response holds the payment request as JSON, with the amount at two decimals, so 270
        // becomes "270.00".
        JSONObject payment = new JSONObject(response.getPayuResponse());
        assertEquals("270.00", payment.getString("amount"));
        assertEquals(TransactionResponse.TransactionStatus.FAILED, response.getTransactionStatus());

        // The host's payment screen returns its answer; the activity's failure branch keeps the screen.
        shadowOf(activity).receiveResult(flow, Activity.RESULT_OK, new Intent().putExtras(flow));
        assertFalse(activity.isFinishing());
        // Control's record of the user still holds 300, so the failed payment credited nothing.
        assertEquals(300.0, Control.user("asha").getDouble("wallet"), 0);
    }

    @Test
    public void amountAndPhoneAreCheckedBeforeAnyPayment() throws Exception {
        signIn("asha", "asha123");
        AddMoneyActivity activity = Robolectric.buildActivity(AddMoneyActivity.class).setup().get();
        EditText amount = activity.findViewById(R.id.amountET);
        EditText phone = activity.findViewById(R.id.mobileEt);
        phone.setText("9612000001");
        // Every value here is rejected: empty, zero, 1000000, a fraction, and a 20-digit number
        // beyond the range of a long.
        for (String wrong : new String[]{"", "0", "1000000", "12.5", "12345678901234567890"}) {
            amount.setText(wrong);
            activity.findViewById(R.id.btnAddMoney).performClick();
            assertEquals("Invalid amount", String.valueOf(amount.getError()));
        }

        // 999999 passes where 1000000 failed above, which marks the upper bound; the nine-digit
        // phone is rejected where the ten-digit one passes.
        amount.setText("999999");
        phone.setText("961200000");
        activity.findViewById(R.id.btnAddMoney).performClick();
        assertNull(amount.getError());
        assertEquals("Invalid phone number", String.valueOf(phone.getError()));
        // No payment is started while either field is invalid.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    @Test
    public void aRefusedSessionKeepsTheCachedBalanceAndShowsTheServersMessage() throws Exception {
        PreferenceManager preferences = signIn("asha", "asha123");
        // A cached balance of 120 differs from the server's 300, so the text checked below shows
        // that no refresh overwrote it.
        preferences.setWalletAmount("120");
        preferences.setUserToken("expired");
        AddMoneyActivity activity = Robolectric.buildActivity(AddMoneyActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.amountET)).setText("100");
        ((EditText) activity.findViewById(R.id.mobileEt)).setText("9612000001");
        activity.findViewById(R.id.btnAddMoney).performClick();
        // The refusal appears in a dialog whose message is the server's reply.
        waitFor(() -> ShadowDialog.getLatestDialog() != null);

        TextView message = ShadowDialog.getLatestDialog().findViewById(R.id.message_text_view);
        assertEquals("Invalid app key", message.getText().toString());
        // The cached "120" is shown as stored, without the two-decimal formatting.
        assertEquals("Wallet balance : \u20b9120",
                ((TextView) activity.findViewById(R.id.walletBalanceTV)).getText().toString());
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }
}
