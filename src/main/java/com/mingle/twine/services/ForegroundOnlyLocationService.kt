/*
 * Fetches one location fix, turns it into an address and saves it to the user's profile, showing
 * an ongoing notification while no client is bound. A bound client calls
 * subscribeToLocationUpdates. That starts the service, posts FetchingLocationEvent(true) and asks
 * the fused provider for both the cached fix and fresh updates; the first update removes the
 * updates and stops the service. Each fix goes to requestAddressFromLocation, which schedules
 * FetchAddressJob. The static onAddressResolved takes a resolved Address, builds a display name,
 * posts it and hands it to saveLocation. Bind, rebind and unbind move the service in and out of
 * the foreground, and configurationChanging keeps it in the background across a configuration
 * change.
 */
package com.mingle.twine.services

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.IntentSender
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.Color
import android.location.Address
import android.location.Geocoder
import android.location.Location
import android.location.LocationManager
import android.os.Binder
import android.os.Build
import android.os.IBinder
import android.os.Looper
import android.text.TextUtils
import android.widget.Toast

import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat

import com.google.android.gms.common.api.ResolvableApiException
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.LocationSettingsRequest
import com.mingle.ChileanCupid.R
import com.mingle.twine.TwineApplication
import com.mingle.twine.activities.SplashScreenActivity
import com.mingle.twine.models.eventbus.FetchingLocationEvent
import com.mingle.twine.models.eventbus.UpdateMeetScreen
import com.mingle.twine.models.requests.TwineLocation
import com.mingle.twine.net.jobs.FetchAddressJob
import com.mingle.twine.room.UserDatabase
import com.mingle.twine.managers.AppPreferences
import com.mingle.twine.managers.UserDataManager
import com.mingle.twine.managers.UserRepository
import com.mingle.twine.utils.CollectionUtils
import com.mingle.twine.utils.PreferenceUtils
import com.uber.autodispose.AutoDispose
import com.uber.autodispose.ScopeProvider

import java.util.ArrayList
import java.util.Locale
import java.util.concurrent.TimeUnit

import io.reactivex.disposables.Disposable

import org.greenrobot.eventbus.EventBus

import timber.log.Timber

/**
 * Runs as both a started and a bound service: the explicit start lets it outlive its clients, and
 * the binding decides whether it sits in the foreground.
 */
class ForegroundOnlyLocationService : Service() {


    /**
     * Set by onConfigurationChanged and cleared on each bind or rebind. While true, onUnbind
     * leaves the service in the background, so a client that unbinds and rebinds across a rotation
     * does not briefly promote it.
     */
    private var configurationChanging = false
    /**
     * True only between onUnbind promoting the service and the next bind or rebind; the location
     * callback refreshes the notification only then, so nothing is posted while a client is bound.
     */
    private var foregroundStarted = false
    private lateinit var notificationManager: NotificationManager
    private lateinit var fusedLocationProviderClient: FusedLocationProviderClient
    private lateinit var locationRequest: LocationRequest
    private lateinit var locationCallback: LocationCallback
    /**
     * Returned from onBind and onRebind's binding; one instance serves every client.
     */
    private val binder = LocalBinder()
    // The current location.
    private var lastLocation: Location? = null

    companion object {
        /**
         * Static so the companion's onAddressResolved and saveLocation can use it without a
         * service instance; holds the last updateLocation subscription and blocks a second one
         * while that one is still running.
         */
        private var locationDisposable: Disposable? = null

        /**
         * Shared by startForeground and notify, so each location update replaces the foreground
         * notification rather than adding a new one.
         */
        private const val NOTIFICATION_ID = 12345678
        private const val NOTIFICATION_CHANNEL_ID = "foreground_only_location_channel_01"
        /**
         * Marks the intent sent by the notification's stop action; onStartCommand reads it to end
         * tracking.
         */
        private const val EXTRA_CANCEL_LOCATION_TRACKING_FROM_NOTIFICATION =
            "com.mingle.extra.CANCEL_LOCATION_TRACKING_FROM_NOTIFICATION"

        /**
         * Returns true if either the GPS or the network provider is enabled, so a device with only
         * network location counts as enabled.
         */
        @JvmStatic
        fun isLocationEnabled(context: Context): Boolean {
            val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
            return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
        }

        /**
         * Asks Play services whether the device settings satisfy a high-accuracy request. If they
         * do not and the failure is resolvable, it shows the system dialog to change them, and the
         * outcome arrives in the activity's result callback under request code 3001. A failure
         * that cannot be resolved, or an intent that cannot be sent, is dropped without notice.
         */
        @JvmStatic
        fun requestLocationSettings(activity: Activity) {
            val locationRequest = LocationRequest.create().apply {
                setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)
            }
            val locationSettingsRequest = LocationSettingsRequest.Builder().apply {
                addLocationRequest(locationRequest)
                setAlwaysShow(true)
            }.build()
            val locationSettingsResponse = LocationServices.getSettingsClient(activity).checkLocationSettings(locationSettingsRequest)
            locationSettingsResponse.addOnSuccessListener {
                // Location settings are already satisfied.
            }
            locationSettingsResponse.addOnFailureListener { exception ->
                if (exception is ResolvableApiException) {
                    try {
                        exception.startResolutionForResult(activity, 3001)
                    } catch (ignore: IntentSender.SendIntentException) {
                    }

                }
            }
        }

        /**
         * Turns a geocoded Address into a TwineLocation and a display name; a null address just
         * ends the fetch by posting FetchingLocationEvent(false). Missing fields become empty
         * strings, and an empty country name falls back to the country code.
         */
        fun onAddressResolved(address: Address?) {
            address?.let {
                val city = it.locality ?: ""
                val zip = it.postalCode ?: ""
                val state = it.adminArea ?: ""
                var country = it.countryName ?: ""
                val countryCode = it.countryCode ?: ""

                if (TextUtils.isEmpty(country)) {
                    country = countryCode
                }

                // US addresses show city, state and country; others show the city, or the state
                // when the city is empty, then the country. For example, an empty city, state
                // Bavaria and country Germany give the parts Bavaria and Germany. The comparison
                // ignores case and is false when the code is null.
                val parts = if ("US".equals(it.countryCode, true))
                    arrayOf(city, state, country)
                else
                    arrayOf(if (TextUtils.isEmpty(city)) state else city, country)


                // Joins the non-empty parts with a comma and a space, so Austin, Texas and United
                // States give "Austin, Texas, United States".
                val builder = StringBuilder()
                for (i in parts.indices) {
                    val part = parts[i]
                    if (!TextUtils.isEmpty(part)) {
                        if (i >= parts.size - 1)
                            builder.append(part)
                        else
                            builder.append(part).append(", ")
                    }
                }

                // Keeps the raw fields, including the zip code that the display name never uses.
                val twineLocation = TwineLocation(TwineApplication.getInstance())
                twineLocation.locality = city
                twineLocation.adminArea = state
                twineLocation.postalCode = zip
                twineLocation.countryCode = countryCode
                twineLocation.latitude = it.latitude
                twineLocation.longitude = it.longitude

                val location = builder.toString()
                if (!TextUtils.isEmpty(location)) {
                    twineLocation.displayName = location
                } else {
                    twineLocation.displayName = country
                }
                // Posts the location before it is saved, so listeners see the new place even if
                // the server update is skipped or fails.
                EventBus.getDefault().post(twineLocation)
                saveLocation(twineLocation, country)
            } ?: EventBus.getDefault().post(FetchingLocationEvent(false))
        }

        /**
         * Sends the location to the server, then updates the cached user, the stored preferences
         * and the countries the user looks for. A call is dropped, posting only
         * FetchingLocationEvent(false), when there is no user or an earlier updateLocation
         * subscription is still active. The country argument is the name used for the location
         * label.
         */
        @SuppressLint("CheckResult")
        private fun saveLocation(twineLocation: TwineLocation, country: String) {
            val user = UserDataManager.getInstance().user
            // A Disposable from subscribe reports disposed once its stream ends, so this only
            // blocks while a request is pending.
            if (user != null && (locationDisposable == null || locationDisposable!!.isDisposed)) {
                locationDisposable = UserRepository.getInstance().updateLocation(user.id, twineLocation).subscribe({
                    user.countryCode = twineLocation.countryCode
                    val context = TwineApplication.getInstance()
                    AppPreferences.getInstance().setCountryCode(context, twineLocation.countryCode)
                    // With both a display name and a country, the label is the country and the
                    // location is the display name. Otherwise both fall back to the name the JVM
                    // locale gives for the country code, and nothing is stored if that name is
                    // empty.
                    when {
                        !TextUtils.isEmpty(twineLocation.displayName) && !TextUtils.isEmpty(country) -> {
                            AppPreferences.getInstance().setLocationLabel(context, country)
                            AppPreferences.getInstance().setLocation(context, twineLocation.displayName)
                            user.location = twineLocation.displayName
                        }
                        twineLocation.countryCode != null -> {
                            val locale = Locale("", twineLocation.countryCode)
                            if (!TextUtils.isEmpty(locale.displayCountry)) {
                                AppPreferences.getInstance().setLocationLabel(context, locale.displayCountry)
                                AppPreferences.getInstance().setLocation(context, locale.displayCountry)
                                user.location = locale.displayCountry
                            }
                        }
                    }
                    EventBus.getDefault().post(FetchingLocationEvent(false))
                    var countries: ArrayList<String>? = user.lookingForCountries
                    // The list is replaced, not extended, when it is missing or holds one
                    // different country. A user looking only at CL who moves to AR ends up with
                    // just AR, while CL and PE become CL, PE and AR.
                    if (countries == null || (countries.size == 1 && !CollectionUtils.isEqualValue(countries[0], twineLocation.countryCode))) {
                        countries = ArrayList()
                    }
                    if (!countries.contains(twineLocation.countryCode)) {
                        // Copied before the add, because countries may be the very list held by
                        // user and is changed in place.
                        val previousCountries = user.lookingForCountries?.let { ArrayList(it) }
                        countries.add(twineLocation.countryCode)
                        user.lookingForCountries = countries
                        // This second request runs only when the country is new; when the code is
                        // already listed, nothing more is sent.
                        val updateLookingForCountries = UserRepository.getInstance().updateLookingForCountries(user.id, user)
                        // Bound to ScopeProvider.UNBOUND, so no lifecycle disposes the request and
                        // it runs to its end.
                        updateLookingForCountries.`as`(AutoDispose.autoDisposable(ScopeProvider.UNBOUND))
                            .subscribe({ updatedUser ->
                                UserDatabase.INSTANCE!!.saveUser(updatedUser)
                                EventBus.getDefault().post(UpdateMeetScreen())
                                PreferenceUtils.getInstance().setNeedsMeetRefresh(true)
                            }, { throwable ->
                                // The list goes back as it was, so the next save sends the code again.
                                user.lookingForCountries = previousCountries
                                throwable.printStackTrace()
                            })
                    }
                }, { throwable ->
                    throwable.printStackTrace()
                    // A failed location update still ends the fetch for listeners.
                    EventBus.getDefault().post(FetchingLocationEvent(false))
                })
            } else {
                EventBus.getDefault().post(FetchingLocationEvent(false))
            }
        }

    }

    /**
     * Builds the ongoing notification shown while the service is in the foreground, with the
     * coordinates of the given fix as text or a placeholder string when it is null. Its two
     * actions either open the splash screen or send this service the cancel extra, which
     * onStartCommand turns into stopping the updates and the service.
     */
    private fun generateNotification(location: Location?): Notification {
        Timber.tag("LocationService")
            .d("generateNotification()")

        // Main steps for building a notification:
        //     - Create a Notification channel for Android Oreo and above
        //     - Build the notification with NotificationCompat.Builder
        val titleText = if (location == null) {
            getString(R.string.tw_location_unknown)
        } else {
            formatLocation(location)
        }
        val title = getString(R.string.tw_app_name)

        // 1. Create Notification Channel for Android Oreo and above
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val name = title // The user-visible name of the channel.
            val notificationChannel = NotificationChannel(
                NOTIFICATION_CHANNEL_ID,
                name,
                NotificationManager.IMPORTANCE_DEFAULT
            )
            // Adds NotificationChannel to system. Attempting to create an existing notification
            // channel with its original values performs no operation, so it's safe to perform the
            // below sequence.
            notificationManager.createNotificationChannel(notificationChannel)
        }

        // 2. Build the notification style.
        val bigTextStyle = NotificationCompat.BigTextStyle()
            .bigText(titleText)
            .setBigContentTitle(title)

        // 3. Set up main Intent/Pending Intents for notification.
        val launchActivityIntent = Intent(this, SplashScreenActivity::class.java)

        val cancelIntent = Intent(this, ForegroundOnlyLocationService::class.java)
        cancelIntent.putExtra(EXTRA_CANCEL_LOCATION_TRACKING_FROM_NOTIFICATION, true)

        // FLAG_UPDATE_CURRENT keeps the extra in any existing pending intent current; both pending
        // intents use request code 0, but one targets a service and the other an activity.
        val servicePendingIntent = PendingIntent.getService(
            this, 0, cancelIntent,
            PendingIntent.FLAG_UPDATE_CURRENT
        )

        val activityPendingIntent = PendingIntent.getActivity(
            this, 0,
            launchActivityIntent, 0
        )

        // 4. Build the notification.
        // Notification Channel Id is ignored for Android pre O (26).
        val notificationCompatBuilder =
            NotificationCompat.Builder(
                applicationContext, NOTIFICATION_CHANNEL_ID
            )

        return notificationCompatBuilder
            .setStyle(bigTextStyle)
            .setContentTitle(title)
            .setContentText(titleText)
            .setSmallIcon(R.mipmap.tw_app_icon)
            .setColor(Color.WHITE)
            .setOngoing(true)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .addAction(
                R.drawable.tw_ic_open,
                getString(R.string.tw_location_open_app),
                activityPendingIntent
            )
            .addAction(
                R.drawable.tw_ic_close,
                getString(R.string.tw_location_stop_receiving),
                servicePendingIntent
            )
            .build()
    }

    /**
     * Renders a fix as "(latitude, longitude)"; generateNotification never passes null, since it
     * handles that case first.
     */
    private fun formatLocation(location: Location?): String {
        return location?.let {
            "(${it.latitude}, ${it.longitude})"
        } ?: "Unknown location"
    }

    /**
     * Hands a fix to FetchAddressJob for reverse geocoding. A null fix does nothing, and a device
     * without a Geocoder gets a toast and an ended fetch instead of a scheduled job.
     */
    fun requestAddressFromLocation(location: Location?) {
        location?.let {
            if (!Geocoder.isPresent()) {
                Toast.makeText(applicationContext, R.string.tw_setting_unknown_location, Toast.LENGTH_LONG).show()
                EventBus.getDefault().post(FetchingLocationEvent(false))
                return
            }
            FetchAddressJob.schedule(it.latitude, it.longitude)
        }
    }

    /**
     * Needs fine location permission and returns without posting any event when it is missing, so
     * a caller waiting for FetchingLocationEvent(false) gets none. Both the cached fix and the
     * first fresh update lead to an address request, so one call can schedule two lookups.
     */
    fun subscribeToLocationUpdates() {
        Timber.tag("LocationService")
            .d("subscribeToLocationUpdates()")

        if (ContextCompat.checkSelfPermission(TwineApplication.getInstance(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return
        }

        // Binding to this service doesn't trigger onStartCommand(), so start it explicitly.
        startService(Intent(applicationContext, ForegroundOnlyLocationService::class.java))

        try {
            EventBus.getDefault().post(FetchingLocationEvent(true))
            // The cached fix may be null when the provider has none; then only the fresh update
            // below leads to an address lookup.
            fusedLocationProviderClient.lastLocation.addOnCompleteListener {
                if (it.isSuccessful) {
                    lastLocation = it.result
                    // Read location results.
                    lastLocation?.let { location ->
                        requestAddressFromLocation(location)
                    }

                }
            }

            // Updates are delivered on the main looper, so the callback, and the notification and
            // job calls it makes, run on the main thread.
            fusedLocationProviderClient.requestLocationUpdates(
                locationRequest,
                locationCallback, Looper.getMainLooper()
            )
        } catch (unlikely: SecurityException) {

            Timber.tag("LocationService")
                .e("Lost location permissions. Couldn't remove updates. $unlikely")
            // Ends the fetch for listeners, since no fix will arrive.
            EventBus.getDefault().post(FetchingLocationEvent(false))
        }

    }

    /**
     * Cancels any pending address job and removes the update callback. The service stops only
     * after the removal succeeds; a failed removal leaves it running.
     */
    fun unsubscribeToLocationUpdates() {
        Timber.tag("LocationService")
            .d("unsubscribeToLocationUpdates()")
        try {
            FetchAddressJob.cancel()
            fusedLocationProviderClient.removeLocationUpdates(locationCallback).addOnCompleteListener {
                if (it.isSuccessful) {
                    Timber.tag("LocationService")
                        .d("Location Callback removed.")
                    stopSelf()
                } else {
                    Timber.tag("LocationService")
                        .d( "Failed to remove Location Callback.")
                }
            }

        } catch (unlikely: SecurityException) {
            Timber.tag("LocationService")
                .e("Lost location permissions. Couldn't remove updates. $unlikely")

        }

    }

    /**
     * Each bind also clears both flags, so the next unbind decides afresh whether to promote the
     * service.
     */
    override fun onBind(intent: Intent): IBinder {
        // A client bound to the service, so it no longer runs in the foreground.
        Timber.tag("LocationService")
            .d("onBind()")
        stopForeground(true)
        foregroundStarted = false
        configurationChanging = false
        return binder
    }

    /**
     * Only records the change; the flag is read by the next onUnbind and reset by the next bind or
     * rebind.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        configurationChanging = true
    }

    /**
     * Sets up the clients, request and callback that subscribe and unsubscribe rely on; onCreate
     * runs before onBind hands out the binder, so a bound client never sees them uninitialised.
     */
    override fun onCreate() {
        Timber.tag("LocationService")
            .d("onCreate()")
        notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        fusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(this)
        // Initialize the LocationRequest.
        locationRequest = LocationRequest.create().apply {
            // Asks for a fix every 60 seconds, accepts one as often as every 30 seconds and lets
            // the provider batch results for up to 2 minutes. Since the callback removes updates
            // after its first result, only that first delivery is used.
            setInterval(TimeUnit.SECONDS.toMillis(60))
            setFastestInterval(TimeUnit.SECONDS.toMillis(30))
            setMaxWaitTime(TimeUnit.MINUTES.toMillis(2))
            setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)
        }
        // Initialize the LocationCallback.
        locationCallback = object : LocationCallback() {
            override fun onLocationResult(locationResult: LocationResult) {
                super.onLocationResult(locationResult)
                // The result's lastLocation is its newest fix, which may be null.
                val location: Location? = locationResult.lastLocation
                lastLocation = location

                // Updates notification content while this service runs in the foreground.
                if (foregroundStarted) {
                    notificationManager
                        .notify(
                            NOTIFICATION_ID,
                            generateNotification(lastLocation)
                        )
                }

                // One result is enough, so updates are removed after the first callback. On
                // success the service stops itself. Removing them first drops only an older
                // address lookup, not the one this fix requests.
                unsubscribeToLocationUpdates()
                requestAddressFromLocation(lastLocation)
            }
        }
    }

    override fun onDestroy() {
        Timber.tag("LocationService")
            .d("onDestroy()")
    }

    /**
     * Mirrors onBind for a client that binds again after onUnbind returned true.
     */
    override fun onRebind(intent: Intent) {
        Timber.tag("LocationService")
            .d("onRebind()")
        stopForeground(true)
        foregroundStarted = false
        configurationChanging = false
        super.onRebind(intent)
    }

    /**
     * Handles the explicit start in subscribeToLocationUpdates and the notification's stop action;
     * only the latter carries the extra. The stop path also calls stopSelf at once rather than
     * waiting for the update removal to finish.
     */
    override fun onStartCommand(intent: Intent, flags: Int, startId: Int): Int {
        Timber.tag("LocationService")
            .d("onStartCommand()")

        val cancelLocationTrackingFromNotification =
            intent.getBooleanExtra(EXTRA_CANCEL_LOCATION_TRACKING_FROM_NOTIFICATION, false)

        if (cancelLocationTrackingFromNotification) {
            unsubscribeToLocationUpdates()
            stopSelf()
        }
        // Tells the system to not try to recreate the service after it has been killed.
        return START_NOT_STICKY
    }

    override fun onUnbind(intent: Intent): Boolean {
        // Called when the last client unbinds from this service. If this happens during a
        // configuration change, we do nothing. Otherwise, this service runs in the foreground.
        Timber.tag("LocationService")
            .d("onUnbind()")
        if (!configurationChanging) {
            Timber.d("Start foreground service")
            // Builds the notification from the last fix, so it shows the placeholder text when no
            // fix has arrived yet.
            startForeground(NOTIFICATION_ID, generateNotification(lastLocation))
            foregroundStarted = true
        }

        // Ensures onRebind() is called when a client binds again.
        return true
    }

    /**
     * Class used for the client Binder.  Since this service runs in the same process as its
     * clients, we don't need to deal with IPC.
     */
    inner class LocalBinder : Binder() {
        /**
         * Gives a bound client the running service instance, so it can call subscribe and
         * unsubscribe directly.
         */
        val service: ForegroundOnlyLocationService
            get() = this@ForegroundOnlyLocationService
    }

}
