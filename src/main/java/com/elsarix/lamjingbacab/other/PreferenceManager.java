/*
 * Wraps the single preferences file from Utilities.getSharedPreference. Every setter writes with
 * apply, so the disk write is asynchronous, but later reads through any instance see the new value
 * at once. Values are stored as strings, coordinates included, and getters fall back to empty
 * text, "0" or an empty JSON array when a key is absent. Emergency contacts live as one serialized
 * JSON array that each change reads, edits and writes back whole.
 */
package com.elsarix.lamjingbacab.other;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.maps.model.LatLng;
import com.elsarix.lamjingbacab.other.Address.PlaceItem;
import com.elsarix.lamjingbacab.views.AddEmeContact.ContactItems;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Session and settings of the app, kept in the shared preferences. The user details are stored
 * under the key names of the user object the server sends with login and verification.
 */
public class PreferenceManager {
    private static final String APP_KEY = "9fdabb5b5475b20de112a7456ff243f1";
    /**
     * These names serve both as the server's JSON keys and as the preference keys the getters
     * below read, so a key left out here is never stored.
     */
    private static final String[] USER_KEYS = {"userid", "username", "fullname", "email", "mobile",
            "profile_pic", "referral_code", "sos_number", "gender"};

    private SharedPreferences preferences;

    public PreferenceManager(Context context) {
        preferences = Utilities.getSharedPreference(context);
    }

    /**
     * true gives the token of the logged-in user, false the fixed key of the app.
     */
    public String getAppKey(boolean userToken) {
        // Returns an empty string when no user token has been set yet.
        if (userToken)
            return preferences.getString("token", "");
        return APP_KEY;
    }

    public void setUserToken(String token) {
        preferences.edit().putString("token", token).apply();
    }

    /**
     * Only the keys present in the object are written, so a partial user object updates just
     * those details.
     */
    public void setUserDetails(JSONObject user) {
        SharedPreferences.Editor editor = preferences.edit();
        for (String key : USER_KEYS) {
            // optString turns non-string values into text, e.g. a numeric userid 42 is stored as
            // "42". A key absent from the object keeps its earlier stored value.
            if (user.has(key))
                editor.putString(key, user.optString(key));
        }
        editor.apply();
    }

    public String getUserId() {
        return preferences.getString("userid", "");
    }

    public String getUserName() {
        return preferences.getString("username", "");
    }

    public String getUserFullName() {
        return preferences.getString("fullname", "");
    }

    public String getUserMail() {
        return preferences.getString("email", "");
    }

    public String getMobileNumber() {
        return preferences.getString("mobile", "");
    }

    public String getUserProfileImage() {
        return preferences.getString("profile_pic", "");
    }

    public String getReferrelCode() {
        return preferences.getString("referral_code", "");
    }

    public String getSosNumber() {
        return preferences.getString("sos_number", "");
    }

    public String getUserGender() {
        return preferences.getString("gender", "");
    }

    public void setLoginType(String loginType) {
        preferences.edit().putString("login_type", loginType).apply();
    }

    public void setGoogleToken(String token) {
        preferences.edit().putString("google_token", token).apply();
    }

    public String getLastTripId() {
        return preferences.getString("last_trip_id", "");
    }

    public void setLastTripId(String tripId) {
        preferences.edit().putString("last_trip_id", tripId).apply();
    }

    public void resetLastTripId() {
        preferences.edit().remove("last_trip_id").apply();
    }

    public void setLastDriverData(String driverJson) {
        preferences.edit().putString("last_driver_data", driverJson).apply();
    }

    public void resetLastDriverData() {
        preferences.edit().remove("last_driver_data").apply();
    }

    public String getWalletAmount() {
        // Defaults to "0" rather than empty text, so callers can parse it before any amount is
        // stored.
        return preferences.getString("wallet_amount", "0");
    }

    public void setWalletAmount(String amount) {
        preferences.edit().putString("wallet_amount", amount).apply();
    }

    public String getPlacesFavorite() {
        return preferences.getString("places_favorite", "");
    }

    public void setPlacesFavorite(String favorites) {
        preferences.edit().putString("places_favorite", favorites).apply();
    }

    // Pickup point of the requested ride
    public void setPickupLatLong(LatLng latLng) {
        // Both coordinates go in one apply, so they are written together; each is the decimal text
        // of the double, parsed back in getPickupLatLong.
        preferences.edit().putString("pickup_latitude", String.valueOf(latLng.latitude))
                .putString("pickup_longitude", String.valueOf(latLng.longitude)).apply();
    }

    public boolean hasPickUp() {
        // Checks only the latitude key, which is enough because setPickupLatLong always writes
        // both.
        return preferences.contains("pickup_latitude");
    }

    public LatLng getPickupLatLong() {
        // With no stored pickup this returns 0, 0, which looks like a real point, so call
        // hasPickUp first.
        return new LatLng(Double.parseDouble(preferences.getString("pickup_latitude", "0")),
                Double.parseDouble(preferences.getString("pickup_longitude", "0")));
    }

    // Home and work places
    public void setHome(double latitude, double longitude, String address) {
        setPlace("home", latitude, longitude, address);
    }

    public void setWork(double latitude, double longitude, String address) {
        setPlace("work", latitude, longitude, address);
    }

    public PlaceItem getHome() {
        return getPlace("home");
    }

    public PlaceItem getWork() {
        return getPlace("work");
    }

    public String getHomeName() {
        return preferences.getString("home_address", "");
    }

    public String getWorkName() {
        return preferences.getString("work_address", "");
    }

    public boolean hasHomePlace() {
        // A home counts as set only with a non-empty address, so setHome with an empty address
        // leaves hasHomePlace false even though coordinates are stored.
        return getHomeName().length() > 0;
    }

    public boolean hasWorkPlace() {
        return getWorkName().length() > 0;
    }

    private void setPlace(String place, double latitude, double longitude, String address) {
        // The keys are built from the place name, e.g. "home_address", "home_latitude",
        // "home_longitude".
        preferences.edit().putString(place + "_address", address)
                .putString(place + "_latitude", String.valueOf(latitude))
                .putString(place + "_longitude", String.valueOf(longitude)).apply();
    }

    private PlaceItem getPlace(String place) {
        // An unset place comes back as an empty address at 0, 0, not null.
        return new PlaceItem(preferences.getString(place + "_address", ""),
                Double.parseDouble(preferences.getString(place + "_latitude", "0")),
                Double.parseDouble(preferences.getString(place + "_longitude", "0")));
    }

    // Emergency contacts, stored as a JSON array of {name, number, status}

    /**
     * Adds the contact, or updates the stored one with the same number.
     */
    public void addItem(ContactItems item) {
        JSONArray contacts = getContacts();
        JSONObject contact = null;
        for (int i = 0; i < contacts.length(); i++) {
            // Numbers are compared as exact strings, so the same number written differently counts
            // as another contact. If several entries match, the last one is updated.
            if (contacts.optJSONObject(i).optString("number").equals(item.number))
                contact = contacts.optJSONObject(i);
        }
        // A new contact is appended at the end, keeping the stored order.
        if (contact == null) {
            contact = new JSONObject();
            contacts.put(contact);
        }
        try {
            // The matched object is changed in place inside the array, so the toString below
            // already carries the update.
            contact.put("name", item.name);
            contact.put("number", item.number);
            contact.put("status", item.status);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        preferences.edit().putString("emergency_contacts", contacts.toString()).apply();
    }

    public JSONArray getContacts() {
        try {
            // With no contacts stored, the "[]" default yields an empty array; stored text that
            // fails to parse also yields an empty one instead of throwing.
            return new JSONArray(preferences.getString("emergency_contacts", "[]"));
        } catch (JSONException e) {
            e.printStackTrace();
            return new JSONArray();
        }
    }

    public JSONArray getEnabledContacts() {
        JSONArray contacts = getContacts();
        JSONArray enabled = new JSONArray();
        for (int i = 0; i < contacts.length(); i++) {
            // A contact whose status is missing or false is left out.
            if (contacts.optJSONObject(i).optBoolean("status"))
                enabled.put(contacts.optJSONObject(i));
        }
        return enabled;
    }

    /**
     * Forgets the logged-in user together with everything stored for them.
     */
    public void clearSession() {
        // Clears every key in this preferences file, so home, work, pickup, wallet and emergency
        // contacts go along with the token and user details.
        preferences.edit().clear().apply();
    }
}
