/*
 * Supplies a GetTintColorUseCase by passing a SettingsRepository, the type
 * CommonModule_ProvideSettingsRepositoryFactory produces, to
 * CommonModule.provideGetTintColorUseCase.
 */
package nz.co.solrovik.common.injection.module;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import nz.co.solrovik.common.setting.SettingsRepository;
import nz.co.solrovik.skyconrad.features.start.domain.usecase.GetTintColorUseCase;

public final class CommonModule_ProvideGetTintColorUseCaseFactory
    implements Factory<GetTintColorUseCase> {
  private final CommonModule module;

  private final Provider<SettingsRepository> settingsRepositoryProvider;

  public CommonModule_ProvideGetTintColorUseCaseFactory(
      CommonModule module, Provider<SettingsRepository> settingsRepositoryProvider) {
    this.module = module;
    this.settingsRepositoryProvider = settingsRepositoryProvider;
  }

  @Override
  public GetTintColorUseCase get() {
    // Nothing is resolved until this runs. On each get() the repository provider is asked for a
    // value and the module is called, and a null use case throws NullPointerException carrying the
    // message below.
    return Preconditions.checkNotNull(
        module.provideGetTintColorUseCase(settingsRepositoryProvider.get()),
        "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<GetTintColorUseCase> create(
      CommonModule module, Provider<SettingsRepository> settingsRepositoryProvider) {
    return new CommonModule_ProvideGetTintColorUseCaseFactory(module, settingsRepositoryProvider);
  }
}
