/*
 * Singleton with no state of its own; each setter writes one string into the app_preferences file
 * under a public key constant, so readers elsewhere can use the same names.
 */
package com.mingle.twine.managers;

import android.content.Context;

/**
 * App settings kept in SharedPreferences.
 */
public class AppPreferences {

    public static final String NAME = "app_preferences";
    public static final String COUNTRY_CODE = "country_code";
    public static final String LOCATION_LABEL = "location_label";
    public static final String LOCATION = "location";

    private static final AppPreferences instance = new AppPreferences();

    public static AppPreferences getInstance() {
        return instance;
    }

    public void setCountryCode(Context context, String countryCode) {
        put(context, COUNTRY_CODE, countryCode);
    }

    public void setLocationLabel(Context context, String locationLabel) {
        put(context, LOCATION_LABEL, locationLabel);
    }

    public void setLocation(Context context, String location) {
        put(context, LOCATION, location);
    }

    private void put(Context context, String key, String value) {
        // apply saves to memory at once and to disk later; a null value removes the key, as
        // SharedPreferences defines for putString.
        context.getSharedPreferences(NAME, Context.MODE_PRIVATE).edit().putString(key, value).apply();
    }
}
