/*
 * Supplies the TagManager that CommonModule.provideTagManager builds from a Context. It is of the
 * type the ConfigurationRepository factory takes as its first dependency.
 */
package nz.co.solrovik.common.injection.module;

import android.content.Context;

import com.google.android.gms.tagmanager.TagManager;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class CommonModule_ProvideTagManagerFactory implements Factory<TagManager> {
  private final CommonModule module;

  private final Provider<Context> contextProvider;

  public CommonModule_ProvideTagManagerFactory(
      CommonModule module, Provider<Context> contextProvider) {
    this.module = module;
    this.contextProvider = contextProvider;
  }

  @Override
  public TagManager get() {
    // Each call fetches a Context and calls the module again, and a null result throws
    // NullPointerException.
    return Preconditions.checkNotNull(
        module.provideTagManager(contextProvider.get()),
        "Cannot return null from a non-@Nullable @Provides method");
  }

  /**
   * Returns what the constructor would, typed as Factory so callers depend only on the interface.
   */
  public static Factory<TagManager> create(
      CommonModule module, Provider<Context> contextProvider) {
    return new CommonModule_ProvideTagManagerFactory(module, contextProvider);
  }
}
