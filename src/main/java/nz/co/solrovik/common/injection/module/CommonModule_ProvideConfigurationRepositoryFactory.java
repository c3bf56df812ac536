/*
 * Builds a ConfigurationRepository from a TagManager and a LegacyConfigRepository, whose types
 * match what CommonModule_ProvideTagManagerFactory and
 * CommonModule_ProvideLegacyConfigRepositoryFactory supply. The constructor only stores the module
 * and both providers, so nothing is resolved until get() runs.
 */
package nz.co.solrovik.common.injection.module;

import com.google.android.gms.tagmanager.TagManager;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import nz.co.solrovik.common.config.ConfigurationRepository;
import nz.co.solrovik.common.config.LegacyConfigRepository;

public final class CommonModule_ProvideConfigurationRepositoryFactory
    implements Factory<ConfigurationRepository> {
  private final CommonModule module;

  private final Provider<TagManager> tagManagerProvider;

  private final Provider<LegacyConfigRepository> legacyConfigRepositoryProvider;

  public CommonModule_ProvideConfigurationRepositoryFactory(
      CommonModule module,
      Provider<TagManager> tagManagerProvider,
      Provider<LegacyConfigRepository> legacyConfigRepositoryProvider) {
    this.module = module;
    this.tagManagerProvider = tagManagerProvider;
    this.legacyConfigRepositoryProvider = legacyConfigRepositoryProvider;
  }

  @Override
  public ConfigurationRepository get() {
    // Java evaluates arguments left to right, so the TagManager is fetched before the legacy
    // repository, and if either fetch throws the module is never called. A null from the module
    // becomes a NullPointerException carrying the message below.
    return Preconditions.checkNotNull(
        module.provideConfigurationRepository(
            tagManagerProvider.get(), legacyConfigRepositoryProvider.get()),
        "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<ConfigurationRepository> create(
      CommonModule module,
      Provider<TagManager> tagManagerProvider,
      Provider<LegacyConfigRepository> legacyConfigRepositoryProvider) {
    return new CommonModule_ProvideConfigurationRepositoryFactory(
        module, tagManagerProvider, legacyConfigRepositoryProvider);
  }
}
