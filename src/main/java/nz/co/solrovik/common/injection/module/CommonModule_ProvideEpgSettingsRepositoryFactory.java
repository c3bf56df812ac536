/*
 * Builds an EpgSettingsRepository from a SharedPreferences and a ResourceProvider. The
 * ResourceProvider type matches CommonModule_ProvideResourceProviderFactory, while the
 * SharedPreferences could come from either SharedPreferences factory in this package, so the
 * choice rests with whoever calls the constructor or create.
 */
package nz.co.solrovik.common.injection.module;

import android.content.SharedPreferences;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import nz.co.solrovik.common.epgsettings.EpgSettingsRepository;
import nz.co.solrovik.common.resource.ResourceProvider;

public final class CommonModule_ProvideEpgSettingsRepositoryFactory
    implements Factory<EpgSettingsRepository> {
  private final CommonModule module;

  private final Provider<SharedPreferences> sharedPreferencesProvider;

  private final Provider<ResourceProvider> resourceProviderProvider;

  public CommonModule_ProvideEpgSettingsRepositoryFactory(
      CommonModule module,
      Provider<SharedPreferences> sharedPreferencesProvider,
      Provider<ResourceProvider> resourceProviderProvider) {
    this.module = module;
    this.sharedPreferencesProvider = sharedPreferencesProvider;
    this.resourceProviderProvider = resourceProviderProvider;
  }

  @Override
  public EpgSettingsRepository get() {
    // On each call the preferences are fetched before the resource provider. If the module hands
    // back null, NullPointerException is thrown with the message below, so a null repository never
    // reaches IsUserLoggedInUseCase or any other consumer.
    return Preconditions.checkNotNull(
        module.provideEpgSettingsRepository(
            sharedPreferencesProvider.get(), resourceProviderProvider.get()),
        "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<EpgSettingsRepository> create(
      CommonModule module,
      Provider<SharedPreferences> sharedPreferencesProvider,
      Provider<ResourceProvider> resourceProviderProvider) {
    return new CommonModule_ProvideEpgSettingsRepositoryFactory(
        module, sharedPreferencesProvider, resourceProviderProvider);
  }
}
