/*
 * Supplies the ContentRestService binding through the module method provideTVShowsRestService.
 * Each get() takes a Retrofit from its provider and creates a new service proxy from it, with no
 * caching.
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
public final class RestModule_ProvideTVShowsRestServiceFactory implements Factory<ContentRestService> {
  private final RestModule module;

  private final Provider<Retrofit> retrofitProvider;

  public RestModule_ProvideTVShowsRestServiceFactory(RestModule module,
      Provider<Retrofit> retrofitProvider) {
    this.module = module;
    this.retrofitProvider = retrofitProvider;
  }

  @Override
  public ContentRestService get() {
    // The binding type is ContentRestService even though the method name differs; a null result
    // throws a NullPointerException with this message.
    return Preconditions.checkNotNull(module.provideTVShowsRestService(retrofitProvider.get()), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<ContentRestService> create(RestModule module,
      Provider<Retrofit> retrofitProvider) {
    return new RestModule_ProvideTVShowsRestServiceFactory(module, retrofitProvider);
  }
}
