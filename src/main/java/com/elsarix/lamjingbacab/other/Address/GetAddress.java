/*
 * Takes the coordinates as text and parses them in the constructor. On getAddress it runs one
 * lookup on the AsyncTask thread pool and hands the resulting string to GetAddressListener from
 * onPostExecute.
 */
package com.elsarix.lamjingbacab.other.Address;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;

import java.io.IOException;
import java.util.List;

/**
 * Reverse geocoding with the phone's Geocoder, off the UI thread; the listener gets the address
 * lines joined by commas on the UI thread, or the coordinates themselves when no address is found.
 */
public class GetAddress {
    private Context context;
    private double latitude;
    private double longitude;

    public GetAddress(Context context, String latitude, String longitude) {
        this.context = context;
        // parseDouble throws NumberFormatException for text that is not a number, so bad
        // coordinates fail here, before any lookup starts.
        this.latitude = Double.parseDouble(latitude);
        this.longitude = Double.parseDouble(longitude);
    }

    public void getAddress(final GetAddressListener listener) {
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... voids) {
                try {
                    // Asks for at most one match; an IOException from the geocoder, such as with
                    // no connection, falls through to returning the coordinates.
                    List<Address> addresses = new Geocoder(context).getFromLocation(latitude, longitude, 1);
                    if (addresses != null && addresses.size() > 0) {
                        Address address = addresses.get(0);
                        StringBuilder text = new StringBuilder();
                        // getMaxAddressLineIndex is -1 when the address has no lines; the loop
                        // then never runs and the result is an empty string, not the coordinates.
                        for (int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
                            if (i > 0)
                                text.append(", ");
                            text.append(address.getAddressLine(i));
                        }
                        return text.toString();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // For example, 12.5 and 77.25 give "12.5, 77.25", in Double's default text form.
                return latitude + ", " + longitude;
            }

            @Override
            protected void onPostExecute(String address) {
                listener.onGetAddress(address);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
}
