/*
 * Supplies an MPXManager, built from a Context by CommonModule.provideMPXManager, of the type the
 * DownloadAgent factory takes as its fourth dependency.
 */
package nz.co.solrovik.common.injection.module;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import nz.co.solrovik.vod.download2go.MPXManager;

public final class CommonModule_ProvideMPXManagerFactory implements Factory<MPXManager> {
  private final CommonModule module;

  private final Provider<Context> contextProvider;

  public CommonModule_ProvideMPXManagerFactory(
      CommonModule module, Provider<Context> contextProvider) {
    this.module = module;
    this.contextProvider = contextProvider;
  }

  @Override
  public MPXManager get() {
    // The Context is fetched and the module is called on each call. A null manager throws
    // NullPointerException with the message below.
    return Preconditions.checkNotNull(
        module.provideMPXManager(contextProvider.get()),
        "Cannot return null from a non-@Nullable @Provides method");
  }

  /**
   * Returns what the constructor would, typed as Factory.
   */
  public static Factory<MPXManager> create(
      CommonModule module, Provider<Context> contextProvider) {
    return new CommonModule_ProvideMPXManagerFactory(module, contextProvider);
  }
}
