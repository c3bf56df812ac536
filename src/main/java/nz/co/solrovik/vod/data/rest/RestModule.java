/*
 * Builds the HTTP stack as Dagger singletons: a default Gson, an OkHttpClient that takes the
 * header interceptor as a network interceptor, and one Retrofit that combines them with an RxJava2
 * call adapter. The three REST service interfaces are all created from that single Retrofit, so
 * they share its client, timeouts, headers and base URL.
 */
package nz.co.solrovik.vod.data.rest;

import com.appdynamics.eumagent.runtime.networkrequests.OkHttp3;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.jakewharton.retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;

import dagger.Module;
import dagger.Provides;

import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javax.inject.Singleton;

import nz.co.solrovik.skyconrad.skyepg.managers.SkyEPGApplication;
import nz.co.solrovik.skyconrad.utils.Utils;
import nz.co.solrovik.skyconrad.utils.VODUtils;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Provides REST dependencies as singletons.
 */
@Module
public class RestModule {

    /**
     * Logs request and response headers but not bodies.
     */
    private static final HttpLoggingInterceptor loggingInterceptor = new HttpLoggingInterceptor().setLevel(HttpLoggingInterceptor.Level.HEADERS);


    @Provides
    @Singleton
    Gson provideGson() {
        Gson gson = new GsonBuilder().create();

        return gson;
    }

    @Provides
    @Singleton
    OkHttpClient provideOkHttpClient(Interceptor interceptor) {
        OkHttpClient.Builder clientBuilder = new OkHttpClient.Builder();
        // As an application interceptor it runs before the network interceptor, so the JSON,
        // User-Agent and x-api-key headers added there do not show in the logged request.
        clientBuilder.addInterceptor(loggingInterceptor);
        clientBuilder.addNetworkInterceptor(interceptor);
        // Read and connect time out after 60 seconds each; the write timeout keeps OkHttp's
        // default.
        clientBuilder.readTimeout(60, TimeUnit.SECONDS);
        clientBuilder.connectTimeout(60, TimeUnit.SECONDS);
        return clientBuilder.build();
    }

    /**
     * Provides a global interceptor to be used in all Http calls.
     */
    @Provides
    @Singleton
    Interceptor provideHeadersInterceptor() {
        // Runs on every network attempt, including retries and redirects, and header() replaces
        // any existing value, so repeated runs do not duplicate these four headers.
        return chain -> {
            final Request.Builder request = chain.request().newBuilder()
                    .header("Accept", "application/json")
                    .header("Content-Type", "application/json;charset=UTF-8")
                    .header("User-Agent", Utils.userAgentString(SkyEPGApplication.getApplication()))
                    .header("x-api-key", VODUtils.SkyGo_API_KEY);
            OkHttp3.Request.Builder.build.Enter(request);
            return chain.proceed(request.build());
        };

    }


    // Retrofit instance Dependecies
    @Provides @Singleton
    public Retrofit provideRetrofit(Gson gson,OkHttpClient okHttpClient) {

        // Callbacks from enqueued Calls run on one background thread, not the Android main thread,
        // so callers must post UI work themselves. The base URL comes from the backend.url system
        // property, or a built-in default when it is unset, and "/" is appended because Retrofit
        // rejects a base URL whose path does not end in a slash.
        final Retrofit retrofit = new Retrofit.Builder()
                .addConverterFactory(GsonConverterFactory.create(gson))
                .callbackExecutor(Executors.newSingleThreadExecutor())
                .baseUrl(System.getProperty("backend.url", "http://backend.example:8080") + "/")
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .client(okHttpClient)
                .build();


        return retrofit;

    }





    @Provides @Singleton
    public ContentRestService provideTVShowsRestService(Retrofit retrofit) {
        return retrofit.create(ContentRestService.class);
    }

    @Provides @Singleton
    public HomeFeedRestService provideHomeFeedRestService(Retrofit retrofit) {
        return retrofit.create(HomeFeedRestService.class);
    }

    @Provides @Singleton
    public EpgRestService provideEpgRestService(Retrofit retrofit) {
        return retrofit.create(EpgRestService.class);
    }

}
