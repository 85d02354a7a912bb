// Stand-in for Google Play services places: GeoDataApi. Google's place data is not served here;
// autocomplete and lookups use the small place list below (Imphal).
package com.google.android.gms.location.places;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class GeoDataApi {

    /** The stand-in's places: id, name, address, latitude, longitude. */
    static final Place[] PLACES = {
            place("stand-in-place-1", "Imphal Airport", "Airport Road, Tulihal, Imphal, Manipur 795140", 24.7600, 93.8967),
            place("stand-in-place-2", "Kangla Fort", "Kangla, Imphal West, Manipur 795001", 24.8075, 93.9418),
            place("stand-in-place-3", "Ima Keithel", "Khwairamband Bazar, Imphal, Manipur 795001", 24.8089, 93.9380),
            place("stand-in-place-4", "Manipur University", "Canchipur, Imphal, Manipur 795003", 24.7496, 93.9285),
            place("stand-in-place-5", "Regional Institute of Medical Sciences", "Lamphelpat, Imphal, Manipur 795004", 24.8153, 93.9205),
            place("stand-in-place-6", "Shree Shree Govindajee Temple", "Palace Compound, Imphal, Manipur 795001", 24.8042, 93.9486),
            place("stand-in-place-7", "Manipur State Museum", "Polo Ground, Imphal, Manipur 795001", 24.8056, 93.9366),
            place("stand-in-place-8", "Khuman Lampak Stadium", "Khuman Lampak, Imphal, Manipur 795002", 24.8283, 93.9352),
            place("stand-in-place-9", "Imphal War Cemetery", "Deulahland, Imphal, Manipur 795001", 24.8141, 93.9442),
            place("stand-in-place-10", "Loktak Lake", "Moirang, Bishnupur, Manipur 795133", 24.5500, 93.7833),
    };

    private static Place place(String id, String name, String address, double latitude, double longitude) {
        return new Place(id, name, address, new LatLng(latitude, longitude));
    }

    /** Places whose name or address contains the text, ignoring case, in list order. */
    public PendingResult<AutocompletePredictionBuffer> getAutocompletePredictions(
            GoogleApiClient client, String query, LatLngBounds bounds, AutocompleteFilter filter) {
        // Client, bounds and filter are ignored and nothing leaves the device, unlike Play
        // services, which asks Google's places service; a match is a case-insensitive substring of
        // name plus address.
        List<AutocompletePrediction> predictions = new ArrayList<>();
        String wanted = query.toLowerCase(Locale.ROOT);
        for (Place place : PLACES) {
            String text = (place.getName() + ", " + place.getAddress()).toLowerCase(Locale.ROOT);
            if (text.contains(wanted)) {
                predictions.add(new AutocompletePrediction(place, query));
            }
        }
        return new PendingResult<>(new AutocompletePredictionBuffer(predictions));
    }

    /** The places with these ids; unknown ids are left out. */
    public PendingResult<PlaceBuffer> getPlaceById(GoogleApiClient client, String... placeIds) {
        // Ids are matched only against the fixed list, so a real place id finds nothing here.
        List<Place> found = new ArrayList<>();
        for (String id : placeIds) {
            for (Place place : PLACES) {
                if (place.getId().equals(id)) {
                    found.add(place);
                }
            }
        }
        return new PendingResult<>(new PlaceBuffer(found));
    }
}
