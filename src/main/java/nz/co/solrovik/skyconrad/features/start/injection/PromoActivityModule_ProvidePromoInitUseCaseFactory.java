/*
 * Builds PromoInitialiseUseCase for Dagger from five dependencies: EPG settings, general settings,
 * download settings, configuration and a network-availability check. Construction only stores the
 * module and the five providers, and nothing is resolved until get(). get() pulls each provider in
 * the same order as the module method's parameters and passes the results straight through.
 * create() is a static shortcut for the constructor, so a component can wire the factory without
 * calling the constructor itself.
 */
package nz.co.solrovik.skyconrad.features.start.injection;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import nz.co.solrovik.common.config.ConfigurationRepository;
import nz.co.solrovik.common.domain.usecase.IsNetworkAvailableUseCase;
import nz.co.solrovik.common.download2go.DownloadSettingsRepository;
import nz.co.solrovik.common.epgsettings.EpgSettingsRepository;
import nz.co.solrovik.common.setting.SettingsRepository;
import nz.co.solrovik.skyconrad.features.start.domain.usecase.PromoInitialiseUseCase;

public final class PromoActivityModule_ProvidePromoInitUseCaseFactory implements Factory<PromoInitialiseUseCase> {
  private final PromoActivityModule module;

  private final Provider<EpgSettingsRepository> epgSettingsRepositoryProvider;

  private final Provider<SettingsRepository> settingsRepositoryProvider;

  private final Provider<DownloadSettingsRepository> downloadSettingsRepositoryProvider;

  private final Provider<ConfigurationRepository> configurationRepositoryProvider;

  private final Provider<IsNetworkAvailableUseCase> isNetworkAvailableUseCaseProvider;

  /**
   * The providers have distinct types, so passing them to this constructor in the wrong order
   * fails to compile instead of silently mis-wiring the use case.
   */
  public PromoActivityModule_ProvidePromoInitUseCaseFactory(PromoActivityModule module,
      Provider<EpgSettingsRepository> epgSettingsRepositoryProvider,
      Provider<SettingsRepository> settingsRepositoryProvider,
      Provider<DownloadSettingsRepository> downloadSettingsRepositoryProvider,
      Provider<ConfigurationRepository> configurationRepositoryProvider,
      Provider<IsNetworkAvailableUseCase> isNetworkAvailableUseCaseProvider) {
    this.module = module;
    this.epgSettingsRepositoryProvider = epgSettingsRepositoryProvider;
    this.settingsRepositoryProvider = settingsRepositoryProvider;
    this.downloadSettingsRepositoryProvider = downloadSettingsRepositoryProvider;
    this.configurationRepositoryProvider = configurationRepositoryProvider;
    this.isNetworkAvailableUseCaseProvider = isNetworkAvailableUseCaseProvider;
  }

  @Override
  public PromoInitialiseUseCase get() {
    // Each call resolves all five providers anew, so a failing provider surfaces at get() time and
    // not when the factory was made. A null result from providePromoInitUseCase raises a
    // NullPointerException with the message below.
    return Preconditions.checkNotNull(
        module.providePromoInitUseCase(epgSettingsRepositoryProvider.get(), settingsRepositoryProvider.get(), downloadSettingsRepositoryProvider.get(), configurationRepositoryProvider.get(), isNetworkAvailableUseCaseProvider.get()), "Cannot return null from a non-@Nullable @Provides method");
  }

  /**
   * Static entry point that wraps the constructor with identical argument order.
   */
  public static Factory<PromoInitialiseUseCase> create(PromoActivityModule module,
      Provider<EpgSettingsRepository> epgSettingsRepositoryProvider,
      Provider<SettingsRepository> settingsRepositoryProvider,
      Provider<DownloadSettingsRepository> downloadSettingsRepositoryProvider,
      Provider<ConfigurationRepository> configurationRepositoryProvider,
      Provider<IsNetworkAvailableUseCase> isNetworkAvailableUseCaseProvider) {
    return new PromoActivityModule_ProvidePromoInitUseCaseFactory(module, epgSettingsRepositoryProvider, settingsRepositoryProvider, downloadSettingsRepositoryProvider, configurationRepositoryProvider, isNetworkAvailableUseCaseProvider);
  }
}
