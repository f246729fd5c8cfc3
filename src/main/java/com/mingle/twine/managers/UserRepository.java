/*
 * Lazily builds one Retrofit client for the app API from a string resource and wraps two user
 * endpoints. Both return Rx types that subscribe on the io scheduler.
 */
package com.mingle.twine.managers;

import com.mingle.ChileanCupid.R;
import com.mingle.twine.TwineApplication;
import com.mingle.twine.models.User;
import com.mingle.twine.models.requests.TwineLocation;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import io.reactivex.Completable;
import io.reactivex.Single;
import io.reactivex.schedulers.Schedulers;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.Body;
import retrofit2.http.PATCH;
import retrofit2.http.PUT;
import retrofit2.http.Path;

/**
 * The user calls of the app's API; requests run on the io scheduler.
 */
public class UserRepository {

    private static UserRepository instance;

    private final UserApi api;

    private UserRepository(String baseUrl) {
        api = new Retrofit.Builder()
                .baseUrl(baseUrl)
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .build()
                .create(UserApi.class);
    }

    /**
     * synchronized keeps two threads from building two instances; it needs
     * TwineApplication.onCreate to have run, because getInstance there must not return null.
     */
    public static synchronized UserRepository getInstance() {
        if (instance == null) {
            instance = new UserRepository(TwineApplication.getInstance().getString(R.string.tw_api_base_url));
        }
        return instance;
    }

    public Completable updateLocation(int userId, TwineLocation location) {
        // Nothing is sent until the Completable is subscribed, and subscribeOn moves the request
        // off the caller's thread.
        return api.updateLocation(userId, location).subscribeOn(Schedulers.io());
    }

    public Single<User> updateLookingForCountries(int userId, User user) {
        // The body holds just this one key, so countries ["CL", "AR"] go out as
        // {"looking_for_countries":["CL","AR"]}, and no other field of user is sent.
        Map<String, List<String>> fields = Collections.singletonMap("looking_for_countries", user.getLookingForCountries());
        return api.updateUser(userId, fields).subscribeOn(Schedulers.io());
    }

    /**
     * Package-private, so only this package sees the endpoint declarations.
     */
    interface UserApi {
        @PUT("users/{id}/location")
        Completable updateLocation(@Path("id") int userId, @Body TwineLocation location);

        @PATCH("users/{id}")
        Single<User> updateUser(@Path("id") int userId, @Body Map<String, List<String>> fields);
    }
}
