/*
 * Supplies EpgSync through SyncModule.provideEpgSync, passing only the REST service and DAO read
 * from their providers. get() calls the module on every request and throws a NullPointerException
 * if it returns null. The static proxy calls the module with ready arguments and skips that check.
 */
package nz.co.solrovik.vod.data.sync;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import nz.co.solrovik.vod.data.dao.EpgDao;
import nz.co.solrovik.vod.data.rest.EpgRestService;

import unnamed.SyncModule;

@SuppressWarnings({
  "unchecked",
  "rawtypes"
})
public final class SyncModule_ProvideEpgSyncFactory implements Factory<EpgSync> {
  private final SyncModule module;

  private final Provider<EpgRestService> restServiceProvider;

  private final Provider<EpgDao> daoProvider;

  public SyncModule_ProvideEpgSyncFactory(SyncModule module,
      Provider<EpgRestService> restServiceProvider, Provider<EpgDao> daoProvider) {
    this.module = module;
    this.restServiceProvider = restServiceProvider;
    this.daoProvider = daoProvider;
  }

  @Override
  public EpgSync get() {
    return Preconditions.checkNotNull(module.provideEpgSync(restServiceProvider.get(), daoProvider.get()), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<EpgSync> create(SyncModule module,
      Provider<EpgRestService> restServiceProvider, Provider<EpgDao> daoProvider) {
    return new SyncModule_ProvideEpgSyncFactory(module, restServiceProvider, daoProvider);
  }

  /** Proxies {@link SyncModule#provideEpgSync(EpgRestService, EpgDao)}. */
  public static EpgSync proxyProvideEpgSync(SyncModule instance, EpgRestService restService,
      EpgDao dao) {
    // Returns whatever the module gives, null included.
    return instance.provideEpgSync(restService, dao);
  }
}
