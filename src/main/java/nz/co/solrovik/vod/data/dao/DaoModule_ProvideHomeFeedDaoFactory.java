/*
 * Dagger factory that wraps DaoModule.provideHomeFeedDao. It is bound to one module instance
 * through create or the constructor, and get calls that module again each time.
 */
package nz.co.solrovik.vod.data.dao;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

/**
 * Builds HomeFeedDao by delegating to DaoModule on every get() call.
 */
@SuppressWarnings({
    "unchecked",
    "rawtypes"
})
public final class DaoModule_ProvideHomeFeedDaoFactory implements Factory<HomeFeedDao> {
  private final DaoModule module;

  public DaoModule_ProvideHomeFeedDaoFactory(DaoModule module) {
    this.module = module;
  }

  @Override
  public HomeFeedDao get() {
    // If the module returns null, checkNotNull throws a NullPointerException with this message, so
    // get never hands out null.
    return Preconditions.checkNotNull(module.provideHomeFeedDao(), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<HomeFeedDao> create(DaoModule module) {
    return new DaoModule_ProvideHomeFeedDaoFactory(module);
  }
}
