/*
 * Creates HomeFeedSync instances for dependency injection. Each get() reads the REST service, both
 * DAOs and the token from their providers at that moment and passes them to the constructor in
 * that order. Every call therefore builds a new HomeFeedSync, and nothing is cached here.
 */
package nz.co.solrovik.vod.data.sync;

import dagger.internal.Factory;

import javax.inject.Provider;

import nz.co.solrovik.vod.data.dao.FeaturedContentDao;
import nz.co.solrovik.vod.data.dao.HomeFeedDao;
import nz.co.solrovik.vod.data.rest.HomeFeedRestService;

@SuppressWarnings({
  "unchecked",
  "rawtypes"
})
public final class HomeFeedSync_Factory implements Factory<HomeFeedSync> {
  private final Provider<HomeFeedRestService> restServiceProvider;

  private final Provider<HomeFeedDao> homeFeedDaoProvider;

  private final Provider<FeaturedContentDao> featuredContentDaoProvider;

  private final Provider<String> tokenProvider;

  public HomeFeedSync_Factory(Provider<HomeFeedRestService> restServiceProvider,
      Provider<HomeFeedDao> homeFeedDaoProvider,
      Provider<FeaturedContentDao> featuredContentDaoProvider, Provider<String> tokenProvider) {
    this.restServiceProvider = restServiceProvider;
    this.homeFeedDaoProvider = homeFeedDaoProvider;
    this.featuredContentDaoProvider = featuredContentDaoProvider;
    this.tokenProvider = tokenProvider;
  }

  @Override
  public HomeFeedSync get() {
    return new HomeFeedSync(restServiceProvider.get(), homeFeedDaoProvider.get(), featuredContentDaoProvider.get(), tokenProvider.get());
  }

  // Static shorthand that wraps the four providers in a new factory; their order must match the
  // constructor's parameters, as both DAO types differ but the call passes them by position.
  public static Factory<HomeFeedSync> create(Provider<HomeFeedRestService> restServiceProvider,
      Provider<HomeFeedDao> homeFeedDaoProvider,
      Provider<FeaturedContentDao> featuredContentDaoProvider, Provider<String> tokenProvider) {
    return new HomeFeedSync_Factory(restServiceProvider, homeFeedDaoProvider, featuredContentDaoProvider, tokenProvider);
  }
}
