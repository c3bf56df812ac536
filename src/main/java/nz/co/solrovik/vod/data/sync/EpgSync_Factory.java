/*
 * Creates EpgSync instances for dependency injection: each get() pulls the REST service, DAO and
 * token from their providers at call time and calls the constructor, so every call yields a new
 * EpgSync and nothing is cached here.
 */
package nz.co.solrovik.vod.data.sync;

import dagger.internal.Factory;

import javax.inject.Provider;

import nz.co.solrovik.vod.data.dao.EpgDao;
import nz.co.solrovik.vod.data.rest.EpgRestService;

@SuppressWarnings({
  "unchecked",
  "rawtypes"
})
public final class EpgSync_Factory implements Factory<EpgSync> {
  private final Provider<EpgRestService> restServiceProvider;

  private final Provider<EpgDao> daoProvider;

  private final Provider<String> tokenProvider;

  public EpgSync_Factory(Provider<EpgRestService> restServiceProvider,
      Provider<EpgDao> daoProvider, Provider<String> tokenProvider) {
    this.restServiceProvider = restServiceProvider;
    this.daoProvider = daoProvider;
    this.tokenProvider = tokenProvider;
  }

  @Override
  public EpgSync get() {
    return new EpgSync(restServiceProvider.get(), daoProvider.get(), tokenProvider.get());
  }

  // Static shorthand for the constructor; the three providers are passed through in the same
  // order.
  public static Factory<EpgSync> create(Provider<EpgRestService> restServiceProvider,
      Provider<EpgDao> daoProvider, Provider<String> tokenProvider) {
    return new EpgSync_Factory(restServiceProvider, daoProvider, tokenProvider);
  }
}
