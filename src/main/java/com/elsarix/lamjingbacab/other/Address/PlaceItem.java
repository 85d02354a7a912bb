/*
 * Plain holder with public, mutable fields; PreferenceManager builds one for home and work, using
 * an empty address and 0, 0 when unset.
 */
package com.elsarix.lamjingbacab.other.Address;

/**
 * A saved place: its address and coordinates.
 */
public class PlaceItem {
    public String address;
    public double latitude;
    public double longitude;

    public PlaceItem(String address, double latitude, double longitude) {
        this.address = address;
        this.latitude = latitude;
        this.longitude = longitude;
    }
}
