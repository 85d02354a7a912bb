// Stand-in for Google Play services maps: Marker, a marker kept on a GoogleMap stand-in.
package com.google.android.gms.maps.model;

import java.util.List;

public final class Marker {

    private final List<Marker> map;
    private final MarkerOptions options;
    private LatLng position;
    private float rotation;

    /** Made by GoogleMap.addMarker; the marker lives in the map's list until removed. */
    public Marker(MarkerOptions options, List<Marker> map) {
        this.options = options;
        this.map = map;
        // A null position is accepted here; the real addMarker throws IllegalArgumentException.
        this.position = options.getPosition();
        this.rotation = options.getRotation();
        map.add(this);
    }

    public void setPosition(LatLng position) {
        this.position = position;
    }

    public LatLng getPosition() {
        return position;
    }

    public void setRotation(float rotation) {
        this.rotation = rotation;
    }

    public float getRotation() {
        return rotation;
    }

    public String getTitle() {
        return options.getTitle();
    }

    public void remove() {
        map.remove(this);
    }
}
