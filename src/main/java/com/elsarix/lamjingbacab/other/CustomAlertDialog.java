/*
 * Wraps an AlertDialog built on a custom layout with a title, a message and two buttons. The
 * constructor creates the dialog and shows it at once with both buttons hidden. The chainable
 * setters then change the live views, and each setter that shows a button also wires its click. A
 * button click dismisses the dialog, then runs the caller's listener if one was given. The static
 * helpers each build a fresh dialog and turn it into a one-button notice.
 */
package com.elsarix.lamjingbacab.other;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.elsarix.lamjingbacab.MyApplication;
import com.elsarix.lamjingbacab.R;

public class CustomAlertDialog {

    AlertDialog.Builder alertBuilder;
    AlertDialog dialog;
    Button buttonCancel;
    Button buttonOk;
    private final TextView titleTextView;
    private final TextView messageTextView;

    /**
     * Used when no listener is passed and by the simple notices; it only closes the dialog. It
     * reads the dialog field, which the constructor sets before any button can be clicked.
     */
    private View.OnClickListener defaultListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            dialog.dismiss();
        }
    };

    public CustomAlertDialog(Context context) {
        alertBuilder = new AlertDialog.Builder(context);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.custom_dialog_box, null);
        alertBuilder.setView(view);
        dialog = alertBuilder.create();

        buttonCancel = view.findViewById(R.id.button_cancel);
        buttonOk = view.findViewById(R.id.button_ok);
        // Both buttons start hidden, so a dialog whose buttons are never set has no button to
        // close it.
        buttonCancel.setVisibility(View.GONE);
        buttonOk.setVisibility(View.GONE);

        titleTextView = view.findViewById(R.id.title_text_view);
        messageTextView = view.findViewById(R.id.message_text_view);

        // Default title, kept unless setTitle or a helper with a non-null title replaces it.
        titleTextView.setText(context.getString(R.string.message));

        titleTextView.setTypeface(MyApplication.openSansRegular);
        messageTextView.setTypeface(MyApplication.openSansRegular);
        buttonOk.setTypeface(MyApplication.openSansLight);
        buttonCancel.setTypeface(MyApplication.openSansLight);
        // Shown right away, so setters called later update a dialog that is already on screen.
        dialog.show();
    }

    public CustomAlertDialog setOkButton(String title, final View.OnClickListener listener) {
        buttonOk.setVisibility(View.VISIBLE);
        buttonOk.setText(title);
        // The wrapper dismisses first, so the caller's listener runs after the dialog closes; with
        // a null listener the default one is used and the click only dismisses.
        if (listener != null) {
            buttonOk.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dismiss();
                    listener.onClick(view);
                }
            });
        } else
            buttonOk.setOnClickListener(defaultListener);
        return this;
    }

    public CustomAlertDialog setCancelButton(String title, final View.OnClickListener listener) {
        buttonCancel.setVisibility(View.VISIBLE);
        buttonCancel.setText(title);
        if (listener != null) {
            buttonCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dismiss();
                    listener.onClick(view);
                }
            });
        } else
            buttonCancel.setOnClickListener(defaultListener);
        return this;
    }

    public CustomAlertDialog setMessage(String message) {
        messageTextView.setText(message);
        return this;
    }

    /**
     * Renders the text as HTML; unlike setMessage it returns nothing and cannot be chained.
     */
    public void setHtmlContentMessage(String text){
        messageTextView.setText(Utilities.fromHtml(text));
    }

    public CustomAlertDialog setTitle(String text) {
        titleTextView.setText(text);
        return this;
    }

    public CustomAlertDialog setCancelable(Boolean value) {
        dialog.setCancelable(value);
        return this;
    }

    public void dismiss() {
        dialog.dismiss();
    }

    public void show() {
        dialog.show();
    }

    /**
     * Reveals the OK button with whatever text the layout gives it and the dismiss-only listener;
     * a null title keeps the default title.
     */
    private CustomAlertDialog makeSimpleAlert(String title, String message) {
        if (title != null)
            this.setTitle(title);
        this.setMessage(message);
        buttonOk.setVisibility(View.VISIBLE);
        buttonOk.setOnClickListener(defaultListener);
        return this;
    }

    public static void makeSimpleAlert(Context context, String title, String message) {
        CustomAlertDialog.getInstance(context).makeSimpleAlert(title, message);
    }

    public static void showNetworkError(Context context) {
        // Passes a null title, so the notice keeps the default title.
        CustomAlertDialog.getInstance(context).makeSimpleAlert(null, context.getString(R.string.network_error));
    }

    public static void showPlayServicesError(Context context) {
        CustomAlertDialog.getInstance(context).makeSimpleAlert(context.getString(R.string.error), context.getString(R.string.play_services_unavailable));
    }

    /**
     * Builds a new dialog on every call and keeps no instance; create does the same.
     */
    public static CustomAlertDialog getInstance(Context context) {
        return new CustomAlertDialog(context);
    }

    public static CustomAlertDialog create(Context context) {
        return new CustomAlertDialog(context);
    }
}
