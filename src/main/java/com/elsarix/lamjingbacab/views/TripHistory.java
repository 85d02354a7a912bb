/*
 * Shows the signed-in passenger's past trips as a list that loads five at a time from a POST
 * endpoint, filtered by a category of all, day or month chosen from the menu. Each page comes from
 * a GetMyTripDetails task whose offset is count times limit. On success, addToList appends the
 * rows and count advances, so the next scroll to the bottom asks for the following page. The flags
 * btn_status and isLoad_completed decide whether scrolling may start a load, and firstLaunch picks
 * a blocking dialog for a category's first page and an inline progress view after that. Choosing a
 * category resets all of this state and starts again at offset zero.
 */
package com.elsarix.lamjingbacab.views;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.elsarix.lamjingbacab.MyApplication;
import com.elsarix.lamjingbacab.R;
import com.elsarix.lamjingbacab.utilities.ConnectionDetector;
import com.elsarix.lamjingbacab.utilities.JsonParser;
import com.elsarix.lamjingbacab.utilities.MyTripArrayAdapter;
import com.elsarix.lamjingbacab.utilities.TripDetail;
import com.elsarix.lamjingbacab.views.Core.CoreActivity;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TripHistory extends CoreActivity {

    private TextView errorText;
    private View errorBox;
    /**
     * True until the first page of the current category has loaded; while true, the modal dialog
     * is used instead of the inline progress view, and onPostExecute reads it again to hide the
     * same one.
     */
    private boolean firstLaunch = true;
    /**
     * Pages loaded for the current category; with limit as the page size it gives the request
     * offset, so after two pages the next request asks for offset 10 with limit 5.
     */
    private int count = 0;
    private int limit = 5;
    private long anim_progres_dur = 500;
    private int connLimit = 2;
    private ListView rides_list;
    private ProgressDialog pDialog;
    private JsonParser jsonParser;
    private MyTripArrayAdapter myTripArrayAdapter;
    private JSONArray jsonArray;
    /**
     * Sent as the type parameter; set from the menu to all, day or month.
     */
    private String catagory = "all";
    /**
     * Set while a scroll-triggered load is pending or an error is showing; while true, reaching
     * the end of the list starts no request. It is cleared when a page arrives, when the error box
     * times out, or when the network message is closed.
     */
    private boolean btn_status = false;
    /**
     * Set once the server returns an empty page; after that scrolling requests nothing more until
     * a category is chosen again.
     */
    private boolean isLoad_completed = false;
    /**
     * Timer that hides the error box; loadCategoryWise cancels it so an old timeout does not hide
     * a fresh message.
     */
    private Timer t;
    /** The page request started last; a category change or leaving the screen cancels it. */
    private GetMyTripDetails getMyTripDetails;
    /**
     * SDK level read once in onCreate, used to choose between executeOnExecutor and execute.
     */
    int currentApiVersion;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_trip_history);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        currentApiVersion = android.os.Build.VERSION.SDK_INT;
        errorBox = findViewById(R.id.historyErrorbox);
        errorText = (TextView) findViewById(R.id.historyErrorText);

        rides_list = (ListView) findViewById(R.id.listViewTrips);
        rides_list.setDivider(null);
        myTripArrayAdapter = new MyTripArrayAdapter(getApplicationContext(), R.layout.layout_myride_item);
        rides_list.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
        rides_list.setAdapter(myTripArrayAdapter);
        hideView(findViewById(R.id.historyProgress));
        rides_list.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // True when the last row is on screen: first visible 2 with 3 visible and 5 in
                // total gives 2 + 3 == 5. The non-zero total keeps an empty list from triggering a
                // load.
                if (firstVisibleItem + visibleItemCount == totalItemCount && totalItemCount != 0) {
                    // Allows one scroll-driven load at a time, and none after the server has
                    // returned an empty page.
                    if (!btn_status && !isLoad_completed) {
                        btn_status = true;
                        if (ConnectionDetector.isConnectedOrConnecting(TripHistory.this)) {
                            if (currentApiVersion >= android.os.Build.VERSION_CODES.HONEYCOMB) {
                                new GetMyTripDetails().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                            } else {
                                new GetMyTripDetails().execute();
                            }
                        } else {
                            // Offline, the error box shows the default failed-to-load text and
                            // btn_status stays set until the box's timer clears it, so a retry by
                            // scrolling waits eight seconds.
                            showError("");
                        }
                    }

                }
            }
        });

        // Progress Dialog
        pDialog = new ProgressDialog(this);
        pDialog.setMessage("Please wait...");
        pDialog.setCancelable(false);

        hideView(errorBox);
        // The first page loads here at offset zero behind the blocking dialog, since firstLaunch
        // starts true. Without a connection only a dialog is shown, and because the list is empty,
        // scrolling cannot trigger a load either.
        if (ConnectionDetector.isConnectedOrConnecting(this)) {
            if (currentApiVersion >= android.os.Build.VERSION_CODES.HONEYCOMB) {
                new GetMyTripDetails().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else {
                new GetMyTripDetails().execute();
            }
        } else {
            ConnectionDetector.errorDialog(this);
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.trip_detail_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Each category item reloads the list from scratch, and home behaves like back; every item
        // is still passed on to the superclass.
        if (id == android.R.id.home) {
            onBackPressed();
        } else if (id == R.id.action_day) {
            loadCategoryWise("day");
        } else if (id == R.id.action_month) {
            loadCategoryWise("month");
        } else if (id == R.id.action_all) {
            loadCategoryWise("all");
        }


        return super.onOptionsItemSelected(item);
    }

    /**
     * Resets paging to the first page of category s: stops the error timer, clears the flags,
     * count and rows, and requests offset 0 behind the blocking dialog.
     */
    private void loadCategoryWise(String s) {
        if (t != null)
            t.cancel();
        // A page of the previous category still in flight is dropped, with its footer progress.
        if (getMyTripDetails != null)
            getMyTripDetails.cancel(true);
        hideProgress();
        hideView(errorBox);
        isLoad_completed = false;
        count = 0;
        this.catagory = s;
        // Restoring firstLaunch makes the next response count as the first page of the new
        // category.
        firstLaunch = true;
        myTripArrayAdapter.clear();
        if (ConnectionDetector.isConnectedOrConnecting(this)) {
            if (currentApiVersion >= android.os.Build.VERSION_CODES.HONEYCOMB) {
                new GetMyTripDetails().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else {
                new GetMyTripDetails().execute();
            }
        } else {
            ConnectionDetector.errorDialog(this);
        }
    }


    /**
     * Shows msg in the error box, or the failed-to-load string when msg is empty. After 8 seconds
     * the timer clears btn_status and hides the box on the UI thread, then cancels itself, so the
     * 3-second repeat never runs.
     */
    private void showError(String msg) {
        if (!msg.equalsIgnoreCase("")) {
            errorText.setText(msg);
        } else {
            errorText.setText(getString(R.string.failed_to_load));
        }
        showView(errorBox);
        t = new Timer();
        t.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        btn_status = false;
                        hideView(errorBox);
                    }
                });
                t.cancel();
            }
        }, 8000, 3000);
    }

    public void hideView(View v) {
        v.setVisibility(View.GONE);
    }

    public void showView(View v) {
        v.setVisibility(View.VISIBLE);
    }

    private void showProgress() {
        showView(findViewById(R.id.historyProgress));
    }

    private void hideProgress() {
        hideView(findViewById(R.id.historyProgress));
    }

    /**
     * Appends every trip in jsonArray to the adapter, splitting start_time into a date and a time.
     * An empty array means there are no more pages, so loading stops, and if no rows were ever
     * added the no-trips message shows. A page shorter than limit does not end paging; only an
     * empty one does. A missing key ends the loop at that row, and the rows before it stay added.
     */
    public void addToList() {
        if (jsonArray.length() > 0) {
            try {
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                    String start_time = jsonObject.getString("start_time");
                    String driver_name = jsonObject.getString("driver_name");
                    String total_fare = jsonObject.getString("total_fare");
                    String trip_from = jsonObject.getString("trip_from");
                    String trip_to = jsonObject.getString("trip_to");
                    String[] datentime = seperateDateTime(start_time);
                    myTripArrayAdapter.add(new TripDetail(datentime, driver_name, total_fare, trip_from, trip_to));
                }


                // setAdapter returns the list to the top, so the row that was first on screen is
                // selected again to keep the reader in place.
                int currentPosition = rides_list.getFirstVisiblePosition();
                rides_list.setAdapter(myTripArrayAdapter);
                rides_list.setSelectionFromTop(currentPosition, 0);


            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            isLoad_completed = true;
            if (myTripArrayAdapter.getCount() <= 0) {
                errorText.setText(getString(R.string.no_trip_found));
                showView(errorBox);
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Closes this screen after the normal back handling.
        finish();
    }

    @Override
    protected void onDestroy() {
        // Cancelling the pending page means its onPostExecute is not called on a destroyed screen;
        // the blocking dialog is dismissed so it does not outlive the activity.
        if (getMyTripDetails != null)
            getMyTripDetails.cancel(true);
        pDialog.dismiss();
        super.onDestroy();
    }

    /**
     * Turns a yyyy-MM-dd HH:mm:ss timestamp into dd-MM-yyyy at index 0 and HH:mm at index 1. If
     * parsing fails, both entries stay null and the row is still added.
     */
    private String[] seperateDateTime(String start_time) {
        String[] datentime = new String[2];
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date dt = null;
        SimpleDateFormat date = new SimpleDateFormat("dd-MM-yyyy");
        SimpleDateFormat time = new SimpleDateFormat("HH:mm");
        try {
            dt = formatter.parse(start_time);
            datentime[0] = date.format(dt);
            datentime[1] = time.format(dt);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return datentime;
    }

    /**
     * One page request. It records itself in getMyTripDetails so that it can be cancelled, fixes
     * its offset before the request, and applies the response on the UI thread.
     */
    class GetMyTripDetails extends AsyncTask<Void, Void, JSONObject> {

        SharedPreferences preferences;
        private int offset;
        private boolean status = false;
        HashMap<String, String> params = new HashMap<>();

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            getMyTripDetails = this;
            // The offset is taken from count when the task starts: count 0 gives offset 0, and
            // count 3 gives 15.
            offset = count * limit;
            jsonParser = new JsonParser();
            params.put("userid", preferenceManager.getUserId());
            params.put("appkey", preferenceManager.getAppKey(true));
            params.put("offset", "" + offset);
            params.put("limit", "" + limit);
            params.put("type", catagory);
            if (firstLaunch)
                pDialog.show();
            else
                showProgress();
        }

        @Override
        protected JSONObject doInBackground(Void... params1) {
            // Runs off the UI thread; onPostExecute treats a null result as a network failure.
            return jsonParser.makeHttpRequest("https://cab-backend.example/backoffice/android/Passenger/triphistory", "POST", params);
        }

        @Override
        protected void onPostExecute(JSONObject json) {
            super.onPostExecute(json);

            // firstLaunch is read again here, and it still has the value set in onPreExecute (a
            // category change cancels this task first), so whichever progress view was shown is
            // the one hidden.
            if (firstLaunch)
                pDialog.hide();
            else
                hideProgress();
            if (json != null) {
                try {
                    // A false status shows the error box, and btn_status stays set until that
                    // box's timer clears it.
                    if (json.getBoolean("status")) {
                        try {
                            jsonArray = json.getJSONArray("data");
                            addToList();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // Any true status advances count and allows scroll loads again, even when
                        // the data array could not be read.
                        count++;
                        btn_status = false;
                        if (firstLaunch)
                            firstLaunch = false;


                    } else {
                        showError("");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                // With no response at all, a message dialog that has only an OK button is built
                // from the custom layout; btn_status is reset only when that dialog is closed.
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(TripHistory.this);
                LayoutInflater li = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
                View dialogView = li.inflate(R.layout.custom_dialog_box, null);

                alertDialogBuilder.setView(dialogView);
                final AlertDialog alertDialog = alertDialogBuilder.create();


                final Button cancel = (Button) dialogView.findViewById(R.id.button_cancel);
                final Button ok = (Button) dialogView.findViewById(R.id.button_ok);
                TextView titleTextView = (TextView) dialogView
                        .findViewById(R.id.title_text_view);
                TextView msgTextView = (TextView) dialogView
                        .findViewById(R.id.message_text_view);
                titleTextView.setText(getString(R.string.message));
                titleTextView.setTypeface(MyApplication.openSansRegular);

                // The getColor overload that takes a theme exists from API 23; older levels use
                // the single-argument form.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                    titleTextView.setTextColor(getResources().getColor(R.color.blue_color, null));
                } else {
                    titleTextView.setTextColor(getResources().getColor(R.color.blue_color));
                }

                msgTextView
                        .setText(getString(R.string.network_error));
                msgTextView.setTypeface(MyApplication.openSansRegular);

                ok.setTypeface(MyApplication.openSansRegular);
                cancel.setTypeface(MyApplication.openSansRegular);

                ok.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        alertDialog.cancel();
                    }
                });

                cancel.setVisibility(View.GONE);
                // Closing the message lets scrolling ask for the page again.
                alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        btn_status = false;
                    }
                });
                alertDialog.show();
            }
        }
    }
}
