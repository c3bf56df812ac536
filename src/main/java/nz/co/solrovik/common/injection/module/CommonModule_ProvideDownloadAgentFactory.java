/*
 * Builds a DownloadAgent from four dependencies: a Context, a Virtuoso, an AssetDao and an
 * MPXManager. The last three match what the Virtuoso, AssetDao and MPXManager factories in this
 * package produce. The fields hold providers rather than instances, so each dependency is fetched
 * only when get() is called.
 */
package nz.co.solrovik.common.injection.module;

import android.content.Context;

import com.briridor.virtuososdk.client.Virtuoso;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import nz.co.solrovik.common.download2go.DownloadAgent;
import nz.co.solrovik.vod.download2go.AssetDao;
import nz.co.solrovik.vod.download2go.MPXManager;

public final class CommonModule_ProvideDownloadAgentFactory implements Factory<DownloadAgent> {
  private final CommonModule module;

  private final Provider<Context> contextProvider;

  private final Provider<Virtuoso> virtuosoProvider;

  private final Provider<AssetDao> assetDaoProvider;

  private final Provider<MPXManager> mpxManagerProvider;

  public CommonModule_ProvideDownloadAgentFactory(
      CommonModule module,
      Provider<Context> contextProvider,
      Provider<Virtuoso> virtuosoProvider,
      Provider<AssetDao> assetDaoProvider,
      Provider<MPXManager> mpxManagerProvider) {
    this.module = module;
    this.contextProvider = contextProvider;
    this.virtuosoProvider = virtuosoProvider;
    this.assetDaoProvider = assetDaoProvider;
    this.mpxManagerProvider = mpxManagerProvider;
  }

  @Override
  public DownloadAgent get() {
    // Arguments are fetched left to right on every call. For example, if virtuosoProvider.get()
    // throws, the Context has already been fetched but the AssetDao and MPXManager providers are
    // never asked. A null DownloadAgent from the module throws NullPointerException instead of
    // being returned.
    return Preconditions.checkNotNull(
        module.provideDownloadAgent(
            contextProvider.get(),
            virtuosoProvider.get(),
            assetDaoProvider.get(),
            mpxManagerProvider.get()),
        "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<DownloadAgent> create(
      CommonModule module,
      Provider<Context> contextProvider,
      Provider<Virtuoso> virtuosoProvider,
      Provider<AssetDao> assetDaoProvider,
      Provider<MPXManager> mpxManagerProvider) {
    return new CommonModule_ProvideDownloadAgentFactory(
        module, contextProvider, virtuosoProvider, assetDaoProvider, mpxManagerProvider);
  }
}
