/*
 * Plain data holder for a place, address parts plus coordinates; Gson writes locality, latitude
 * and longitude under their field names and the other fields under the snake_case keys given.
 */
package com.mingle.twine.models.requests;

import android.content.Context;

import com.google.gson.annotations.SerializedName;

/**
 * The location sent to the server by UserRepository.updateLocation.
 */
public class TwineLocation {

    public String locality;
    @SerializedName("admin_area")
    public String adminArea;
    @SerializedName("postal_code")
    public String postalCode;
    @SerializedName("country_code")
    public String countryCode;
    public double latitude;
    public double longitude;
    @SerializedName("display_name")
    public String displayName;

    public TwineLocation(Context context) {
    }
}
