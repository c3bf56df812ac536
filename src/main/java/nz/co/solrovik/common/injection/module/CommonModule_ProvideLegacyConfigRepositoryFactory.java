/*
 * Supplies a LegacyConfigRepository from CommonModule.provideLegacyConfigRepository, which takes
 * no arguments, so this factory holds only the module.
 */
package nz.co.solrovik.common.injection.module;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import nz.co.solrovik.common.config.LegacyConfigRepository;

public final class CommonModule_ProvideLegacyConfigRepositoryFactory
    implements Factory<LegacyConfigRepository> {
  private final CommonModule module;

  public CommonModule_ProvideLegacyConfigRepositoryFactory(CommonModule module) {
    this.module = module;
  }

  @Override
  public LegacyConfigRepository get() {
    // The module method runs on every call. If it returns null, NullPointerException is thrown
    // with the message below.
    return Preconditions.checkNotNull(
        module.provideLegacyConfigRepository(),
        "Cannot return null from a non-@Nullable @Provides method");
  }

  /**
   * Returns what the constructor would, typed as Factory.
   */
  public static Factory<LegacyConfigRepository> create(CommonModule module) {
    return new CommonModule_ProvideLegacyConfigRepositoryFactory(module);
  }
}
