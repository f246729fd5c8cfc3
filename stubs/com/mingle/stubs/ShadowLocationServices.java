/*
 * Hands out proxy clients that answer from the static fields the run sets.
 */
package com.mingle.stubs;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.mingle.twine.services.ForegroundOnlyLocationService;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.lang.reflect.Proxy;
import java.util.Collections;

/**
 * Stand-in for Google Play services, the phone's host of play-services-location, which this
 * machine lacks: a Robolectric shadow of LocationServices. Its fused client gives the location
 * the run chose as the last location (unless the run says it is not known) and as the one update
 * (after the request's interval), and removes updates; its settings client answers "resolution
 * required" while the device's location providers are off. Only the calls the app makes are
 * answered.
 */
@Implements(LocationServices.class)
public class ShadowLocationServices {

    /** The device's location, chosen by the run; null when it has none. */
    public static Location location;
    /** Whether the device knows its location before an update; else only the update gives it. */
    public static boolean lastLocationKnown = true;
    /** The callback whose updates were removed last. */
    public static LocationCallback removedCallback;

    @Implementation
    protected static FusedLocationProviderClient getFusedLocationProviderClient(Context context) {
        Handler[] updates = new Handler[1];
        return standIn(FusedLocationProviderClient.class, (method, args) -> {
            switch (method) {
                case "getLastLocation":
                    return Tasks.forResult(lastLocationKnown ? location : null);
                case "requestLocationUpdates":
                    // Only the overload with a LocationRequest, callback and Looper is handled,
                    // and only the request's interval is read, unlike the real client.
                    LocationCallback callback = (LocationCallback) args[1];
                    updates[0] = new Handler((Looper) args[2]);
                    if (location != null) {
                        LocationResult result = LocationResult.create(Collections.singletonList(location));
                        updates[0].postDelayed(() -> callback.onLocationResult(result), ((LocationRequest) args[0]).getIntervalMillis());
                    }
                    return Tasks.forResult(null);
                case "removeLocationUpdates":
                    removedCallback = (LocationCallback) args[0];
                    // Unlike the real client, which stops only the given callback's updates, all
                    // pending updates are dropped.
                    if (updates[0] != null) {
                        updates[0].removeCallbacksAndMessages(null);
                    }
                    return Tasks.forResult(null);
                default:
                    throw new UnsupportedOperationException(method);
            }
        });
    }

    @Implementation
    protected static SettingsClient getSettingsClient(android.app.Activity activity) {
        return standIn(SettingsClient.class, (method, args) -> {
            // Unlike the real check, the settings request is never read; only whether location is
            // enabled decides the answer.
            if (ForegroundOnlyLocationService.isLocationEnabled(activity)) {
                return Tasks.forResult(new LocationSettingsResponse(new LocationSettingsResult(Status.RESULT_SUCCESS, null)));
            }
            PendingIntent dialog = PendingIntent.getActivity(activity, 0, new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), PendingIntent.FLAG_IMMUTABLE);
            return Tasks.forException(new ResolvableApiException(new Status(LocationSettingsStatusCodes.RESOLUTION_REQUIRED, null, dialog)));
        });
    }

    private interface Answer {
        Task<?> answer(String method, Object[] args);
    }

    private static <T> T standIn(Class<T> type, Answer answer) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type},
                (proxy, method, args) -> answer.answer(method.getName(), args)));
    }
}
