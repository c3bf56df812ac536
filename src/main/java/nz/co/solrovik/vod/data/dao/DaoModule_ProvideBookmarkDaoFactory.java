/*
 * Dagger factory that wraps DaoModule.provideBookmarkDao. The create method and the constructor
 * each bind it to one module instance, and get asks that module again on each call.
 */
package nz.co.solrovik.vod.data.dao;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

/**
 * Builds BookmarkDao by delegating to DaoModule on every get() call.
 */
@SuppressWarnings({
    "unchecked",
    "rawtypes"
})
public final class DaoModule_ProvideBookmarkDaoFactory implements Factory<BookmarkDao> {
  private final DaoModule module;

  public DaoModule_ProvideBookmarkDaoFactory(DaoModule module) {
    this.module = module;
  }

  @Override
  public BookmarkDao get() {
    // If the module returns null, checkNotNull throws a NullPointerException with this message, so
    // get never hands out null.
    return Preconditions.checkNotNull(module.provideBookmarkDao(), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<BookmarkDao> create(DaoModule module) {
    return new DaoModule_ProvideBookmarkDaoFactory(module);
  }
}
