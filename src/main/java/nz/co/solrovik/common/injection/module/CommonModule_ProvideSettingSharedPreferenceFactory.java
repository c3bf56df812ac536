/*
 * Supplies the SharedPreferences returned by CommonModule.provideSettingSharedPreference for a
 * Context. Its Factory type is identical to that of the EPG preferences factory, so a consumer
 * that takes Provider<SharedPreferences> gets whichever of the two it was constructed with.
 */
package nz.co.solrovik.common.injection.module;

import android.content.Context;
import android.content.SharedPreferences;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class CommonModule_ProvideSettingSharedPreferenceFactory
    implements Factory<SharedPreferences> {
  private final CommonModule module;

  private final Provider<Context> contextProvider;

  public CommonModule_ProvideSettingSharedPreferenceFactory(
      CommonModule module, Provider<Context> contextProvider) {
    this.module = module;
    this.contextProvider = contextProvider;
  }

  @Override
  public SharedPreferences get() {
    // A null from the module throws NullPointerException rather than being returned.
    return Preconditions.checkNotNull(
        module.provideSettingSharedPreference(contextProvider.get()),
        "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<SharedPreferences> create(
      CommonModule module, Provider<Context> contextProvider) {
    return new CommonModule_ProvideSettingSharedPreferenceFactory(module, contextProvider);
  }
}
