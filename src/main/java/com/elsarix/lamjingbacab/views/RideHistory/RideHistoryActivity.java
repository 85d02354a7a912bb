/*
 * Lists the passenger's past trips one page at a time. onCreate works out two image size strings
 * from the screen width for the adapter, attaches a scroll listener and loads the first page. Each
 * request posts the user id, app key, offset, limit and type, and each row of the response becomes
 * a TripData appended to the adapter. Scrolling to the fully visible last row asks for the next
 * page unless a request is in flight (isControlInBackground) or a short or empty page has already
 * ended loading (isLoadComplete). A failure on the first page shows a dialog whose OK button
 * closes the screen, and back presses are ignored while the progress dialog shows.
 */
package com.elsarix.lamjingbacab.views.RideHistory;

import android.content.SharedPreferences;
import android.graphics.Point;
import android.os.Bundle;
import android.view.Display;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.elsarix.lamjingbacab.R;
import com.elsarix.lamjingbacab.interfaces.CustomVolleyListener;
import com.elsarix.lamjingbacab.other.CustomAlertDialog;
import com.elsarix.lamjingbacab.other.CustomProgressDialog;
import com.elsarix.lamjingbacab.other.Utilities;
import com.elsarix.lamjingbacab.other.VolleyRequest;
import com.elsarix.lamjingbacab.views.Core.CoreActivity;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RideHistoryActivity extends CoreActivity {

    private CustomProgressDialog progressDialog;
    private SharedPreferences preferences;
    private RideHistoryAdapter adapter;
    /**
     * Moves forward by limit for each next page: 0, 10, 20 and so on.
     */
    private int offset = 0;
    private int limit = 10;
    private String catagory = "all";
    private TextView noDataTv;
    /**
     * Set once a page comes back short or empty; it is never reset, so paging stops for the rest
     * of this activity's life.
     */
    private Boolean isLoadComplete = false;
    private Boolean isControlInBackground = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ride_history);

        // configure toolbar
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("Trip History");
        Utilities.setCustomTitleFont(this, toolbar);

        noDataTv = (TextView) findViewById(R.id.no_data_text_view);

        preferences = Utilities.getSharedPreference(RideHistoryActivity.this);
        progressDialog = new CustomProgressDialog(this, (CoordinatorLayout)findViewById(R.id.activityRootView));


        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int width = size.x;

        // Sizes are "WIDTHxHEIGHT" pixel strings; e.g. on a 1080 px wide screen where 180 dp is
        // 540 px, the big size is "1080x540".
        String imgDimenBig = width + "x" + Math.round(Utilities.convertDpToPixel(180, this));
        String imgDimenSmall = (width - Math.round(Utilities.convertDpToPixel(10, this))) + "x" + Math.round(Utilities.convertDpToPixel(100, this));
        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        adapter = new RideHistoryAdapter(this, imgDimenSmall, imgDimenBig);
        recyclerView.setAdapter(adapter);
        recyclerView.addOnScrollListener(mOnScrollListener);
        this._loadRideHistory();
    }

    private RecyclerView.OnScrollListener mOnScrollListener = new RecyclerView.OnScrollListener() {

        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);
        }

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);
            // With an empty list, scrolling never pages, so the first page comes only from the
            // call in onCreate.
            if(recyclerView.getAdapter().getItemCount() == 0){
                return;
            }

            int pos = ((LinearLayoutManager)recyclerView.getLayoutManager()).findLastCompletelyVisibleItemPosition();

            // findLastCompletelyVisibleItemPosition gives -1 when no row is fully visible; paging
            // starts only when the final row is fully on screen.
            if(pos != -1 && pos == recyclerView.getAdapter().getItemCount() - 1) {
                if(isLoadComplete || isControlInBackground){
                    return;
                }
                // The offset is moved one page ahead before the request is sent.
                offset += limit;
                _loadRideHistory();
            }
        }

    };

    /**
     * Checking isShowing first avoids showing or hiding the progress dialog twice.
     */
    private void showProgress(){
        if(!progressDialog.isShowing()){
            progressDialog.show();
        }
    }
    private void hideProgress(){
        if(progressDialog.isShowing()){
            progressDialog.hide();
        }
    }

    // load previous trips
    private void _loadRideHistory() {

        showProgress();
        // Set before the request so that scroll events during the request do not start a second
        // one for the same page.
        isControlInBackground = true;

        final HashMap<String, String> params = new HashMap<>();
        params.put("userid", preferenceManager.getUserId());
        params.put("appkey", preferenceManager.getAppKey(true));
        params.put("offset", "" + offset);
        params.put("limit", "" + limit);
        params.put("type", catagory);

        VolleyRequest volleyRequest = new VolleyRequest(context, "https://taxi-service.example/backoffice/android/Passenger/triphistory", params);
        volleyRequest.POST(new CustomVolleyListener() {
            @Override
            public void onCompleteExecution(JSONObject jsonObject) throws JSONException {
                // Cleared first in both callbacks so that scrolling can request pages again.
                isControlInBackground = false;

                hideProgress();
                boolean status = jsonObject.getBoolean("status");

                if(status){
                    JSONArray jsonArray = jsonObject.getJSONArray("data");
                    // show the no data view if the array is empty
                    int lenght = jsonArray.length();

                    // An empty page ends loading; the "no data" text shows only when no trip is
                    // listed yet.
                    if(lenght == 0){
                        isLoadComplete = true;
                        if(adapter.getItemCount() == 0)
                            noDataTv.setVisibility(View.VISIBLE);
                        return;
                    } else {
                        noDataTv.setVisibility(View.GONE);
                    }

                    // a short page means there is nothing more to load
                    if(lenght < limit){
                        // A page shorter than limit, e.g. 7 rows when limit is 10, is the last
                        // page, but its rows are still added below.
                        isLoadComplete = true;
                    }

                    for(int i = 0; i < lenght; i++){
                        JSONObject data = jsonArray.getJSONObject(i);

                        String tripId = data.getString("unique_id");
                        String date = data.getString("start_time");
                        String fareString = "₹ " + data.getString("total_fare");
                        String encodedPolyLine = data.getString("direction");

                        // The whole row object is kept with the display strings, so the full trip
                        // data stays with each list item.
                        TripData tripData = new TripData(
                                tripId,
                                encodedPolyLine,
                                Utilities.getFormatedDate(date),
                                fareString,
                                data // place all trip data into data variable
                        );
                        adapter.addItem(
                                tripData
                        );
                    }

                    // The adapter is refreshed once, after all rows of the page have been
                    // appended.
                    adapter.notifyDataSetChanged();

                } else {

                    // Errors are shown only for the first page; a failed later page leaves the
                    // loaded list as it is.
                    if(offset == 0){
                        showExitDialog(jsonObject.getString("message"));
                    }

                }

            }

            @Override
            public void onVolleyError(String message) {
                isControlInBackground = false;
                hideProgress();
                if(offset == 0){
                    showExitDialog(message);
                }

            }
        });
    }

    /**
     * The OK button both dismisses the alert and finishes this activity.
     */
    private void showExitDialog(String s){
        final CustomAlertDialog alertDialog = new CustomAlertDialog(RideHistoryActivity.this);
        alertDialog.setMessage(s);
        alertDialog.setOkButton("Ok", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
                finish();
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if(item.getItemId() == android.R.id.home){
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // While the progress dialog shows, back does nothing; the toolbar up arrow also comes here
        // through onBackPressed.
        if(!progressDialog.isShowing()){
            finish();
        }
    }
}
