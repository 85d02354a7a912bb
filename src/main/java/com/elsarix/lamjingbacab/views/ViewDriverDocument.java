/*
 * Shows the documents for the driver of the passenger's last trip as a column of image cards.
 * onCreate starts GetDriverDocuments, whose onPreExecute shows a progress dialog. Its
 * doInBackground POSTs the app key and last trip id, and its onPostExecute either adds one card
 * per entry in the reply's "data" array or shows a one-button message dialog. The task's
 * progressDialog field is shared with the activity, which closes it and cancels the task in
 * onDestroy.
 */
package com.elsarix.lamjingbacab.views;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.ContextCompat;

import com.elsarix.lamjingbacab.MyApplication;
import com.elsarix.lamjingbacab.R;
import com.elsarix.lamjingbacab.utilities.JsonParser;
import com.elsarix.lamjingbacab.views.Core.CoreActivity;
import com.squareup.picasso.Picasso;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ViewDriverDocument extends CoreActivity {
    /**
     * Cards are appended here in the order the server lists the documents.
     */
    LinearLayout layoutDriverDocumet;
    /**
     * Kept as a field so onDestroy can cancel the running request.
     */
    GetDriverDocuments getDriverDocuments;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view_driver_document);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        layoutDriverDocumet = findViewById(R.id.layout_driver_document);
        getDriverDocuments = new GetDriverDocuments();
        getDriverDocuments.execute();
    }

    /**
     * A request still running is cancelled, so its reply never reaches this destroyed screen, and
     * its dialog is closed with the window.
     */
    @Override
    protected void onDestroy() {
        // progressDialog is always set by this point, because execute() in onCreate runs
        // onPreExecute on the UI thread before returning.
        getDriverDocuments.cancel(true);
        getDriverDocuments.progressDialog.dismiss();
        super.onDestroy();
    }

    class GetDriverDocuments extends AsyncTask<Void,Void,JSONObject>
    {
        /**
         * Created in onPreExecute, so it already exists when doInBackground runs.
         */
        JsonParser jsonParser;
        ProgressDialog progressDialog;
        @Override
        protected void onPreExecute() {
            jsonParser = new JsonParser();
            progressDialog = new ProgressDialog(ViewDriverDocument.this);
            progressDialog.setMessage(getString(R.string.please_wait));
            // Back can close this dialog, but that does not cancel the task, so onPostExecute
            // still runs and adds the cards.
            progressDialog.setCancelable(true);
            progressDialog.show();

        }

        @Override
        protected JSONObject doInBackground(Void... voids) {
            HashMap<String, String> params = new HashMap<>();
            // The false flag is passed to getAppKey as is. The trip id ties the request to the
            // passenger's most recent trip.
            params.put("appkey", preferenceManager.getAppKey(false));
            params.put("trip_id",preferenceManager.getLastTripId());
            // A null reply is treated as a network failure in onPostExecute.
            return jsonParser.makeHttpRequest("https://cabservice.example/backoffice/android/Passenger/getDriverDocuments", "POST", params);
        }

        @Override
        protected void onPostExecute(JSONObject jsonObject) {
            // Closed first, whatever the reply turns out to be.
            progressDialog.dismiss();

            if (jsonObject != null) {

                try {
                    // A missing or non-boolean "status" throws JSONException. It is only logged,
                    // so the screen stays empty with no message.
                    boolean status = jsonObject.getBoolean("status");
                    if (status == true)
                    {
                        JSONArray dataarray = jsonObject.getJSONArray("data");
                        // An empty array adds no cards and shows no message.
                        if(dataarray.length()>0)
                        {
                            for (int i = 0 ; i< dataarray.length();i++)
                            {
                                // Each entry needs string "name" and "path" values. A missing key
                                // throws and ends the loop, but cards already added stay on
                                // screen.
                                JSONObject jsonObject1 = dataarray.getJSONObject(i);
                                String name = jsonObject1.getString("name");
                                String path = jsonObject1.getString("path");
                                ImageView imageView = new ImageView(ViewDriverDocument.this);
                                // Each card is a full-width CoordinatorLayout whose 13px bottom
                                // padding leaves a gap before the next card.
                                CoordinatorLayout coordinatorLayout = new CoordinatorLayout(ViewDriverDocument.this);
                                coordinatorLayout.setLayoutParams(new CoordinatorLayout.LayoutParams(CoordinatorLayout.LayoutParams.MATCH_PARENT, CoordinatorLayout.LayoutParams.WRAP_CONTENT));
                                coordinatorLayout.setPadding(0,0,0,13);
                                TextView textView = new TextView(ViewDriverDocument.this);
                                textView.setTextColor(ContextCompat.getColor(ViewDriverDocument.this, R.color.colorWhite));
                                // The label is 50px tall. params.gravity is set on this same
                                // object a few lines down, before layout, so the label sits over
                                // the image's bottom edge.
                                CoordinatorLayout.LayoutParams params = new CoordinatorLayout.LayoutParams(CoordinatorLayout.LayoutParams.MATCH_PARENT, 50);
                                textView.setLayoutParams(params);
                                textView.setPadding(15,3,10,3);
                                textView.setGravity(Gravity.CENTER_VERTICAL);
                                params.gravity = Gravity.BOTTOM;
                                textView.setBackgroundColor(ContextCompat.getColor(ViewDriverDocument.this, R.color.color_black_transparent));
                                // Every image gets a fixed 500px height and is center-cropped to
                                // fill the width.
                                imageView.setLayoutParams(new CoordinatorLayout.LayoutParams(CoordinatorLayout.LayoutParams.MATCH_PARENT, 500));
                                imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                                textView.setText(name);
                                // The server's relative path is appended to a fixed public folder.
                                Picasso.with(ViewDriverDocument.this).load("https://cabservice.example/backoffice/public_html/" + path).into(imageView);
                                // The card is added to the container before its children, so the
                                // image is drawn first and the label on top of it.
                                layoutDriverDocumet.addView(coordinatorLayout);
                                coordinatorLayout.addView(imageView);
                                coordinatorLayout.addView(textView);
                            }
                        }
                    }
                    else {

                        // When status is false, the server's "message" is shown in the custom
                        // dialog layout with only an OK button.
                        AlertDialog.Builder alertadd = new AlertDialog.Builder(ViewDriverDocument.this);
                        LayoutInflater factory = (LayoutInflater) ViewDriverDocument.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                        final View view = factory.inflate(R.layout.custom_dialog_box, null);
                        alertadd.setView(view);
                        final android.app.AlertDialog mAlertDialog = alertadd.create();
                        final Button btnCancel = view.findViewById(R.id.button_cancel);
                        final Button btnOk = view.findViewById(R.id.button_ok);
                        final TextView tv_title = view.findViewById(R.id.title_text_view);
                        final TextView tv_message = view.findViewById(R.id.message_text_view);
                        tv_title.setText(getString(R.string.message));
                        tv_title.setTypeface(MyApplication.openSansRegular);
                        // The Theme-taking getColor overload exists only from API 23 (M), so older
                        // devices use the deprecated single-argument form.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            tv_title.setTextColor(getResources().getColor(R.color.blue_color, null));
                        } else {
                            tv_title.setTextColor(getResources().getColor(R.color.blue_color));
                        }
                        // A missing "message" throws at this point, so the dialog is never shown.
                        tv_message.setText(jsonObject.getString("message"));
                        tv_message.setTypeface(MyApplication.openSansRegular);
                        btnOk.setTypeface(MyApplication.openSansRegular);
                        btnCancel.setTypeface(MyApplication.openSansRegular);
                        btnOk.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                mAlertDialog.cancel();
                            }
                        });
                        // The cancel button is hidden, which leaves OK as the only button.
                        btnCancel.setVisibility(View.GONE);

                        mAlertDialog.show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            else {
                // A null reply gets the same single-button dialog, carrying the network error text
                // instead of a server message.
                AlertDialog.Builder alertadd = new AlertDialog.Builder(ViewDriverDocument.this);
                LayoutInflater factory = (LayoutInflater) ViewDriverDocument.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                final View view = factory.inflate(R.layout.custom_dialog_box, null);
                alertadd.setView(view);
                final android.app.AlertDialog mAlertDialog = alertadd.create();
                final Button btnCancel = view.findViewById(R.id.button_cancel);
                final Button btnOk = view.findViewById(R.id.button_ok);
                final TextView tv_title = view.findViewById(R.id.title_text_view);
                final TextView tv_message = view.findViewById(R.id.message_text_view);
                tv_title.setText(getString(R.string.message));
                tv_title.setTypeface(MyApplication.openSansRegular);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    tv_title.setTextColor(getResources().getColor(R.color.blue_color, null));
                } else {
                    tv_title.setTextColor(getResources().getColor(R.color.blue_color));
                }
                tv_message.setText(getString(R.string.network_error));
                tv_message.setTypeface(MyApplication.openSansRegular);
                btnOk.setTypeface(MyApplication.openSansRegular);
                btnCancel.setTypeface(MyApplication.openSansRegular);
                btnOk.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mAlertDialog.cancel();
                    }
                });
                btnCancel.setVisibility(View.GONE);

                mAlertDialog.show();
            }

        }
    }


}
