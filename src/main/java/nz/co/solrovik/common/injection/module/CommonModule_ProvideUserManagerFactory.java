/*
 * Supplies a UserManager that CommonModule.provideUserManager builds from a Context, its only
 * dependency.
 */
package nz.co.solrovik.common.injection.module;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import nz.co.solrovik.vod.auth.UserManager;

public final class CommonModule_ProvideUserManagerFactory implements Factory<UserManager> {
  private final CommonModule module;

  private final Provider<Context> contextProvider;

  public CommonModule_ProvideUserManagerFactory(
      CommonModule module, Provider<Context> contextProvider) {
    this.module = module;
    this.contextProvider = contextProvider;
  }

  @Override
  public UserManager get() {
    // The Context provider and the module are consulted again on every call, with no caching in
    // this class. A null manager throws NullPointerException with the message below.
    return Preconditions.checkNotNull(
        module.provideUserManager(contextProvider.get()),
        "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<UserManager> create(
      CommonModule module, Provider<Context> contextProvider) {
    return new CommonModule_ProvideUserManagerFactory(module, contextProvider);
  }
}
