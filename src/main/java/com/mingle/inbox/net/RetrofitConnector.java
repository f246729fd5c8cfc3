/*
 * Builds one OkHttp client with its own Dispatcher and a header interceptor, then one Retrofit
 * instance with Gson conversion and an RxJava2 adapter. InboxApi is created from it once, in the
 * constructor.
 */
package com.mingle.inbox.net;

import android.content.Context;

import com.mingle.inbox.model.credentials.InboxCredentials;

import okhttp3.Dispatcher;
import okhttp3.OkHttpClient;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * The inbox server's client, at the URL the credentials give (it ends with "/"). Every request
 * carries the app version in an App-Version header.
 */
public class RetrofitConnector {
    /**
     * Created here and handed to the client, so getDispatcher returns the dispatcher that queues
     * and runs every call made through api.
     */
    private final Dispatcher dispatcher = new Dispatcher();
    private final InboxApi api;

    public RetrofitConnector(Context context, InboxCredentials credentials, String appVersion) {
        final OkHttpClient client = new OkHttpClient.Builder()
                .dispatcher(dispatcher)
                .addInterceptor(chain -> chain.proceed(chain.request().newBuilder()
                        .header("App-Version", appVersion == null ? "" : appVersion)
                        .build()))
                .build();
        api = new Retrofit.Builder()
                .baseUrl(credentials.getMainUrl())
                .client(client)
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .build()
                .create(InboxApi.class);
    }

    public InboxApi getApi() {
        return api;
    }

    public Dispatcher getDispatcher() {
        return dispatcher;
    }
}
