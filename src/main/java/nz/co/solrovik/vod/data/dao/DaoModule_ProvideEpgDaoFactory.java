/*
 * Dagger factory that wraps DaoModule.provideEpgDao. It is bound to one module instance through
 * create or the constructor, and get calls that module again each time.
 */
package nz.co.solrovik.vod.data.dao;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

/**
 * Builds EpgDao by delegating to DaoModule on every get() call.
 */
@SuppressWarnings({
    "unchecked",
    "rawtypes"
})
public final class DaoModule_ProvideEpgDaoFactory implements Factory<EpgDao> {
  private final DaoModule module;

  public DaoModule_ProvideEpgDaoFactory(DaoModule module) {
    this.module = module;
  }

  @Override
  public EpgDao get() {
    // A null from the module makes checkNotNull throw a NullPointerException with this message, so
    // get never hands out null.
    return Preconditions.checkNotNull(module.provideEpgDao(), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<EpgDao> create(DaoModule module) {
    return new DaoModule_ProvideEpgDaoFactory(module);
  }
}
