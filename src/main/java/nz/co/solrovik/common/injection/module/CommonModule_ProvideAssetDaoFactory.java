/*
 * Supplies an AssetDao on demand by fetching a Virtuoso from its provider and passing it to
 * CommonModule.provideAssetDao. The Virtuoso provider can be the one
 * CommonModule_ProvideVirtuosoFactory builds, since the types match.
 */
package nz.co.solrovik.common.injection.module;

import com.briridor.virtuososdk.client.Virtuoso;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import nz.co.solrovik.vod.download2go.AssetDao;

public final class CommonModule_ProvideAssetDaoFactory implements Factory<AssetDao> {
  private final CommonModule module;

  private final Provider<Virtuoso> virtuosoProvider;

  public CommonModule_ProvideAssetDaoFactory(
      CommonModule module, Provider<Virtuoso> virtuosoProvider) {
    this.module = module;
    this.virtuosoProvider = virtuosoProvider;
  }

  @Override
  public AssetDao get() {
    // Each call fetches the Virtuoso and calls the module again. A null result throws
    // NullPointerException with the message below.
    return Preconditions.checkNotNull(
        module.provideAssetDao(virtuosoProvider.get()),
        "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<AssetDao> create(
      CommonModule module, Provider<Virtuoso> virtuosoProvider) {
    return new CommonModule_ProvideAssetDaoFactory(module, virtuosoProvider);
  }
}
