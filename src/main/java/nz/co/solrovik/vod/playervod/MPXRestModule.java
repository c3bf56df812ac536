/*
 * Lazily builds one shared Retrofit instance, backed by one shared OkHttp client, for JSON REST
 * calls that return RxJava 2 types. getRetrofit creates the client on first use. The client runs a
 * logging interceptor at application level and a header interceptor at network level. The header
 * interceptor fills default Accept, Content-Type and forwarded-for headers only when the request
 * lacks them, and always sets the user agent and the API key. All three static fields are created
 * on first call without any locking.
 */
package nz.co.solrovik.vod.playervod;

import android.text.TextUtils;
import android.util.Log;

import com.appdynamics.eumagent.runtime.networkrequests.OkHttp3;
import com.jakewharton.retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;

import java.io.IOException;

import nz.co.solrovik.skyconrad.skyepg.managers.SkyEPGApplication;
import nz.co.solrovik.skyconrad.utils.Utils;
import nz.co.solrovik.skyconrad.utils.VODUtils;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class MPXRestModule {
    private static Retrofit retrofit = null;
    private static Interceptor interceptor = null ;
    private static OkHttpClient okHttpClient = null;
    /**
     * Bodies are logged only when the Retrofit tag is loggable at DEBUG, checked once when the
     * class loads; otherwise logging is off.
     */
    private static final HttpLoggingInterceptor loggingInterceptor = new HttpLoggingInterceptor().setLevel(Log.isLoggable("Retrofit", Log.DEBUG)
            ? HttpLoggingInterceptor.Level.BODY : HttpLoggingInterceptor.Level.NONE);


    public static Retrofit getRetrofit() {
        if (retrofit == null) {
            retrofit = new Retrofit.Builder()
                    .baseUrl("https://Thisisnotused.com")
                    .addConverterFactory(GsonConverterFactory.create())
                    .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                    .client(getHttpClient())
                    .build();
        }
        return retrofit;
    }

    private static Interceptor getChainInterceptor() {
        if (interceptor == null) {
            interceptor = chain -> addHeaders(chain);
        }
        return interceptor;
    }

    /**
     * Existing non-empty Accept, Content-Type and forwarded-for values are written back unchanged,
     * and empty or missing ones get defaults. For example, a request with no Accept header goes
     * out with application/json. header() replaces any existing value rather than appending, so no
     * duplicates arise.
     */
    private static Response addHeaders(Interceptor.Chain chain) throws IOException {
        Request original = chain.request();
        //Build new request
        Request.Builder builder = original.newBuilder();

        String acceptType = original.header("Accept");
        String contentType =original.header("Content-Type");
        String xforwardFor =original.header("Sky-X-Forwarded-for");

        //if header already exist, the old one will be replaced.

        builder.header("Accept", TextUtils.isEmpty(acceptType)? "application/json" : acceptType);
        builder.header("Content-Type", TextUtils.isEmpty(contentType)? "application/json;charset=UTF-8" : contentType);
        builder.header("Sky-X-Forwarded-for", TextUtils.isEmpty(xforwardFor)? "test" : xforwardFor);
        // The user agent and the API key overwrite whatever the caller sent.
        builder.header("User-Agent", Utils.userAgentString(SkyEPGApplication.getApplication()));
        builder.header("x-api-key", VODUtils.SkyGo_API_KEY);

        OkHttp3.Request.Builder.build.Enter(builder);
        Request newRequest = builder.build();
        return   chain.proceed(newRequest);
    }

    private static OkHttpClient getHttpClient() {
        if (okHttpClient == null) {
            okHttpClient = new OkHttpClient.Builder()
                    .addInterceptor(loggingInterceptor)
                    .addNetworkInterceptor(getChainInterceptor())
                    .build();
        }
        return okHttpClient;
    }
}
