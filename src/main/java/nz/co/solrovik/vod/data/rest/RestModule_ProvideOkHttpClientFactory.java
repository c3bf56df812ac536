/*
 * Supplies the OkHttpClient binding. Each get() resolves the Interceptor provider and hands the
 * interceptor to RestModule.provideOkHttpClient, which attaches it as a network interceptor.
 * Nothing is cached, so each call builds a new client with its own connection pool.
 */
package nz.co.solrovik.vod.data.rest;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;

@SuppressWarnings({
    "unchecked",
    "rawtypes"
})
public final class RestModule_ProvideOkHttpClientFactory implements Factory<OkHttpClient> {
  private final RestModule module;

  private final Provider<Interceptor> interceptorProvider;

  public RestModule_ProvideOkHttpClientFactory(RestModule module,
      Provider<Interceptor> interceptorProvider) {
    this.module = module;
    this.interceptorProvider = interceptorProvider;
  }

  @Override
  public OkHttpClient get() {
    // A null client becomes a NullPointerException with this message.
    return Preconditions.checkNotNull(module.provideOkHttpClient(interceptorProvider.get()), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<OkHttpClient> create(RestModule module,
      Provider<Interceptor> interceptorProvider) {
    return new RestModule_ProvideOkHttpClientFactory(module, interceptorProvider);
  }

  // Calls the module directly with an interceptor the caller supplies, skipping the provider and
  // the null check.
  public static OkHttpClient proxyProvideOkHttpClient(RestModule instance, Interceptor interceptor) {
    return instance.provideOkHttpClient(interceptor);
  }
}
