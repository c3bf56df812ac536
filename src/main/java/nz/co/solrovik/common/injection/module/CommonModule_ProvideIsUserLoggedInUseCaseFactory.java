/*
 * Supplies an IsUserLoggedInUseCase built from an EpgSettingsRepository, the type that
 * CommonModule_ProvideEpgSettingsRepositoryFactory produces from SharedPreferences and a
 * ResourceProvider.
 */
package nz.co.solrovik.common.injection.module;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import nz.co.solrovik.common.domain.usecase.IsUserLoggedInUseCase;
import nz.co.solrovik.common.epgsettings.EpgSettingsRepository;

public final class CommonModule_ProvideIsUserLoggedInUseCaseFactory
    implements Factory<IsUserLoggedInUseCase> {
  private final CommonModule module;

  private final Provider<EpgSettingsRepository> epgSettingsRepositoryProvider;

  public CommonModule_ProvideIsUserLoggedInUseCaseFactory(
      CommonModule module, Provider<EpgSettingsRepository> epgSettingsRepositoryProvider) {
    this.module = module;
    this.epgSettingsRepositoryProvider = epgSettingsRepositoryProvider;
  }

  @Override
  public IsUserLoggedInUseCase get() {
    // Each call fetches the repository and calls the module again. A null use case becomes a
    // NullPointerException with the message below.
    return Preconditions.checkNotNull(
        module.provideIsUserLoggedInUseCase(epgSettingsRepositoryProvider.get()),
        "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<IsUserLoggedInUseCase> create(
      CommonModule module, Provider<EpgSettingsRepository> epgSettingsRepositoryProvider) {
    return new CommonModule_ProvideIsUserLoggedInUseCaseFactory(
        module, epgSettingsRepositoryProvider);
  }
}
