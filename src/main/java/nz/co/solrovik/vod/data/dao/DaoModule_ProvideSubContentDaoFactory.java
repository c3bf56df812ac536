/*
 * Dagger factory that wraps DaoModule.provideSubContentDao. The create method and the constructor
 * bind it to one module instance, and get asks that module again on each call.
 */
package nz.co.solrovik.vod.data.dao;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

/**
 * Builds SubContentDao by delegating to DaoModule on every get() call.
 */
@SuppressWarnings({
    "unchecked",
    "rawtypes"
})
public final class DaoModule_ProvideSubContentDaoFactory implements Factory<SubContentDao> {
  private final DaoModule module;

  public DaoModule_ProvideSubContentDaoFactory(DaoModule module) {
    this.module = module;
  }

  @Override
  public SubContentDao get() {
    // If the module returns null, checkNotNull throws a NullPointerException with this message, so
    // get never hands out null.
    return Preconditions.checkNotNull(module.provideSubContentDao(), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<SubContentDao> create(DaoModule module) {
    return new DaoModule_ProvideSubContentDaoFactory(module);
  }
}
