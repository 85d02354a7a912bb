/*
 * Shows a non-cancelable dialog where the passenger picks one of three preset tips (20, 30 or 50)
 * or types a custom amount, and reports the chosen amount as a string through a TipClickListener.
 * The constructor only inflates the layout, finds the views and sets fonts. show() must then be
 * called: it resets the choice to the first preset, attaches every click handler and displays the
 * dialog. The current amount is kept in the static tipAmount, written by setTipAmount and the
 * close handler and read by the add button. setListener returns the dialog, so
 * create(context).setListener(l).show() can be chained.
 */
package com.elsarix.lamjingbacab.views.RideCompleted.Tip;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.elsarix.lamjingbacab.MyApplication;
import com.elsarix.lamjingbacab.R;
import com.elsarix.lamjingbacab.interfaces.TipClickListener;
import com.elsarix.lamjingbacab.other.CustomProgressDialog;
import com.elsarix.lamjingbacab.other.Utilities;

public class TipAlertDialog {

    AlertDialog.Builder alertBuilder;
    AlertDialog dialog;
    Context context;
    TextView tip1TV, tip2TV, tip3TV;
    TextView customTipTV;
    Button notnowBtn,addBtn;
    TextView enterCustomAmountTV;
    private ImageView imCloseCustomTip;
    TipClickListener listener;
    TextView addtipTitleTV;
    /**
     * Static, so one value is shared by every TipAlertDialog instance; it holds the raw amount
     * with no prefix, e.g. "30" after the second preset is tapped.
     */
    private static String tipAmount;
    private LinearLayout customAmountLayout;
    private LinearLayout custmTipLayout;
    EditText customAmountET;
    Button custmAmountAddBtn;
    private CustomProgressDialog progressDialog;
    private ConstraintLayout addTipLayout;
    private AppCompatImageView custmOkBtn;

    /**
     * Builds the views but attaches no click handlers; nothing responds to taps until show() runs.
     */
    public TipAlertDialog(Context context) {
        this.context = context;
        alertBuilder = new AlertDialog.Builder(context);
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService( Context.LAYOUT_INFLATER_SERVICE );
        View view = inflater.inflate(R.layout.tip_dialog_box, null);
        alertBuilder.setView(view);
        // The layout's rootView must be a CoordinatorLayout, or this cast throws
        // ClassCastException while the dialog is being built.
        progressDialog = new CustomProgressDialog(context, (CoordinatorLayout)view.findViewById(R.id.rootView));
        dialog = alertBuilder.create();
        tip1TV = (TextView) view.findViewById(R.id.tv1);
        tip2TV = (TextView) view.findViewById(R.id.tv2);
        tip3TV = (TextView) view.findViewById(R.id.tv3);
        customAmountET = (EditText) view.findViewById(R.id.etTipCustmAmount);
        customTipTV = (TextView) view.findViewById(R.id.tvTipAmount);
        notnowBtn = (Button) view.findViewById(R.id.notNowBtn);
        addBtn = (Button)view.findViewById(R.id.addTipBtn);
        enterCustomAmountTV = (TextView)view.findViewById(R.id.tvCustomAmt);
        customAmountLayout = (LinearLayout) view.findViewById(R.id.layoutCustomAmount);
        custmTipLayout = (LinearLayout)view.findViewById(R.id.custmTipLayout);
        addTipLayout = (ConstraintLayout)view.findViewById(R.id.addTipLayout);
        imCloseCustomTip = (ImageView) view.findViewById(R.id.imgCloseBtn);
        addtipTitleTV = (TextView)view.findViewById(R.id.tipContainerTitleTV);
        custmOkBtn = (AppCompatImageView)view.findViewById(R.id.custmOkBtn);

        Utilities.setFonts(MyApplication.openSansLight,tip1TV, tip2TV ,tip3TV,customTipTV,enterCustomAmountTV,addtipTitleTV,addBtn,notnowBtn);
       TextView customAmtCounrySymble = (TextView) view.findViewById(R.id.tvTipCustmAmount);

        customAmtCounrySymble.setTypeface(MyApplication.openSansRegular);
        // With cancelable off, back presses and outside touches do not close the dialog; in the
        // shown code only the "not now" button dismisses it.
        dialog.setCancelable(false);
    }

    public TipAlertDialog setListener(TipClickListener listener) {
        this.listener = listener;
        return this;
    }

    /**
     * Each call sets the first preset again and re-registers the handlers; setOnClickListener
     * replaces the earlier handler, so repeated calls do not stack them.
     */
    public void show() {
        addtipTitleTV.setText(context.getString(R.string.give_a_tip_to_driver));
        setTipAmount("20", customTipTV, customAmountLayout);
        tip1TV.setSelected(true);
        tip2TV.setSelected(false);
        tip3TV.setSelected(false);
        // Opening custom entry clears the preset highlight but leaves tipAmount at its last value
        // until the OK button accepts a new amount.
        enterCustomAmountTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                tip1TV.setSelected(false);
                tip2TV.setSelected(false);
                tip3TV.setSelected(false);
                custmTipLayout.setVisibility(View.VISIBLE);
            }
        });
        // Each preset handler keeps exactly one of the three presets selected and then stores that
        // preset's amount.
        tip1TV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                tip1TV.setSelected(true);
                tip2TV.setSelected(false);
                tip3TV.setSelected(false);
                setTipAmount("20", customTipTV, customAmountLayout);
            }
        });
        tip2TV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                tip1TV.setSelected(false);
                tip2TV.setSelected(true);
                tip3TV.setSelected(false);
                setTipAmount("30", customTipTV, customAmountLayout);
            }
        });
        tip3TV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                tip1TV.setSelected(false);
                tip2TV.setSelected(false);
                tip3TV.setSelected(true);
                setTipAmount("50", customTipTV, customAmountLayout);
            }
        });
        // Closing custom entry sets the amount to "0"; setTipAmount still makes the amount row
        // visible, so it then reads the tip label followed by ₹0.
        imCloseCustomTip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setTipAmount("0",customTipTV,customAmountLayout);
                tipAmount = "0";
            }
        });
        // Dismisses first and then always reports "0", whatever preset or custom amount was
        // chosen.
        notnowBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                if (listener != null) {
                    listener.onTipClickListener("0");
                }
            }
        });

        // Notifies with the chosen amount, without dismissing; closing the dialog is left to the
        // listener.
        addBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) {
                    listener.onTipClickListener(tipAmount);
                }

            }
        });

        custmOkBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Empty input is rejected; anything else must parse as a float above zero. The
                // tip is stored only once the amount is accepted.
                String amount = customAmountET.getText().toString();

                if (amount.length() == 0) {
                    Toast.makeText(context, "Invalid amount", Toast.LENGTH_SHORT).show();
                } else {
                    try {
                        if (Float.parseFloat(amount) <= 0) {
                            Toast.makeText(context, "Invalid amount", Toast.LENGTH_SHORT).show();
                            return;
                        }

                    } catch (Exception e) {
                        Toast.makeText(context, "Invalid amount", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // The accepted text is stored as typed, e.g. "15.5" stays "15.5" and is not
                    // reformatted; the input is then cleared and the entry row hidden.
                    setTipAmount(amount,customTipTV,customAmountLayout);
                    customAmountET.setText("");
                    custmTipLayout.setVisibility(View.GONE);

                }
            }
        });
        dialog.show();
    }

    /**
     * Stores the raw value, then shows the tip_amount string, a space, a rupee sign and the value,
     * so "50" displays as that label followed by " ₹50". Every shown call passes customTipTV and
     * customAmountLayout.
     */
    private void setTipAmount(String val, TextView tipTV, LinearLayout tipAmountLayout) {
        tipAmount = val;
        val = context.getString(R.string.tip_amount)+" "+"₹"+val;
        tipTV.setText(val);
        tipAmountLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Same as the constructor; it exists so construction, setListener and show can be chained.
     */
    public static TipAlertDialog create(Context context) {
        return new TipAlertDialog(context);
    }

}
