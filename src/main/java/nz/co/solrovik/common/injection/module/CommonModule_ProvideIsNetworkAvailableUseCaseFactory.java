/*
 * Supplies an IsNetworkAvailableUseCase that CommonModule.provideIsNetworkAvailableUseCase creates
 * from a Context, its only dependency.
 */
package nz.co.solrovik.common.injection.module;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import nz.co.solrovik.common.domain.usecase.IsNetworkAvailableUseCase;

public final class CommonModule_ProvideIsNetworkAvailableUseCaseFactory
    implements Factory<IsNetworkAvailableUseCase> {
  private final CommonModule module;

  private final Provider<Context> contextProvider;

  public CommonModule_ProvideIsNetworkAvailableUseCaseFactory(
      CommonModule module, Provider<Context> contextProvider) {
    this.module = module;
    this.contextProvider = contextProvider;
  }

  @Override
  public IsNetworkAvailableUseCase get() {
    // The Context is taken from its provider on every call rather than at construction, so this
    // factory can be built before a Context is available. A null use case makes this throw
    // NullPointerException.
    return Preconditions.checkNotNull(
        module.provideIsNetworkAvailableUseCase(contextProvider.get()),
        "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<IsNetworkAvailableUseCase> create(
      CommonModule module, Provider<Context> contextProvider) {
    return new CommonModule_ProvideIsNetworkAvailableUseCaseFactory(module, contextProvider);
  }
}
