/*
 * Builds a ManualLocation through its Builder and writes it to an Android Parcel, then rewinds and
 * reads it back through CREATOR. It checks that every field set survives the round trip and that
 * the zip code, never set, comes back null.
 */
package com.mingle.twine.models;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ManualLocationTest {

    @Test
    public void builtLocationSurvivesParcelRoundTrip() {
        ManualLocation built = new ManualLocation.Builder("CL").setCity("Santiago")
                .setLocation("Santiago, Chile").setLatitude(-33.45).setLongitude(-70.66).build();
        Parcel parcel = Parcel.obtain();
        built.writeToParcel(parcel, 0);
        // createFromParcel reads from the current position, which writing left at the end of the
        // data.
        parcel.setDataPosition(0);
        ManualLocation read = ManualLocation.CREATOR.createFromParcel(parcel);
        parcel.recycle();

        assertEquals("CL", read.getCountryCode());
        assertEquals("Santiago", read.getCity());
        assertEquals("Santiago, Chile", read.getLocation());
        assertEquals(-33.45, read.getLatitude(), 0);
        assertEquals(-70.66, read.getLongitude(), 0);
        assertNull(read.getZipCode());
    }
}
