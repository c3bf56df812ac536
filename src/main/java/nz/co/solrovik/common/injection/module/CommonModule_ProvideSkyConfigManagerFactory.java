/*
 * Supplies a SkyConfigManager from CommonModule.provideSkyConfigManager, which takes no arguments,
 * so only the module is stored.
 */
package nz.co.solrovik.common.injection.module;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import nz.co.solrovik.skyconrad.managers.SkyConfigManager;

public final class CommonModule_ProvideSkyConfigManagerFactory
    implements Factory<SkyConfigManager> {
  private final CommonModule module;

  public CommonModule_ProvideSkyConfigManagerFactory(CommonModule module) {
    this.module = module;
  }

  @Override
  public SkyConfigManager get() {
    // The module is called on each get(). A null manager throws NullPointerException with the
    // message below.
    return Preconditions.checkNotNull(
        module.provideSkyConfigManager(),
        "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<SkyConfigManager> create(CommonModule module) {
    return new CommonModule_ProvideSkyConfigManagerFactory(module);
  }
}
