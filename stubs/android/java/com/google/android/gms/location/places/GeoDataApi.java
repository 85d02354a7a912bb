// Stand-in for Google Play services places: GeoDataApi. Google's place data is not served here;
// autocomplete and lookups use the small place list below (Bengaluru).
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
            place("stand-in-place-1", "Kempegowda International Airport", "KIAL Road, Devanahalli, Bengaluru, Karnataka 560300", 13.1986, 77.7066),
            place("stand-in-place-2", "Bangalore City Railway Station", "Gubbi Thotadappa Road, Majestic, Bengaluru, Karnataka 560023", 12.9784, 77.5694),
            place("stand-in-place-3", "Kempegowda Bus Station", "Majestic, Gandhi Nagar, Bengaluru, Karnataka 560009", 12.9770, 77.5727),
            place("stand-in-place-4", "Cubbon Park", "Kasturba Road, Ambedkar Veedhi, Bengaluru, Karnataka 560001", 12.9763, 77.5929),
            place("stand-in-place-5", "Lalbagh Botanical Garden", "Mavalli, Bengaluru, Karnataka 560004", 12.9507, 77.5848),
            place("stand-in-place-6", "Vidhana Soudha", "Ambedkar Veedhi, Sampangi Rama Nagar, Bengaluru, Karnataka 560001", 12.9797, 77.5907),
            place("stand-in-place-7", "MG Road Metro Station", "Mahatma Gandhi Road, Bengaluru, Karnataka 560001", 12.9755, 77.6068),
            place("stand-in-place-8", "Indiranagar 100 Feet Road", "HAL 2nd Stage, Indiranagar, Bengaluru, Karnataka 560038", 12.9719, 77.6412),
            place("stand-in-place-9", "Forum Mall Koramangala", "Hosur Road, Koramangala, Bengaluru, Karnataka 560029", 12.9346, 77.6113),
            place("stand-in-place-10", "Whitefield ITPL", "Whitefield Main Road, Whitefield, Bengaluru, Karnataka 560066", 12.9857, 77.7366),
    };

    private static Place place(String id, String name, String address, double latitude, double longitude) {
        return new Place(id, name, address, new LatLng(latitude, longitude));
    }

    /** Places whose name or address contains the text, ignoring case, in list order. */
    public PendingResult<AutocompletePredictionBuffer> getAutocompletePredictions(
            GoogleApiClient client, String query, LatLngBounds bounds, AutocompleteFilter filter) {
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
