/*
 * Supplies the SharedPreferences that CommonModule.provideEpgSettingSharedPreference opens from a
 * Context. Its return type is the same as that of
 * CommonModule_ProvideSettingSharedPreferenceFactory, so whoever constructs a consumer must pass
 * the right one of these two factories, since the type alone does not tell them apart.
 */
package nz.co.solrovik.common.injection.module;

import android.content.Context;
import android.content.SharedPreferences;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class CommonModule_ProvideEpgSettingSharedPreferenceFactory
    implements Factory<SharedPreferences> {
  private final CommonModule module;

  private final Provider<Context> contextProvider;

  public CommonModule_ProvideEpgSettingSharedPreferenceFactory(
      CommonModule module, Provider<Context> contextProvider) {
    this.module = module;
    this.contextProvider = contextProvider;
  }

  @Override
  public SharedPreferences get() {
    // A null from the module throws NullPointerException rather than being returned.
    return Preconditions.checkNotNull(
        module.provideEpgSettingSharedPreference(contextProvider.get()),
        "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<SharedPreferences> create(
      CommonModule module, Provider<Context> contextProvider) {
    return new CommonModule_ProvideEpgSettingSharedPreferenceFactory(module, contextProvider);
  }
}
