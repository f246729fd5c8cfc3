/*
 * Shadows Geocoder with static state, so every Geocoder instance shares present and places.
 */
package com.mingle.stubs;

import android.location.Address;
import android.location.Geocoder;
import android.location.Location;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * Stand-in for the phone's geocoding backend, which this machine lacks: a Robolectric shadow of
 * Geocoder that answers from the places the run knows, nearest first, within 50 km of the point.
 * (Robolectric's own Geocoder shadow keeps its answers per Geocoder instance, which the app creates
 * out of a run's reach.)
 */
@Implements(Geocoder.class)
public class ShadowGeocoderBackend {

    /** Whether the device has a geocoder. */
    public static boolean present = true;
    /** The places this backend knows. */
    public static final List<Address> places = new ArrayList<>();

    @Implementation
    protected static boolean isPresent() {
        return present;
    }

    @Implementation
    protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
        List<Address> near = new ArrayList<>();
        for (Address place : places) {
            if (distance(place, latitude, longitude) <= 50_000) {
                near.add(place);
            }
        }
        near.sort(Comparator.comparingDouble(place -> distance(place, latitude, longitude)));
        return near.subList(0, Math.min(maxResults, near.size()));
    }

    private static float distance(Address place, double latitude, double longitude) {
        float[] meters = new float[1];
        Location.distanceBetween(place.getLatitude(), place.getLongitude(), latitude, longitude, meters);
        return meters[0];
    }
}
