/*
 * Runs the app's start under Robolectric for a signed-in user: signIn loads one user into
 * UserDataManager and the API server, grants fine location, and resets the shadowed location
 * services and geocoder to one fix and one matching place. open creates the location service and
 * binds it to SplashScreenActivity. start then waits for UpdateMeetScreen, drains the API calls,
 * and waits for the posted TwineLocation. It prints the preferences, the server's and the
 * database's copy of the user, the EventBus events, and the service's foreground notification
 * after unbinding, asserting nothing. The server is built once per class and stopped in
 * stopServer.
 */
package com.mingle.twine;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.location.Address;
import android.location.Location;
import android.os.Looper;

import com.google.gson.Gson;
import com.mingle.ChileanCupid.R;
import com.mingle.twine.activities.SplashScreenActivity;
import com.mingle.twine.managers.AppPreferences;
import com.mingle.twine.managers.UserDataManager;
import com.mingle.twine.models.User;
import com.mingle.twine.models.eventbus.FetchingLocationEvent;
import com.mingle.twine.models.eventbus.UpdateMeetScreen;
import com.mingle.twine.models.requests.TwineLocation;
import com.mingle.twine.room.UserDatabase;
import com.mingle.twine.services.ForegroundOnlyLocationService;
import com.mingle.twine.utils.PreferenceUtils;
import com.mingle.stubs.ApiServerStandIn;
import com.mingle.stubs.ShadowGeocoderBackend;
import com.mingle.stubs.ShadowLocationServices;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import io.reactivex.Completable;
import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.Schedulers;

/**
 * The app's start under Robolectric: `mvn -B -o test -Dtest=AppStart`. A signed-in user opens the
 * app at SplashScreenActivity on a device in Buenos Aires; the stand-ins in stubs/ play Google Play
 * services, the geocoder and the API server. It prints what the location job did.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowLocationServices.class, ShadowGeocoderBackend.class})
public class AppStart {

    // Loaded into both the server and UserDataManager; its id 7 is the one the server and
    // UserDatabase are later read with.
    public static final String USER = "{\"id\":7,\"name\":\"Ana\",\"country_code\":\"CL\","
            + "\"location\":\"Santiago, Chile\",\"looking_for_countries\":[\"CL\"]}";

    public static ApiServerStandIn server;
    // A synchronized list because events can be posted from background threads; await also locks
    // it while iterating, since the wrapper does not guard iteration.
    public final List<Object> events = Collections.synchronizedList(new ArrayList<>());
    public ActivityController<SplashScreenActivity> activity;
    public ServiceController<ForegroundOnlyLocationService> service;

    @Before
    public void signIn() throws IOException {
        Application app = RuntimeEnvironment.getApplication();
        // Static and created once, so tests of the class share one server at the app's configured
        // API base URL.
        if (server == null) {
            server = new ApiServerStandIn(app.getString(R.string.tw_api_base_url));
        }
        server.putUser(USER);
        UserDataManager.getInstance().setUser(new Gson().fromJson(USER, User.class));
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // The shadow fields are static and outlive a test, so each is reset here: the geocoder is
        // present with exactly one place, the last location is known, and no removed callback is
        // recorded.
        ShadowGeocoderBackend.present = true;
        ShadowGeocoderBackend.places.clear();
        ShadowGeocoderBackend.places.add(address("Buenos Aires", "Buenos Aires", "C1002", "Argentina", "AR", -34.60, -58.38));
        ShadowLocationServices.location = location(-34.6, -58.4);
        ShadowLocationServices.lastLocationKnown = true;
        ShadowLocationServices.removedCallback = null;
        EventBus.getDefault().register(this);
        // The API calls run one after another, so a run can wait for them all.
        RxJavaPlugins.setIoSchedulerHandler(scheduler -> Schedulers.single());
    }

    @After
    public void signOut() {
        EventBus.getDefault().unregister(this);
        // Restores the io scheduler handler set in signIn, along with every other Rx hook.
        RxJavaPlugins.reset();
        UserDatabase.INSTANCE.close();
    }

    @AfterClass
    public static void stopServer() {
        // Runs once after all tests; clearing the field lets a later run build a new server in
        // signIn.
        server.stop();
        server = null;
    }

    @Subscribe
    public void onEvent(Object event) {
        events.add(event);
    }

    /** Opens the app; Robolectric, the host, hands the service's binder to the screen's bind. */
    public void open() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ForegroundOnlyLocationService.class);
        // Only created here, not started or bound.
        service = Robolectric.buildService(ForegroundOnlyLocationService.class, intent).create();
        // Robolectric hands this binder to any bindService call with a matching intent, so the
        // activity's bind connects to this service instance.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                intent, new ComponentName(RuntimeEnvironment.getApplication(), ForegroundOnlyLocationService.class),
                service.get().onBind(intent));
        // setup takes the activity through create, start and resume, so its start-up work is
        // queued on the main looper.
        activity = Robolectric.buildActivity(SplashScreenActivity.class).setup();
    }

    /** Runs the main looper until an event of the type is posted, at most 10 s. */
    public <T> T await(Class<T> type) throws InterruptedException {
        for (int i = 0; i < 1000; i++) {
            // Running the queued main looper tasks lets the activity post its events on this
            // thread before the list is checked.
            shadowOf(Looper.getMainLooper()).idle();
            synchronized (events) {
                for (Object event : events) {
                    if (type.isInstance(event)) {
                        return type.cast(event);
                    }
                }
            }
            // 1000 rounds of 10 ms, about 10 s plus the time spent idling.
            Thread.sleep(10);
        }
        throw new AssertionError("no " + type.getSimpleName() + " in " + events);
    }

    /** Waits for the API calls made so far and the calls they make. */
    public static void drain() {
        // Each blockingAwait queues an empty task on Schedulers.io, which signIn maps to the
        // single scheduler, and waits for it, so every task queued earlier has run; the second
        // round covers tasks those tasks queued. Calls nested deeper than two levels are not
        // waited for.
        for (int i = 0; i < 2; i++) {
            Completable.complete().subscribeOn(Schedulers.io()).blockingAwait();
        }
    }

    public static Address address(String city, String state, String zip, String country, String code, double latitude, double longitude) {
        Address address = new Address(Locale.US);
        address.setLocality(city);
        address.setAdminArea(state);
        address.setPostalCode(zip);
        address.setCountryName(country);
        address.setCountryCode(code);
        address.setLatitude(latitude);
        address.setLongitude(longitude);
        return address;
    }

    public static Location location(double latitude, double longitude) {
        Location location = new Location("fused");
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        return location;
    }

    /** The JSON that UserDatabase keeps for the user, or null. */
    public static String savedUser(int id) {
        // Only the first row is read; the cursor is closed by try-with-resources.
        try (Cursor cursor = UserDatabase.INSTANCE.query("SELECT json FROM users WHERE id = ?", new Object[]{id})) {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        }
    }

    @Test
    public void start() throws InterruptedException {
        open();
        // The location is looked for only after the screen has posted UpdateMeetScreen and the
        // queued API calls have finished.
        await(UpdateMeetScreen.class);
        drain();
        TwineLocation posted = await(TwineLocation.class);
        System.out.println("Posted location: " + posted.displayName + " (" + posted.countryCode + ", "
                + posted.latitude + ", " + posted.longitude + ")");
        Application app = RuntimeEnvironment.getApplication();
        System.out.println("Preferences: " + app.getSharedPreferences(AppPreferences.NAME, Context.MODE_PRIVATE).getAll()
                + ", " + app.getSharedPreferences(PreferenceUtils.NAME, Context.MODE_PRIVATE).getAll());
        System.out.println("User on the server: " + server.user(7));
        System.out.println("User saved in UserDatabase: " + savedUser(7));
        StringBuilder posts = new StringBuilder("Posted on EventBus:");
        // FetchingLocationEvent also prints its isFetching flag, so the order of true and false
        // shows.
        for (Object event : events) {
            posts.append(' ').append(event.getClass().getSimpleName()).append(event instanceof FetchingLocationEvent
                    ? "(" + ((FetchingLocationEvent) event).isFetching() + ")" : "");
        }
        System.out.println(posts);
        // After pause, stop and unbind, the service has no bound client; the notification is
        // expected to have at least two actions, which are indexed directly.
        activity.pause().stop();
        service.unbind();
        Notification notification = shadowOf(service.get()).getLastForegroundNotification();
        System.out.println("Notification after unbinding: " + notification.extras.get(Notification.EXTRA_TITLE)
                + " / " + notification.extras.get(Notification.EXTRA_TEXT) + " / actions: "
                + notification.actions[0].title + ", " + notification.actions[1].title);
    }
}
