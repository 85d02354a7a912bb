/*
 * Holds one past trip's display strings, its encoded route polyline and the raw JSON record, which
 * the history adapter shows in a row and passes to the detail screen.
 */
package com.elsarix.lamjingbacab.views.RideHistory;

import org.json.JSONObject;

public class TripData {
    public String tripId;
    public String date;
    public String fare;
    public JSONObject jsonObject;
    public String encodedPolyLine;

    /**
     * Argument order is id, polyline, date, fare, json, which differs from the field order above.
     */
    public TripData(String tripId, String encodedPolyLine,
                    String date, String fare, JSONObject json){
        this.tripId = tripId;
        this.encodedPolyLine = encodedPolyLine;
        this.date = date;
        this.fare = fare;
        this.jsonObject = json;
    }
}
