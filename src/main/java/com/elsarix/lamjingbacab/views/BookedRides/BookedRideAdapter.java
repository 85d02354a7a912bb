/*
 * Backs the booked-rides list and handles the two buttons on each row. BookedRides fills it
 * through add and then notifies it, and ViewHolder binds each row's date, time and route, showing
 * the driver button only for rows with a driver name. A cancel tap asks for confirmation, then
 * _cancelTrip posts the trip id and removes the row when the server reports success. While that
 * request runs it shows the progress dialog it shares with BookedRides. A driver tap opens
 * AssignedDriverDetailActivity with the row's driver JSON.
 */
package com.elsarix.lamjingbacab.views.BookedRides;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import com.elsarix.lamjingbacab.MyApplication;
import com.elsarix.lamjingbacab.R;
import com.elsarix.lamjingbacab.interfaces.CustomVolleyListener;
import com.elsarix.lamjingbacab.other.CustomAlertDialog;
import com.elsarix.lamjingbacab.other.CustomProgressDialog;
import com.elsarix.lamjingbacab.other.PreferenceManager;
import com.elsarix.lamjingbacab.other.VolleyRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class BookedRideAdapter extends RecyclerView.Adapter<BookedRideAdapter.ViewHolder> {

    private Context context;
    private List<BookedRideDataSet> dataList;
    /**
     * This is the same dialog object that BookedRides holds, so while it shows,
     * BookedRides.onBackPressed ignores back presses.
     */
    private CustomProgressDialog progressDialog;
    /**
     * Supplies the user id and app key sent with the cancel request.
     */
    protected PreferenceManager preferenceManager;

    public BookedRideAdapter(Context context, CustomProgressDialog progressDialog) {
        this.context = context;
        dataList = new ArrayList<>();
        this.progressDialog = progressDialog;
        preferenceManager = new PreferenceManager(context);
    }

    /**
     * Does not notify the view, so the caller must notify after adding, as BookedRides.addToList
     * does once after its loop.
     */
    public void add(BookedRideDataSet item) {
        dataList.add(item);
    }


    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View rowItemView = LayoutInflater.from(context).inflate(R.layout.booked_rides_item, parent, false);
        return new ViewHolder(rowItemView);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {

        holder.setData(dataList.get(position));
    }

    @Override
    public int getItemCount() {
        return dataList.size();
    }


    /**
     * Inner rather than static, so the click handler can read the adapter's dataList and context
     * and call _cancelTrip.
     */
    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private TextView date, time, bookedFrom, bookedTo, fromTitle, toTitle;
        private Button cancelTripButton, viewDriverDetailButton;


        public ViewHolder(View itemView) {
            super(itemView);
            date = itemView.findViewById(R.id.bookedDate);
            time = itemView.findViewById(R.id.bookedTime);
            bookedFrom = itemView.findViewById(R.id.bookedFrom);
            bookedTo = itemView.findViewById(R.id.bookedTo);
            cancelTripButton = itemView.findViewById(R.id.cancel_trip_button);
            viewDriverDetailButton = itemView.findViewById(R.id.view_driver_detail);
            fromTitle = itemView.findViewById(R.id.from_title);
            toTitle = itemView.findViewById(R.id.to_title);


            date.setTypeface(MyApplication.openSansBold);
            time.setTypeface(MyApplication.openSansBold);
            bookedFrom.setTypeface(MyApplication.openSansRegular);
            bookedTo.setTypeface(MyApplication.openSansRegular);
            cancelTripButton.setTypeface(MyApplication.openSansLight);
            viewDriverDetailButton.setTypeface(MyApplication.openSansLight);
            fromTitle.setTypeface(MyApplication.openSansRegular);
            toTitle.setTypeface(MyApplication.openSansRegular);

            // Both buttons share this holder as their listener, and onClick tells them apart by
            // view id.
            cancelTripButton.setOnClickListener(this);
            viewDriverDetailButton.setOnClickListener(this);
        }

        public void setData(BookedRideDataSet data) {
            getAdapterPosition();

            date.setText(data.date);
            time.setText(data.time);
            bookedFrom.setText(data.from);
            bookedTo.setText(data.to);

            // Rows with an empty driver name carry an empty JSON object that lacks the keys the
            // detail screen reads, so the button is hidden. Both branches set visibility because a
            // recycled holder keeps the state of the row it last showed.
            if (data.driverName.equals("")) {
                viewDriverDetailButton.setVisibility(View.GONE);
            }else {
                viewDriverDetailButton.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void onClick(View view) {
            // A row being removed has no position any more; a tap on it is ignored.
            final int position = getAdapterPosition();
            if (position == RecyclerView.NO_POSITION) {
                return;
            }
            // The row object is kept for the cancel path instead of the position, since the list
            // can change before the dialog is confirmed or the server replies.
            final BookedRideDataSet rowData = dataList.get(position);

            if (view.getId() == R.id.cancel_trip_button) {


                final CustomAlertDialog alertDialog = new CustomAlertDialog(context);
                alertDialog.setMessage("Cancel Trip?");
                alertDialog.setCancelButton(context.getString(R.string.no),null);
                alertDialog.setOkButton(context.getString(R.string.yes), new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        alertDialog.dismiss();
                        _cancelTrip(rowData.trip_id, rowData);
                    }
                });
            }else {
               // Any click that is not the cancel button lands here, and with only two listeners
               // registered that means the driver-detail button.
               Intent intent= new Intent(context, AssignedDriverDetailActivity.class);
               intent.putExtra("trip_id",rowData.trip_id);
               intent.putExtra("from",rowData.from);
               intent.putExtra("to",rowData.to);
               intent.putExtra("driver_details_json", rowData.driverDetailJSonString);
                context.startActivity(intent);
            }
        }
    }



    /**
     * Sends the cancel request and, on a true "status", removes the given row, wherever it is by
     * then, from both the list and the view.
     */
    private void _cancelTrip(String tripid, final BookedRideDataSet row) {

        // Shown before the request so that BookedRides blocks back until a callback hides it.
        progressDialog.show();
        Map<String, String> params = new HashMap<>();
        params.put("userid", preferenceManager.getUserId());
        params.put("appkey", preferenceManager.getAppKey(true));
        params.put("tripid", tripid);

        new VolleyRequest(context, "https://cabservice.example/backoffice/android/Passenger/tripcancel", params)
                .POST(new CustomVolleyListener() {
                    @Override
                    public void onCompleteExecution(JSONObject response) throws JSONException {
                        // The dialog is hidden in both callbacks so the activity's back button
                        // works again.
                        progressDialog.hide();

                        if (response.getBoolean("status")) {
                            // indexOf matches by identity because BookedRideDataSet does not
                            // override equals, so it finds the exact row that was tapped even if
                            // earlier rows were removed in the meantime.
                            int position = dataList.indexOf(row);
                            dataList.remove(position);
                            // notifyItemRemoved shifts the later rows up instead of doing a full
                            // refresh, so their holders report updated positions.
                            notifyItemRemoved(position);
                            Toast.makeText(context, "Trip Cancelled Successfully!", Toast.LENGTH_SHORT).show();

                        } else {
                            CustomAlertDialog customAlertDialog = new CustomAlertDialog(context);
                            customAlertDialog.setMessage(response.getString("message"));
                            customAlertDialog.setOkButton(context.getString(R.string.ok), null);
                        }
                    }

                    @Override
                    public void onVolleyError(String errorMessage) {
                        progressDialog.hide();
                        CustomAlertDialog customAlertDialog = new CustomAlertDialog(context);
                        customAlertDialog.setMessage(errorMessage);
                        customAlertDialog.setOkButton(context.getString(R.string.ok), null);
                    }
                });
    }


}
