/*
 * Builds a SettingsRepository from a SharedPreferences and a ResourceProvider, the same two input
 * types as the EPG settings repository factory. Which preferences it receives is fixed only by the
 * provider passed to the constructor or create. Its output type is what the tint colour and terms
 * and conditions use case factories take.
 */
package nz.co.solrovik.common.injection.module;

import android.content.SharedPreferences;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import nz.co.solrovik.common.resource.ResourceProvider;
import nz.co.solrovik.common.setting.SettingsRepository;

public final class CommonModule_ProvideSettingsRepositoryFactory
    implements Factory<SettingsRepository> {
  private final CommonModule module;

  private final Provider<SharedPreferences> sharedPreferencesProvider;

  private final Provider<ResourceProvider> resourceProviderProvider;

  public CommonModule_ProvideSettingsRepositoryFactory(
      CommonModule module,
      Provider<SharedPreferences> sharedPreferencesProvider,
      Provider<ResourceProvider> resourceProviderProvider) {
    this.module = module;
    this.sharedPreferencesProvider = sharedPreferencesProvider;
    this.resourceProviderProvider = resourceProviderProvider;
  }

  @Override
  public SettingsRepository get() {
    // On every call the preferences are fetched before the resource provider, and a null
    // repository throws NullPointerException.
    return Preconditions.checkNotNull(
        module.provideSettingsRepository(
            sharedPreferencesProvider.get(), resourceProviderProvider.get()),
        "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<SettingsRepository> create(
      CommonModule module,
      Provider<SharedPreferences> sharedPreferencesProvider,
      Provider<ResourceProvider> resourceProviderProvider) {
    return new CommonModule_ProvideSettingsRepositoryFactory(
        module, sharedPreferencesProvider, resourceProviderProvider);
  }
}
