/*
 * Shows about-us text fetched from the server and a button that opens the dialer with a support
 * number from the same response. onCreate sets up the toolbar and views, then starts GetAboutUS.
 * Its onPostExecute fills contentTV and supportNumber, which the button's listener reads, so a tap
 * before a successful response only shows a toast. A null response brings up an alert dialog
 * instead.
 */
package com.elsarix.lamjingbacab.views;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.elsarix.lamjingbacab.MyApplication;
import com.elsarix.lamjingbacab.R;
import com.elsarix.lamjingbacab.other.CustomAlertDialog;
import com.elsarix.lamjingbacab.other.Utilities;
import com.elsarix.lamjingbacab.utilities.JsonParser;
import com.elsarix.lamjingbacab.views.Core.CoreActivity;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class AboutUs extends CoreActivity {
    private TextView contentTV;
    String supportNumber;
    int currentApiVersion;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about_us);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        Utilities.setCustomTitleFont(this, toolbar);
        currentApiVersion = Build.VERSION.SDK_INT;
        // Views must be found before the task starts, since onPostExecute writes to contentTV.
        initViews();


        // From API 11 on, executeOnExecutor with the thread pool lets this task run alongside
        // other AsyncTasks instead of queuing behind them; older versions use execute.
        if (currentApiVersion >= Build.VERSION_CODES.HONEYCOMB) {
            new GetAboutUS().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            new GetAboutUS().execute();
        }
    }

    @Override
    protected void initViews() {
        super.initViews();
        contentTV = (TextView) findViewById(R.id.contentTV);
        Button callNOW = (Button) findViewById(R.id.aboutBtnCall);
        callNOW.setTypeface(MyApplication.openSansLight);
        contentTV.setTypeface(MyApplication.openSansRegular);
        callNOW.setTypeface(MyApplication.openSansLight);
        callNOW.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (supportNumber != null) {
                    // ACTION_DIAL opens the dialer with the number filled in but does not place
                    // the call.
                    String uri = "tel:" + supportNumber.trim();
                    Intent intent = new Intent(Intent.ACTION_DIAL);
                    intent.setData(Uri.parse(uri));
                    startActivity(intent);
                } else
                    Toast.makeText(AboutUs.this, "Please try again later.", Toast.LENGTH_SHORT).show();

            }
        });
    }

    class GetAboutUS extends AsyncTask<Void, Void, JSONObject> {
        JsonParser jsonParser;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showProgressD();
        }

        @Override
        protected JSONObject doInBackground(Void... params) {
            jsonParser = new JsonParser();
            HashMap<String, String> map = new HashMap<String, String>();
            // The request carries a single appkey parameter read from the preferenceManager
            // inherited from CoreActivity.
            map.put("appkey", preferenceManager.getAppKey(true));

            return jsonParser.makeHttpRequest("https://taxi-service.example/backoffice/android/Passenger/aboutus", "GET", map);
        }

        @Override
        protected void onPostExecute(JSONObject response) {
            // Hiding the progress dialog first dismisses it on both the success and the failure
            // branch.
            hideProgressD();
            if (response != null) {
                try {
                    // Expects a data object holding content and contact strings; a missing key
                    // throws JSONException, which is only logged, leaving supportNumber unset and
                    // the text empty.
                    JSONObject dataJson = response.getJSONObject("data");
                    String fullContect = dataJson.getString("content");
                    supportNumber = dataJson.getString("contact");
                    // The content is wrapped in a justified paragraph before Html.fromHtml turns
                    // it into styled text.
                    fullContect = "<html><body  style=\"background:#00000000\">" +
                            "<p align=\"justify\">" + fullContect + "</p> " +
                            "</body></html>";
                    // The flag overload of fromHtml exists only from API 24 on.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        // for 24 api and more
                        contentTV.setText(Html.fromHtml(fullContect, Html.FROM_HTML_MODE_LEGACY));
                    } else {
                        // or for older api
                        contentTV.setText(Html.fromHtml(fullContect));
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                // A null response is shown as a network error; the OK button gets no listener.
                CustomAlertDialog alertDialog = new CustomAlertDialog(AboutUs.this);
                alertDialog.setMessage(getString(R.string.network_error));
                alertDialog.setOkButton("Ok", null);
                alertDialog.show();
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow, enabled in onCreate, behaves like the back button.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }
}
