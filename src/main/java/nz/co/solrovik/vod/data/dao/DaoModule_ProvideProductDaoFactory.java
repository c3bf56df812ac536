/*
 * Dagger factory that wraps DaoModule.provideProductDao, whose result is a ContentDao. It is bound
 * to one module through create or the constructor, and get calls that module again each time.
 */
package nz.co.solrovik.vod.data.dao;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

/**
 * Builds ContentDao by delegating to DaoModule on every get() call.
 */
@SuppressWarnings({
    "unchecked",
    "rawtypes"
})
public final class DaoModule_ProvideProductDaoFactory implements Factory<ContentDao> {
  private final DaoModule module;

  public DaoModule_ProvideProductDaoFactory(DaoModule module) {
    this.module = module;
  }

  @Override
  public ContentDao get() {
    // A null from the module makes checkNotNull throw a NullPointerException with this message.
    return Preconditions.checkNotNull(module.provideProductDao(), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<ContentDao> create(DaoModule module) {
    return new DaoModule_ProvideProductDaoFactory(module);
  }
}
