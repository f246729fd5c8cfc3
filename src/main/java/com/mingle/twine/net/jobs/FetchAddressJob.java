/*
 * Turns coordinates into an address on one background thread; schedule queues a lookup and
 * remembers it, and cancel reaches only that remembered lookup.
 */
package com.mingle.twine.net.jobs;

import android.location.Address;
import android.location.Geocoder;

import com.mingle.twine.TwineApplication;
import com.mingle.twine.services.ForegroundOnlyLocationService;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import timber.log.Timber;

/**
 * Resolves a location to an address off the main thread and hands the first address, or null,
 * to ForegroundOnlyLocationService.onAddressResolved.
 */
public class FetchAddressJob {

    /**
     * A single worker runs lookups one after another in submission order, so two lookups never
     * overlap.
     */
    private static final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Overwritten by every schedule call, so lookups queued earlier can no longer be cancelled.
     */
    private static Future<?> pending;

    public static synchronized void schedule(double latitude, double longitude) {
        pending = executor.submit(() -> {
            Address address = null;
            try {
                List<Address> addresses = new Geocoder(TwineApplication.getInstance()).getFromLocation(latitude, longitude, 1);
                if (addresses != null && !addresses.isEmpty()) {
                    address = addresses.get(0);
                }
            } catch (IOException e) {
                Timber.tag("FetchAddressJob").e(e);
            }
            // Also reached after an empty result or an IOException, both of which hand null.
            ForegroundOnlyLocationService.Companion.onAddressResolved(address);
        });
    }

    public static synchronized void cancel() {
        if (pending != null) {
            // false lets a lookup that is already running finish and report; only one not yet
            // started is dropped.
            pending.cancel(false);
        }
    }
}
