/*
 * Dagger factory that wraps DaoModule.provideFeaturedContentDao. The create method and the
 * constructor bind it to one module instance, and get asks that module again on each call.
 */
package nz.co.solrovik.vod.data.dao;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

/**
 * Builds FeaturedContentDao by delegating to DaoModule on every get() call.
 */
@SuppressWarnings({
    "unchecked",
    "rawtypes"
})
public final class DaoModule_ProvideFeaturedContentDaoFactory implements Factory<FeaturedContentDao> {
  private final DaoModule module;

  public DaoModule_ProvideFeaturedContentDaoFactory(DaoModule module) {
    this.module = module;
  }

  @Override
  public FeaturedContentDao get() {
    // If provideFeaturedContentDao returns null, checkNotNull throws a NullPointerException with
    // this message instead of passing the null on to the caller.
    return Preconditions.checkNotNull(module.provideFeaturedContentDao(), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<FeaturedContentDao> create(DaoModule module) {
    return new DaoModule_ProvideFeaturedContentDaoFactory(module);
  }
}
