/*
 * Builds one Retrofit client on first use and caches it for the auth requests. Each request first
 * passes a logger that records only the request and response lines. It then passes a network
 * interceptor that sets JSON Accept and Content-Type headers, a forwarding header and the app's
 * User-Agent, and hands the builder to the AppDynamics agent before sending. Gson maps bodies to
 * the DTOs, and the RxJava2 adapter lets service methods return Single.
 */
package nz.co.solrovik.vod.auth;

import com.appdynamics.eumagent.runtime.networkrequests.OkHttp3;
import com.jakewharton.retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;

import java.io.IOException;

import nz.co.solrovik.skyconrad.skyepg.managers.SkyEPGApplication;
import nz.co.solrovik.skyconrad.utils.Utils;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class LoginRestModule {

    private static Retrofit retrofit = null;

    private static OkHttpClient httpClient;

    // Request bodies carry passwords and tokens, so only the request and response lines are logged.
    private static final HttpLoggingInterceptor loggingInterceptor = new HttpLoggingInterceptor()
            .setLevel(HttpLoggingInterceptor.Level.BASIC);

    private static Interceptor authInterceptor;

    public static Retrofit getRetrofit() {
        if (retrofit == null) {
            // Retrofit requires a base URL, but the service methods here each take a full @Url,
            // which replaces it.
            retrofit = new Retrofit.Builder()
                    .baseUrl("https://Thisisnotused.com")
                    .addConverterFactory(GsonConverterFactory.create())
                    .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                    .client(getHttpClient())
                    .build();
        }
        return retrofit;
    }

    private static Interceptor getAuthInterceptor() {
        if (authInterceptor == null) {
            authInterceptor = chain -> proceedWithHeaders(chain);
        }
        return authInterceptor;
    }

    /**
     * header() replaces any value already set under the same name. Because this runs as a network
     * interceptor, it runs again for each network request of a call, redirects included.
     */
    private static Response proceedWithHeaders(Interceptor.Chain chain) throws IOException {
        Request.Builder builder = chain.request().newBuilder()
                .header("Accept", "application/json")
                .header("Content-Type", "application/json;charset=UTF-8")
                .header("Sky-X-Forwarded-for", "test")
                .header("User-Agent", Utils.userAgentString(SkyEPGApplication.getApplication()));
        OkHttp3.Request.Builder.build.Enter(builder);
        return chain.proceed(builder.build());
    }

    private static OkHttpClient getHttpClient() {
        if (httpClient == null) {
            httpClient = new OkHttpClient.Builder()
                    .addInterceptor(loggingInterceptor)
                    .addNetworkInterceptor(getAuthInterceptor())
                    .build();
        }
        return httpClient;
    }
}
