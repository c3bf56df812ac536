/*
 * Supplies GetForceUpgradeMessageUseCase to Dagger by asking PromoActivityModule to build one from
 * the ConfigurationRepository its provider returns. The module and provider are captured once at
 * construction. Each get() call fetches the repository and calls the module method again, so
 * whether callers share an instance depends on the module method and the provider, not on this
 * class.
 */
package nz.co.solrovik.skyconrad.features.start.injection;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import nz.co.solrovik.common.config.ConfigurationRepository;
import nz.co.solrovik.skyconrad.features.start.domain.usecase.GetForceUpgradeMessageUseCase;

public final class PromoActivityModule_ProvideGetForceUpgradeMessageUseCaseFactory implements Factory<GetForceUpgradeMessageUseCase> {
  private final PromoActivityModule module;

  private final Provider<ConfigurationRepository> configurationRepositoryProvider;

  public PromoActivityModule_ProvideGetForceUpgradeMessageUseCaseFactory(
      PromoActivityModule module,
      Provider<ConfigurationRepository> configurationRepositoryProvider) {
    this.module = module;
    this.configurationRepositoryProvider = configurationRepositoryProvider;
  }

  @Override
  public GetForceUpgradeMessageUseCase get() {
    // A null from the module method becomes a NullPointerException carrying this message instead
    // of reaching the caller.
    return Preconditions.checkNotNull(
        module.provideGetForceUpgradeMessageUseCase(configurationRepositoryProvider.get()), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<GetForceUpgradeMessageUseCase> create(PromoActivityModule module,
      Provider<ConfigurationRepository> configurationRepositoryProvider) {
    return new PromoActivityModule_ProvideGetForceUpgradeMessageUseCaseFactory(module, configurationRepositoryProvider);
  }
}
