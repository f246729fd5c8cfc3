/*
 * Runs ForegroundOnlyLocationService under Robolectric for a signed-in app. Location fixes come
 * from ShadowLocationServices, addresses from ShadowGeocoderBackend, and saves go to the HTTP
 * server held in AppStart.server. Each test either opens the app or calls onAddressResolved
 * directly. It then reads the events the app posted, the shared preferences, the in-memory User
 * and the server's copy of user 7. setUp signs in before every test and tearDown signs out; the
 * server is stopped only once, after all tests.
 */
package com.mingle.twine.services;

import static com.mingle.twine.AppStart.address;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.location.Address;
import android.location.LocationManager;
import android.os.Looper;

import com.google.gson.Gson;
import com.mingle.twine.AppStart;
import com.mingle.twine.activities.SplashScreenActivity;
import com.mingle.twine.managers.AppPreferences;
import com.mingle.twine.managers.UserDataManager;
import com.mingle.twine.models.User;
import com.mingle.twine.models.eventbus.FetchingLocationEvent;
import com.mingle.twine.models.eventbus.UpdateMeetScreen;
import com.mingle.twine.models.requests.TwineLocation;
import com.mingle.twine.utils.PreferenceUtils;
import com.mingle.stubs.ShadowGeocoderBackend;
import com.mingle.stubs.ShadowLocationServices;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;

import io.reactivex.schedulers.Schedulers;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowLocationServices.class, ShadowGeocoderBackend.class})
public class ForegroundOnlyLocationServiceTest {

    // The address fed to the geocoder path in direct tests. Its country, AR, differs from the
    // user's CL, so a save changes the country.
    private static final Address BUENOS_AIRES = address("Buenos Aires", "Buenos Aires", "C1002", "Argentina", "AR", -34.60, -58.38);

    private final AppStart app = new AppStart();
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws IOException {
        app.signIn();
    }

    @After
    public void tearDown() {
        app.signOut();
    }

    @AfterClass
    public static void stopServer() {
        AppStart.stopServer();
    }

    /** Resolves the address as FetchAddressJob does, then waits for the location save and the looking-for update. */
    private void resolve(Address address) {
        ForegroundOnlyLocationService.Companion.onAddressResolved(address);
        AppStart.drain();
    }

    // Joins the simple class names of posted events with spaces, adding isFetching to each
    // FetchingLocationEvent. One string assertion then checks both the order and the fetching
    // flags; an empty string means nothing was posted.
    private String events() {
        StringBuilder names = new StringBuilder();
        for (Object event : app.events) {
            names.append(event.getClass().getSimpleName()).append(event instanceof FetchingLocationEvent
                    ? "(" + ((FetchingLocationEvent) event).isFetching() + ") " : " ");
        }
        return names.toString().trim();
    }

    // Reads user 7's looking_for_countries from the server as JSON text, so both order and quoting
    // are compared.
    private String serverCountries() {
        return AppStart.server.user(7).get("looking_for_countries").toString();
    }

    @Test
    public void startSavesTheLocationFix() throws InterruptedException {
        app.open();
        app.await(UpdateMeetScreen.class);
        AppStart.drain();

        // With a known last location, opening the app is expected to post four events in order:
        // fetching on, the resolved TwineLocation, fetching off, then UpdateMeetScreen. drain lets
        // background work finish before the stores are read.
        assertEquals("FetchingLocationEvent(true) TwineLocation FetchingLocationEvent(false) UpdateMeetScreen", events());
        assertEquals("Buenos Aires, Argentina", app.await(TwineLocation.class).displayName);
        // After a save, the app preferences file is expected to hold exactly these three keys,
        // compared through the map's toString.
        assertEquals("{country_code=AR, location_label=Argentina, location=Buenos Aires, Argentina}",
                context.getSharedPreferences(AppPreferences.NAME, Context.MODE_PRIVATE).getAll().toString());
        // The save also flags the meet screen for a refresh in the PreferenceUtils file.
        assertTrue(context.getSharedPreferences(PreferenceUtils.NAME, Context.MODE_PRIVATE).getBoolean(PreferenceUtils.NEEDS_MEET_REFRESH, false));
        User user = UserDataManager.getInstance().getUser();
        assertEquals("Buenos Aires, Argentina", user.getLocation());
        // A single other country gives way to the new one.
        assertEquals("[\"AR\"]", serverCountries());
        assertEquals("AR", AppStart.server.user(7).get("country_code").getAsString());
        // savedUser returns what the app persisted for user 7, a copy separate from the in-memory
        // User. It too must show the new country and location.
        User saved = new Gson().fromJson(AppStart.savedUser(7), User.class);
        assertEquals("[AR]", saved.getLookingForCountries().toString());
        assertEquals("Buenos Aires, Argentina", saved.getLocation());
    }

    @Test
    public void aFixFromTheUpdateCallbackIsSaved() throws InterruptedException {
        // With no last location known, the fix must come from the update callback. idleFor
        // advances the main looper's clock by 60 seconds so scheduled callbacks get to run.
        ShadowLocationServices.lastLocationKnown = false;
        app.open();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        app.await(UpdateMeetScreen.class);
        assertEquals("Buenos Aires, Argentina", app.await(TwineLocation.class).displayName);
        assertEquals("AR", AppStart.server.user(7).get("country_code").getAsString());
    }

    @Test
    public void grantingThePermissionStartsTheLocationJob() throws InterruptedException {
        // With fine location denied, opening the app posts no events. The job starts only after
        // onRequestPermissionsResult reports the permission granted under request code 3002.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        app.open();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("", events());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        app.activity.get().onRequestPermissionsResult(3002, new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals("Buenos Aires, Argentina", app.await(TwineLocation.class).displayName);
        // the save ends here, not in the next test
        app.await(UpdateMeetScreen.class);
    }

    @Test
    public void unbindingShowsTheNotificationWhoseStopActionEndsTheService() throws InterruptedException {
        app.open();
        app.await(UpdateMeetScreen.class);
        // The activity is paused and stopped, then the service is unbound. The service is expected
        // to go into the foreground at this point, with a notification.
        app.activity.pause().stop();
        app.service.unbind();

        Notification notification = shadowOf(app.service.get()).getLastForegroundNotification();
        assertEquals("Twine", notification.extras.getString(Notification.EXTRA_TITLE));
        // The notification text is the fix's latitude and longitude in parentheses, with one
        // decimal each.
        assertEquals("(-34.6, -58.4)", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("Open app", notification.actions[0].title);
        assertEquals(SplashScreenActivity.class.getName(),
                shadowOf(notification.actions[0].actionIntent).getSavedIntent().getComponent().getClassName());
        assertEquals("Stop", notification.actions[1].title);

        // Rebinding is expected to take the service out of the foreground again.
        app.service.rebind();
        assertTrue(shadowOf(app.service.get()).isForegroundStopped());

        // Replaying the Stop action's saved intent as a start command must remove the location
        // callback and make the service stop itself. Idling the main looper runs the posted work
        // before these checks.
        app.service.withIntent(shadowOf(notification.actions[1].actionIntent).getSavedIntent()).startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(ShadowLocationServices.removedCallback);
        assertTrue(shadowOf(app.service.get()).isStoppedBySelf());
    }

    @Test
    public void unbindingDuringAConfigurationChangeShowsNoNotification() {
        // With no location in the shadow, no fix arrives. The configuration change before the
        // unbind is expected to suppress the foreground notification.
        ShadowLocationServices.location = null;
        app.open();
        app.service.get().onConfigurationChanged(new Configuration());
        app.activity.pause().stop();
        app.service.unbind();

        assertNull(shadowOf(app.service.get()).getLastForegroundNotification());
    }

    @Test
    public void locationOffAsksForTheSettingsDialog() {
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // isLocationEnabled is expected true with the default shadow providers. It stays true
        // while either GPS or network is on, and is false only with both off.
        assertTrue(ForegroundOnlyLocationService.isLocationEnabled(context));
        app.open();
        shadowOf(Looper.getMainLooper()).idle();
        // With location on but the permission denied, the activity requests the permission, not
        // the settings dialog.
        assertNull(shadowOf(app.activity.get()).getLastIntentSenderRequest());
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION,
                shadowOf(app.activity.get()).getLastRequestedPermission().requestedPermissions[0]);

        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        assertTrue(ForegroundOnlyLocationService.isLocationEnabled(context));
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        assertFalse(ForegroundOnlyLocationService.isLocationEnabled(context));
        // Reopening with both providers off is expected to start the settings resolution under
        // request code 3001, and still to post no events.
        app.open();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3001, shadowOf(app.activity.get()).getLastIntentSenderRequest().requestCode);
        assertEquals("", events());
    }

    @Test
    public void withoutAUserWhileASaveIsPendingOrWhenItFailsOnlyTheFetchingStateEnds() throws InterruptedException {
        // With a null user, resolving is expected to post the TwineLocation and end the fetching
        // state, without saving anything.
        UserDataManager.getInstance().setUser(null);
        resolve(BUENOS_AIRES);
        assertEquals("TwineLocation FetchingLocationEvent(false)", events());

        UserDataManager.getInstance().setUser(new Gson().fromJson(AppStart.USER, User.class));
        app.events.clear();
        // While the gate holds an io() task open, two resolves in a row are expected to post two
        // TwineLocation events but only one fetching-off. The server still holds CL afterwards, so
        // the save has not run by then.
        CountDownLatch gate = new CountDownLatch(1);
        Schedulers.io().scheduleDirect(() -> {
            try {
                gate.await();
            } catch (InterruptedException ignored) {
            }
        });
        ForegroundOnlyLocationService.Companion.onAddressResolved(BUENOS_AIRES);
        ForegroundOnlyLocationService.Companion.onAddressResolved(BUENOS_AIRES);
        assertEquals("TwineLocation TwineLocation FetchingLocationEvent(false)", events());
        assertEquals("CL", AppStart.server.user(7).get("country_code").getAsString());
        // Releasing the gate and resolving with drain lets the pending work finish. That keeps its
        // events out of the next case's list.
        gate.countDown();
        resolve(BUENOS_AIRES);

        // A save that the server refuses, for a user it does not know, ends the fetching state too.
        UserDataManager.getInstance().setUser(new Gson().fromJson(AppStart.USER.replace("\"id\":7", "\"id\":8"), User.class));
        app.events.clear();
        resolve(BUENOS_AIRES);
        assertFalse(app.await(FetchingLocationEvent.class).isFetching());
        assertEquals("TwineLocation FetchingLocationEvent(false)", events());
    }

    @Test
    public void aNullAddressOnlyEndsTheFetchingState() {
        // A null address posts no TwineLocation, only the end of fetching.
        resolve(null);
        assertEquals("FetchingLocationEvent(false)", events());
    }

    @Test
    public void withoutAGeocoderTheUserIsWarned() {
        // With no geocoder present, requestAddressFromLocation is expected to show the toast and
        // end fetching, with no TwineLocation posted.
        ShadowGeocoderBackend.present = false;
        ForegroundOnlyLocationService service = Robolectric.buildService(ForegroundOnlyLocationService.class).create().get();
        service.requestAddressFromLocation(AppStart.location(-34.6, -58.4));
        assertEquals("Your location could not be found", ShadowToast.getTextOfLatestToast());
        assertEquals("FetchingLocationEvent(false)", events());
    }

    @Test
    public void theNewCountryJoinsSeveralLookingForCountriesOnce() {
        // The user looks for CL and PE, and resolving to AR is expected to append AR after them. A
        // second, identical resolve posts no UpdateMeetScreen, and AR is not added twice.
        String user = AppStart.USER.replace("[\"CL\"]", "[\"CL\",\"PE\"]");
        AppStart.server.putUser(user);
        UserDataManager.getInstance().setUser(new Gson().fromJson(user, User.class));
        resolve(BUENOS_AIRES);
        assertEquals("[\"CL\",\"PE\",\"AR\"]", serverCountries());

        app.events.clear();
        resolve(BUENOS_AIRES);
        assertEquals("TwineLocation FetchingLocationEvent(false)", events());
    }

    @Test
    public void addressesReadByCountry() {
        // No user is set, so these resolves only post events. The display names show how each
        // address is read. With a city, state and country name it gives all three; for CL, only
        // city and country. With no city and no country name it gives state and country code. With
        // nothing at all, it gives an empty name.
        UserDataManager.getInstance().setUser(null);
        resolve(address("Austin", "Texas", "78701", "United States", "US", 30.27, -97.74));
        resolve(address("Santiago", "Santiago Metropolitan", null, "Chile", "CL", -33.45, -70.66));
        resolve(address(null, "Mendoza", null, null, "AR", -32.89, -68.83));
        resolve(address(null, null, null, null, null, 0, 0));
        StringBuilder names = new StringBuilder();
        for (Object event : app.events) {
            if (event instanceof TwineLocation) {
                names.append(((TwineLocation) event).displayName).append(" | ");
            }
        }
        assertEquals("Austin, Texas, United States | Santiago, Chile | Mendoza, AR |  | ", names.toString());
    }
}
