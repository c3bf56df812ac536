/*
 * Supplies the EpgRestService binding. Each get() takes a Retrofit from the provider and passes it
 * to RestModule.provideEpgRestService. get() caches nothing, so every call creates a new service
 * instance unless the caller keeps it.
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
public final class RestModule_ProvideEpgRestServiceFactory implements Factory<EpgRestService> {
  private final RestModule module;

  private final Provider<Retrofit> retrofitProvider;

  public RestModule_ProvideEpgRestServiceFactory(RestModule module,
      Provider<Retrofit> retrofitProvider) {
    this.module = module;
    this.retrofitProvider = retrofitProvider;
  }

  @Override
  public EpgRestService get() {
    // If the module method returns null, checkNotNull throws a NullPointerException with this
    // message instead of handing on null.
    return Preconditions.checkNotNull(module.provideEpgRestService(retrofitProvider.get()), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<EpgRestService> create(RestModule module,
      Provider<Retrofit> retrofitProvider) {
    return new RestModule_ProvideEpgRestServiceFactory(module, retrofitProvider);
  }
}
