/*
 * Binds TripDetail objects to rows of a trip list. Items enter through add, which records them in
 * a private list and also in ArrayAdapter's own storage. getView reads each item back by position
 * from that storage, then reuses or inflates the row layout. It applies typefaces from
 * MyApplication's static fields and fills the row's text views.
 */
package com.elsarix.lamjingbacab.utilities;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.elsarix.lamjingbacab.MyApplication;
import com.elsarix.lamjingbacab.R;

import java.util.ArrayList;
import java.util.List;

public class MyTripArrayAdapter extends ArrayAdapter<TripDetail> {

    /**
     * Hold the views of the row bound most recently; each getView call overwrites them, so they do
     * not refer to any other row.
     */
    private TextView date, time, driverTitle,
            passengerName, fromTitle, rideFrom, toTitle,
            totalFare, rideTo, fareTitle, counter;

    private List<TripDetail> tripDetailList = new ArrayList<TripDetail>();

    /**
     * The resource id goes only to ArrayAdapter; getView inflates layout_myride_item itself.
     */
    public MyTripArrayAdapter(Context context, int resource) {
        super(context, resource);
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        if (row == null) {
            LayoutInflater inflater = (LayoutInflater) this.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflating with the parent but attachToRoot false gives the row the parent's layout
            // params without adding it, since the list adds it.
            row = inflater.inflate(R.layout.layout_myride_item, parent, false);
        }
        TripDetail tripDetailObj = getItem(position);
        counter = (TextView) row.findViewById(R.id.text_view_counter);
        date = (TextView) row.findViewById(R.id.rideDate);
        time = (TextView) row.findViewById(R.id.rideTime);
        // The four title views get only a typeface below, never text.
        driverTitle = (TextView) row.findViewById(R.id.rideSubname);
        passengerName = (TextView) row.findViewById(R.id.ridePassengerName);
        fromTitle = (TextView) row.findViewById(R.id.rideSubfrom);
        totalFare = (TextView) row.findViewById(R.id.rideTotalFare);
        rideFrom = (TextView) row.findViewById(R.id.rideFrom);
        toTitle = (TextView) row.findViewById(R.id.rideSubto);
        rideTo = (TextView) row.findViewById(R.id.rideTo);
        fareTitle = (TextView) row.findViewById(R.id.rideSubfare);

        counter.setTypeface(MyApplication.openSansRegular);
        date.setTypeface(MyApplication.openSansBold);
        time.setTypeface(MyApplication.openSansBold);
        driverTitle.setTypeface(MyApplication.openSansBold);
        passengerName.setTypeface(MyApplication.openSansRegular);
        fromTitle.setTypeface(MyApplication.openSansBold);
        totalFare.setTypeface(MyApplication.openSansBold);
        rideFrom.setTypeface(MyApplication.openSansRegular);
        toTitle.setTypeface(MyApplication.openSansBold);
        rideTo.setTypeface(MyApplication.openSansRegular);
        fareTitle.setTypeface(MyApplication.openSansRegular);

        // Shows a one-based count: position 0 gives "1".
        counter.setText((position + 1) + "");
        date.setText(tripDetailObj.date);
        time.setText(tripDetailObj.time);
        passengerName.setText(tripDetailObj.driverName);
        // A totalFare of "12.50" appears as "$ 12.50".
        totalFare.setText("$ " + tripDetailObj.totalFare);
        rideFrom.setText(tripDetailObj.from);
        rideTo.setText(tripDetailObj.to);
        return row;
    }

    public void add(TripDetail object) {
        tripDetailList.add(object);
        super.add(object);
    }
}
