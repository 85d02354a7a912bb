/*
 * Holds one trip's text fields for the trip list; date and time come from splitData's first two
 * elements, which must exist.
 */
package com.elsarix.lamjingbacab.utilities;

public class TripDetail {
    String date, time, driverName, totalFare, from, to;

    public TripDetail(String[] splitData, String driverName, String totalfare, String from, String to) {
        date = splitData[0];
        time = splitData[1];
        this.driverName = driverName;
        this.totalFare = totalfare;
        this.from = from;
        this.to = to;
    }
}
