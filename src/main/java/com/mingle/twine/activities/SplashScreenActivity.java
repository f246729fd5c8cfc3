/*
 * Asks for the location settings and the fine location permission in onCreate, then binds
 * ForegroundOnlyLocationService between onStart and onStop. Once the binding connects, the service
 * starts location updates. A later grant of the permission starts them again through the same
 * bound service.
 */
package com.mingle.twine.activities;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.IBinder;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.mingle.twine.services.ForegroundOnlyLocationService;

/**
 * The launcher screen: it checks the location settings and permission, and has the location
 * service fetch the location while it is shown.
 */
public class SplashScreenActivity extends Activity {

    private static final int REQUEST_LOCATION_PERMISSION = 3002;

    /**
     * Set only while bound: it is null before the connection arrives and after a disconnect.
     */
    private ForegroundOnlyLocationService locationService;

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            locationService = ((ForegroundOnlyLocationService.LocalBinder) service).getService();
            locationService.subscribeToLocationUpdates();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Android calls this when the service's process dies, not on unbindService, so the
            // field is cleared here.
            locationService = null;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!ForegroundOnlyLocationService.isLocationEnabled(this)) {
            ForegroundOnlyLocationService.requestLocationSettings(this);
        }
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_LOCATION_PERMISSION);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // A granted permission starts the fetch that onServiceConnected could not.
        if (requestCode == REQUEST_LOCATION_PERMISSION && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED && locationService != null) {
            // grantResults is empty when the request was interrupted, hence the length check
            // before index 0 is read; the null check covers a grant that arrives before the
            // binding connects, when onServiceConnected subscribes on its own.
            locationService.subscribeToLocationUpdates();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Paired with unbindService in onStop, so the binding lasts only while the screen is
        // visible; BIND_AUTO_CREATE creates the service if it is not running.
        bindService(new Intent(this, ForegroundOnlyLocationService.class), connection, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onStop() {
        // Unbinding does not trigger onServiceDisconnected, so locationService keeps its last
        // value after this.
        unbindService(connection);
        super.onStop();
    }
}
