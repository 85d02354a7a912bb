/*
 * Holds one favourite place's address, coordinates and row id; the id stays 0 when none is given,
 * as for a place not yet stored.
 */
package com.elsarix.lamjingbacab.views.FavouritePlaces;

public class FavouritePlaceItem {
    private String address;
    private int id = 0;
    private double latitude;
    private double longitude;

    /**
     * The Double arguments are unboxed into double fields, so a null coordinate throws
     * NullPointerException.
     */
    public FavouritePlaceItem(int id, String address, Double latitude, Double longitude) {
        this.id = id;
        this.address = address;
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public FavouritePlaceItem(String address, Double latitude, Double longitude) {
        this.address = address;
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public String getAddress() {
        return this.address;
    }

    public double getLatitude() {
        return this.latitude;
    }

    public double getLongitude() {
        return this.longitude;
    }

    public int getId() {
        return this.id;
    }
}
