/*
 * Builds a TermsAndConditionsUseCase from a SettingsRepository and a ConfigurationRepository.
 * These match the outputs of CommonModule_ProvideSettingsRepositoryFactory and
 * CommonModule_ProvideConfigurationRepositoryFactory, whose own factories take preferences and
 * resources, and a TagManager and legacy config, respectively.
 */
package nz.co.solrovik.common.injection.module;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import nz.co.solrovik.common.config.ConfigurationRepository;
import nz.co.solrovik.common.domain.usecase.TermsAndConditionsUseCase;
import nz.co.solrovik.common.setting.SettingsRepository;

public final class CommonModule_ProvideTermsAndConditionsUseCaseFactory
    implements Factory<TermsAndConditionsUseCase> {
  private final CommonModule module;

  private final Provider<SettingsRepository> settingsRepositoryProvider;

  private final Provider<ConfigurationRepository> configurationRepositoryProvider;

  public CommonModule_ProvideTermsAndConditionsUseCaseFactory(
      CommonModule module,
      Provider<SettingsRepository> settingsRepositoryProvider,
      Provider<ConfigurationRepository> configurationRepositoryProvider) {
    this.module = module;
    this.settingsRepositoryProvider = settingsRepositoryProvider;
    this.configurationRepositoryProvider = configurationRepositoryProvider;
  }

  @Override
  public TermsAndConditionsUseCase get() {
    // The settings repository is fetched first, then the configuration repository, so if the first
    // fetch throws the second provider is never asked. A null use case throws NullPointerException
    // with the message below.
    return Preconditions.checkNotNull(
        module.provideTermsAndConditionsUseCase(
            settingsRepositoryProvider.get(), configurationRepositoryProvider.get()),
        "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<TermsAndConditionsUseCase> create(
      CommonModule module,
      Provider<SettingsRepository> settingsRepositoryProvider,
      Provider<ConfigurationRepository> configurationRepositoryProvider) {
    return new CommonModule_ProvideTermsAndConditionsUseCaseFactory(
        module, settingsRepositoryProvider, configurationRepositoryProvider);
  }
}
