/*
 * Supplies the Retrofit binding by resolving the Gson and OkHttpClient providers and passing both
 * results to RestModule.provideRetrofit. Java evaluates the arguments left to right, so Gson is
 * obtained before the client. Each get() builds a new Retrofit, including a new single-thread
 * callback executor.
 */
package nz.co.solrovik.vod.data.rest;

import com.google.gson.Gson;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import okhttp3.OkHttpClient;

import retrofit2.Retrofit;

@SuppressWarnings({
    "unchecked",
    "rawtypes"
})
public final class RestModule_ProvideRetrofitFactory implements Factory<Retrofit> {
  private final RestModule module;

  private final Provider<Gson> gsonProvider;

  private final Provider<OkHttpClient> okHttpClientProvider;

  public RestModule_ProvideRetrofitFactory(RestModule module, Provider<Gson> gsonProvider,
      Provider<OkHttpClient> okHttpClientProvider) {
    this.module = module;
    this.gsonProvider = gsonProvider;
    this.okHttpClientProvider = okHttpClientProvider;
  }

  @Override
  public Retrofit get() {
    // A null Retrofit becomes a NullPointerException with this message.
    return Preconditions.checkNotNull(module.provideRetrofit(gsonProvider.get(), okHttpClientProvider.get()), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<Retrofit> create(RestModule module, Provider<Gson> gsonProvider,
      Provider<OkHttpClient> okHttpClientProvider) {
    return new RestModule_ProvideRetrofitFactory(module, gsonProvider, okHttpClientProvider);
  }
}
