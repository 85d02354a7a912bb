/*
 * Holds a driver's profile, optional cab details and optional map position, built either from a
 * JSON string or from separate values. The JSON constructor and toString use the same keys, so a
 * toString result can be fed back into the constructor. The location is set separately through
 * setLocation and is not written to the JSON.
 */
package com.elsarix.lamjingbacab.views.MainActivity;

import com.google.android.gms.maps.model.LatLng;

import org.json.JSONException;
import org.json.JSONObject;

public class DriverDetail {
    private String firstName;
    private String lastName;
    private String mail;
    private String mobileNumber;
    private String profileImage;
    private String cabType;
    private String cabNumber;
    private float rating = 0.0f;
    /**
     * Boxed so that null can mark a location that was never set, which is what getLocation checks.
     */
    private Double latitude,longitude;


    //Constructor to convert a JSON string into a Java class instance
    public DriverDetail(String JsonObject) throws JSONException {
        // Each getString below throws JSONException if its key is missing, so all six profile keys
        // are required.
        JSONObject object = new JSONObject(JsonObject);
        firstName = object.getString("first_name");
        lastName = object.getString("last_name");
        mail = object.getString("mail");
        mobileNumber = object.getString("mobile");
        profileImage = object.getString("image_name");
        // The rating arrives as text, e.g. "4.5" becomes 4.5f; non-numeric text makes parseFloat
        // throw NumberFormatException.
        rating = Float.parseFloat(object.getString("rating"));

        // Cab fields are optional and keyed on cab_number: when it is present cab_type must be
        // too, or getString throws; when it is absent both stay null.
        if(object.has("cab_number")) {
            cabType = object.getString("cab_type");
            cabNumber = object.getString("cab_number");
        }
    }

    //Set cab details separately
    public void setCabDetail(String cabNumber,String cabType){
        this.cabNumber = cabNumber;
        this.cabType = cabType;
    }

    //Constructor to build a Driver Detail object by providing necessary values manually
    public DriverDetail(String fn, String ln, String mailId, String mob, String imageName, float rt) {
        this.firstName = fn;
        this.lastName = ln;
        this.mail = mailId;
        this.mobileNumber = mob;
        this.profileImage = imageName;
        this.rating = rt;
    }

    //Set location of the driver
    public void setLocation(Double latitude, Double longitude){
        this.latitude = latitude;
        this.longitude = longitude;
    }

    //Get location of the driver
    public LatLng getLocation(){
        //Null if the location has not been set
        return (latitude!=null&&longitude!=null)?new LatLng(latitude,longitude):null;
    }

    public String getFullName() {
        return firstName + " " + lastName;
    }

    public String getMail() {
        return mail;
    }

    public String getMobileNumber() {
        return mobileNumber;
    }

    public String getProfileImage() {
        return profileImage;
    }

    public float getRating() {
        return rating;
    }

    public String getCabNumber() {
        return cabNumber;
    }

    public String getCabType() {
        return cabType;
    }

    @Override
    public String toString() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("first_name", firstName);
            jsonObject.put("last_name", lastName);
            jsonObject.put("mail", mail);
            jsonObject.put("mobile", mobileNumber);
            jsonObject.put("image_name", profileImage);
            // Written as a string, matching how the JSON constructor reads it back.
            jsonObject.put("rating", "" + rating);
            // Mirrors the constructor's check, so the cab fields are written only as a pair and
            // only when a cab number is set.
            if (cabNumber != null) {
                jsonObject.put("cab_type", cabType);
                jsonObject.put("cab_number", cabNumber);
            }
            return jsonObject.toString();
        } catch (JSONException e1) {
            e1.printStackTrace();
        }
        // Reached only when a put fails; the caller then gets null instead of JSON.
        return null;
    }
}
