package nz.co.solrovik.skyconrad.utils;

import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;

import com.appdynamics.eumagent.runtime.networkrequests.OkHttp3;

import java.io.IOException;
import java.util.Map;
import java.util.Set;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.converter.scalars.ScalarsConverterFactory;

/**
 * Utility class for building Retrofit services
 */
public class RetrofitUtil {

    /**
     * Each call builds a new OkHttpClient and Retrofit instance.
     */
    private static Retrofit buildRetrofit(Map<String, String> headers, @NonNull String baseUrl) {

        OkHttpClient client = createClientBuilder(headers).build();
        baseUrl = !baseUrl.contains("?") && baseUrl.lastIndexOf("/") != baseUrl.length() - 1 ? baseUrl + "/" : baseUrl;
        baseUrl = TextUtils.isEmpty(baseUrl) ? "http://localhost/" : baseUrl;

        return new Retrofit.Builder()
                .baseUrl(baseUrl)
                .client(client)
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .addConverterFactory(GsonConverterFactory.create(Utils.getGson())).build();
    }

    private static Retrofit buildRawRetrofit(Map<String, String> headers, @NonNull String baseUrl) {
        OkHttpClient client = createClientBuilder(headers).build();
        baseUrl = !baseUrl.contains("?") && baseUrl.lastIndexOf("/") != baseUrl.length() - 1 ? baseUrl + "/" : baseUrl;
        baseUrl = TextUtils.isEmpty(baseUrl) ? "http://localhost/" : baseUrl;

        return new Retrofit.Builder()
                .baseUrl(baseUrl)
                .client(client)
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .addConverterFactory(ScalarsConverterFactory.create()).build();
    }

    private static OkHttpClient.Builder createClientBuilder(Map<String, String> headers) {
        OkHttpClient.Builder builder = new OkHttpClient.Builder();

        HttpLoggingInterceptor logging = new HttpLoggingInterceptor();
        // BODY level logs full request and response bodies and headers, and is used only when
        // debug logging is enabled for the Retrofit tag. As a network interceptor,
        // it sees the request as finally sent.
        logging.setLevel(Log.isLoggable("Retrofit", Log.DEBUG)
                ? HttpLoggingInterceptor.Level.BODY : HttpLoggingInterceptor.Level.NONE);
        builder.addNetworkInterceptor(logging);

        if (headers !=null && headers.size() > 0) {
            // Application interceptors run before network interceptors, so the logging above
            // includes these headers. The interceptor is skipped when the map is null or empty.
            builder.interceptors().add(chain -> addHeadersToRequest(headers, chain));
        }
        return builder;
    }

    private static Response addHeadersToRequest(Map headers, Interceptor.Chain chain) throws IOException {
        Log.d("Retrofit", "intercept called");
        // Add headers in request
        Request.Builder requestBuilder = chain.request().newBuilder();
        Set keyset = headers.keySet();
        for (Object aKeyset : keyset) {
            String key = (String) aKeyset;
            // addHeader appends rather than replaces, so a name already on the request is sent
            // twice.
            requestBuilder.addHeader(key, (String) headers.get(key));
        }
        // The request goes through the AppDynamics builder hook before build(), so the agent sees
        // the rebuilt request.
        OkHttp3.Request.Builder.build.Enter(requestBuilder);
        Request request = requestBuilder.build();

        return chain.proceed(request);
    }

    /**
     * Returns an instance of observable service for given <code>serviceClass</code>
     *
     * @param <S>          Class whose instance is returned
     * @param headers      header that need to be attached to every HTTP request
     * @param baseUrl      Base URL for given service
     * @param serviceClass class of returned type
     * @return Observable service
     */
    public static <S> S getService(Map<String, String> headers, String baseUrl, Class<S> serviceClass) {
        return buildRetrofit(headers, baseUrl).create(serviceClass);
    }

    /**
     * Uses the scalars converter, so responses map to String or primitives instead of going
     * through Gson.
     */
    public static <S> S getRawService(Map<String, String> headers, String baseUrl, Class<S> serviceClass) {
        return buildRawRetrofit(headers, baseUrl).create(serviceClass);
    }

    /**
     * Returns an instance of observable service for given <code>serviceClass</code>
     *
     * @param <S>          Class whose instance is returned
     * @param baseUrl      Base URL for given service
     * @param serviceClass class of returned type
     * @return Observable service
     */
    public static <S> S getService(String baseUrl, Class<S> serviceClass) {
        // Sends no extra headers, so no header interceptor is added.
        return buildRetrofit(null, baseUrl).create(serviceClass);
    }
}
