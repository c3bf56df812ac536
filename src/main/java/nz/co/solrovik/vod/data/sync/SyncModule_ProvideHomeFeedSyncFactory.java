/*
 * Supplies HomeFeedSync through SyncModule.provideHomeFeedSync, passing the REST service, the home
 * feed DAO and the featured-content DAO in that order, each read from its provider at call time.
 * get() calls the module on every request and turns a null result into a NullPointerException with
 * the message shown. create() is a static shorthand for the constructor, and the proxy calls the
 * module with ready arguments without that check.
 */
package nz.co.solrovik.vod.data.sync;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import nz.co.solrovik.vod.data.dao.FeaturedContentDao;
import nz.co.solrovik.vod.data.dao.HomeFeedDao;
import nz.co.solrovik.vod.data.rest.HomeFeedRestService;

import unnamed.SyncModule;

@SuppressWarnings({
  "unchecked",
  "rawtypes"
})
public final class SyncModule_ProvideHomeFeedSyncFactory implements Factory<HomeFeedSync> {
  private final SyncModule module;

  private final Provider<HomeFeedRestService> restServiceProvider;

  private final Provider<HomeFeedDao> homeFeedDaoProvider;

  private final Provider<FeaturedContentDao> featuredContentDaoProvider;

  public SyncModule_ProvideHomeFeedSyncFactory(SyncModule module,
      Provider<HomeFeedRestService> restServiceProvider,
      Provider<HomeFeedDao> homeFeedDaoProvider,
      Provider<FeaturedContentDao> featuredContentDaoProvider) {
    this.module = module;
    this.restServiceProvider = restServiceProvider;
    this.homeFeedDaoProvider = homeFeedDaoProvider;
    this.featuredContentDaoProvider = featuredContentDaoProvider;
  }

  @Override
  public HomeFeedSync get() {
    // Provider order here must match the module method's parameters; no token is passed from this
    // factory.
    return Preconditions.checkNotNull(module.provideHomeFeedSync(restServiceProvider.get(), homeFeedDaoProvider.get(), featuredContentDaoProvider.get()), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<HomeFeedSync> create(SyncModule module,
      Provider<HomeFeedRestService> restServiceProvider,
      Provider<HomeFeedDao> homeFeedDaoProvider,
      Provider<FeaturedContentDao> featuredContentDaoProvider) {
    return new SyncModule_ProvideHomeFeedSyncFactory(module, restServiceProvider, homeFeedDaoProvider, featuredContentDaoProvider);
  }

  /** Proxies {@link SyncModule#provideHomeFeedSync(HomeFeedRestService, HomeFeedDao, FeaturedContentDao)}. */
  public static HomeFeedSync proxyProvideHomeFeedSync(SyncModule instance,
      HomeFeedRestService restService, HomeFeedDao homeFeedDao,
      FeaturedContentDao featuredContentDao) {
    // Unlike get(), a null from the module is returned as is.
    return instance.provideHomeFeedSync(restService, homeFeedDao, featuredContentDao);
  }
}
