/*
 * Supplies a ResourceProvider made from a Context by CommonModule.provideResourceProvider. Both
 * settings repository factories in this package take a ResourceProvider of this type.
 */
package nz.co.solrovik.common.injection.module;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import nz.co.solrovik.common.resource.ResourceProvider;

public final class CommonModule_ProvideResourceProviderFactory
    implements Factory<ResourceProvider> {
  private final CommonModule module;

  private final Provider<Context> contextProvider;

  public CommonModule_ProvideResourceProviderFactory(
      CommonModule module, Provider<Context> contextProvider) {
    this.module = module;
    this.contextProvider = contextProvider;
  }

  @Override
  public ResourceProvider get() {
    // A fresh Context lookup and module call happen on each get(), and a null result throws
    // NullPointerException with the message below.
    return Preconditions.checkNotNull(
        module.provideResourceProvider(contextProvider.get()),
        "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<ResourceProvider> create(
      CommonModule module, Provider<Context> contextProvider) {
    return new CommonModule_ProvideResourceProviderFactory(module, contextProvider);
  }
}
