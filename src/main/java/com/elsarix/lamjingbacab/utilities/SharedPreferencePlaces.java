/*
 * Keeps favourite places as one JSON array string in preferences through PreferenceManager.
 * addFavorite and removeFavorite each read the whole array with getFavorites and change it in
 * memory. They then write the full string back with saveFavorites, so every change replaces the
 * stored value.
 */
package com.elsarix.lamjingbacab.utilities;

import android.content.Context;

import com.elsarix.lamjingbacab.other.PreferenceManager;
import com.elsarix.lamjingbacab.views.FavouritePlaces.FavouritePlaceItem;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class for saving and fetching list of Favorite places stored in Shared Preference
 */

public class SharedPreferencePlaces {
    /**
     * Replaced with a new PreferenceManager on every save and every read.
     */
    PreferenceManager preferenceManager;

    public void saveFavorites(Context context, String favorites) {
        preferenceManager = new PreferenceManager(context);

        preferenceManager.setPlacesFavorite(favorites);
    }

    public void addFavorite(Context context,
                            FavouritePlaceItem favoritePlace) {
        // A missing, empty or unparsable stored value gives null here, so the first favourite
        // starts a new array.
        JSONArray favorites = getFavorites(context);
        if (favorites == null) {
            favorites = new JSONArray();
        }

        JSONObject jsonObj = new JSONObject();
        try {
            // Each entry has the keys place, latitude and longitude; if a put throws, the partly
            // filled object is still appended.
            jsonObj.put("place", favoritePlace.getAddress());
            jsonObj.put("latitude", favoritePlace.getLatitude());
            jsonObj.put("longitude", favoritePlace.getLongitude());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        favorites.put(jsonObj);
        saveFavorites(context, favorites.toString());

    }

    /**
     * Rebuilds the array, removes one by index and saves; index must be within range or remove
     * throws. Stored entries stay JSON objects.
     */
    public void removeFavorite(Context context, int index) {
        ArrayList<Object> favorites = new ArrayList<Object>();

        JSONArray typeArray = getFavorites(context);

        // With nothing stored, nothing is removed or saved.
        if (typeArray != null) {
            int len = typeArray.length();
            if (typeArray != null) {
                for (int i = 0; i < len; i++) {
                    try {
                        favorites.add(typeArray.get(i));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
            // Removing by int index shifts later entries down: with three stored, removing 0
            // leaves the old entries 1 and 2 at positions 0 and 1.
            favorites.remove(index);
            saveFavorites(context, new JSONArray(favorites).toString());
        }
    }

    public JSONArray getFavorites(Context context) {
        JSONArray placesArray = null;
        preferenceManager = new PreferenceManager(context);

        // Null and zero-length strings both yield null rather than an empty array.
        if (preferenceManager.getPlacesFavorite() != null) {
            if (preferenceManager.getPlacesFavorite().length() != 0) {
                String jsonFavorites = preferenceManager.getPlacesFavorite();
                try {
                    placesArray = new JSONArray(jsonFavorites);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        return placesArray;
    }
}
