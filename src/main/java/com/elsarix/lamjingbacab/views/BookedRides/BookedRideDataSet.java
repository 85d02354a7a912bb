/*
 * Holds one booked ride as shown in a list row, together with the driver JSON passed on to the
 * detail screen.
 */
package com.elsarix.lamjingbacab.views.BookedRides;

public class BookedRideDataSet {

    public String date, time;
    public String from;
    public String to;
    public String trip_id;
    public String driverName;
    public String driverDetailJSonString;

    /**
     * dateTime needs at least two entries: index 0 is the date and index 1 the time, in the order
     * seperateDateTime returns them.
     */
    public BookedRideDataSet(String dateTime[],String from, String to, String trip_id, String driverName, String driverDetailJSonString) {
        this.date = dateTime[0];
        this.time = dateTime[1];
        this.from = from;
        this.to = to;
        this.trip_id = trip_id;
        this.driverName = driverName;
        this.driverDetailJSonString= driverDetailJSonString;
    }
}
