/*
 * Implements LocationListener, so it both reads the last known fix and receives live updates into
 * one shared location field. getLocation registers for updates from each enabled provider;
 * stopUsingGPS removes them. The constructor calls getLocation once, so a fresh instance already
 * holds the best fix available.
 */
package com.elsarix.lamjingbacab.utilities;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;

import androidx.core.app.ActivityCompat;

/**
 * Position from the phone's GPS and network providers: getLocation() asks both for updates and
 * gives the latest fix, or null while there is none.
 */
public class GPSTracker implements LocationListener {
    /**
     * Updates come at most every 2000 ms, and only after a move of at least 10 metres.
     */
    private static final long MIN_TIME_BW_UPDATES = 2000;
    private static final float MIN_DISTANCE_CHANGE_FOR_UPDATES = 10;

    private Context context;
    private LocationManager locationManager;
    private Location location;
    /**
     * Set from whether either provider is enabled, not from whether a fix or the permission
     * exists.
     */
    private boolean canGetLocation = false;

    public GPSTracker(Context context) {
        this.context = context;
        getLocation();
    }

    public Location getLocation() {
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        boolean isNetworkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        boolean isGPSEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        canGetLocation = isNetworkEnabled || isGPSEnabled;
        // Without fine-location permission nothing is registered, and the previous value is
        // returned, which is null on the first call.
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return location;
        }
        // The network fix is read first, so a GPS fix, when there is one, wins.
        if (isNetworkEnabled)
            readProvider(LocationManager.NETWORK_PROVIDER);
        if (isGPSEnabled)
            readProvider(LocationManager.GPS_PROVIDER);
        return location;
    }

    private void readProvider(String provider) {
        locationManager.requestLocationUpdates(provider, MIN_TIME_BW_UPDATES, MIN_DISTANCE_CHANGE_FOR_UPDATES, this);
        Location lastKnown = locationManager.getLastKnownLocation(provider);
        // A provider with no last fix keeps the earlier value rather than erasing it.
        if (lastKnown != null)
            location = lastKnown;
    }

    public boolean canGetLocation() {
        return canGetLocation;
    }

    public void stopUsingGPS() {
        // Removes this listener from both providers at once.
        if (locationManager != null)
            locationManager.removeUpdates(this);
    }

    @Override
    public void onLocationChanged(Location location) {
        // Later updates overwrite the field, so the next getLocation or a kept reference's next
        // read sees the newest fix.
        this.location = location;
    }
}
