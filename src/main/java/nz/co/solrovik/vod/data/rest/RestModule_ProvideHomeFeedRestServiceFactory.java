/*
 * Supplies the HomeFeedRestService binding. Each get() first takes a Retrofit from its provider
 * and then passes it to RestModule.provideHomeFeedRestService. No result is cached, so repeated
 * calls yield separate service instances.
 */
package nz.co.solrovik.vod.data.rest;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import retrofit2.Retrofit;

@SuppressWarnings({
    "unchecked",
    "rawtypes"
})
public final class RestModule_ProvideHomeFeedRestServiceFactory implements Factory<HomeFeedRestService> {
  private final RestModule module;

  private final Provider<Retrofit> retrofitProvider;

  public RestModule_ProvideHomeFeedRestServiceFactory(RestModule module,
      Provider<Retrofit> retrofitProvider) {
    this.module = module;
    this.retrofitProvider = retrofitProvider;
  }

  @Override
  public HomeFeedRestService get() {
    // The Retrofit provider is resolved on every call before the module runs, and a null service
    // becomes a NullPointerException with this message.
    return Preconditions.checkNotNull(module.provideHomeFeedRestService(retrofitProvider.get()), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<HomeFeedRestService> create(RestModule module,
      Provider<Retrofit> retrofitProvider) {
    return new RestModule_ProvideHomeFeedRestServiceFactory(module, retrofitProvider);
  }
}
