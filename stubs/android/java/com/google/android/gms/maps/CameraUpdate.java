// Stand-in for Google Play services maps: CameraUpdate, a camera move that GoogleMap applies.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdate {

    private static final float MAX_ZOOM = 21f;

    private final LatLng target;
    private final Float zoom;
    private final LatLngBounds bounds;
    private final int padding;

    CameraUpdate(LatLng target, Float zoom, LatLngBounds bounds, int padding) {
        this.target = target;
        this.zoom = zoom;
        this.bounds = bounds;
        this.padding = padding;
    }

    /**
     * The camera after this update, from the current one and the map view's size in pixels. Bounds
     * are fitted with the largest zoom at which they fit inside the padded view (256 px tiles).
     */
    CameraPosition apply(CameraPosition current, int width, int height) {
        if (bounds != null) {
            double lngSpan = bounds.northeast.longitude - bounds.southwest.longitude;
            double latSpan = bounds.northeast.latitude - bounds.southwest.latitude;
            double fit = MAX_ZOOM;
            if (lngSpan > 0) {
                fit = Math.min(fit, log2((width - 2.0 * padding) * 360 / (256 * lngSpan)));
            }
            if (latSpan > 0) {
                // Latitude span is scaled linearly here; the real map fits it in Mercator
                // projection.
                fit = Math.min(fit, log2((height - 2.0 * padding) * 180 / (256 * latSpan)));
            }
            return new CameraPosition(bounds.getCenter(), (float) Math.max(0, fit));
        }
        return new CameraPosition(target != null ? target : current.target,
                zoom != null ? zoom : current.zoom);
    }

    private static double log2(double value) {
        return Math.log(Math.max(value, 1)) / Math.log(2);
    }
}
