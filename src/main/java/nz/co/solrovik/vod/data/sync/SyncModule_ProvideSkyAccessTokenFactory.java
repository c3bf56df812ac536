/*
 * Supplies a nullable access token string to the injector by asking the module for it with a
 * Context taken from the provider on every get(). The static create and proxy methods let callers
 * build the factory, or run the module method directly without one.
 */
package nz.co.solrovik.vod.data.sync;

import android.content.Context;

import androidx.annotation.Nullable;

import dagger.internal.Factory;

import javax.inject.Provider;

import unnamed.SyncModule;

public final class SyncModule_ProvideSkyAccessTokenFactory implements Factory<String> {
  private final SyncModule module;

  private final Provider<Context> contextProvider;

  public SyncModule_ProvideSkyAccessTokenFactory(SyncModule module,
      Provider<Context> contextProvider) {
    this.module = module;
    this.contextProvider = contextProvider;
  }

  @Override
  @Nullable
  public String get() {
    return module.provideSkyAccessToken(contextProvider.get());
  }

  public static Factory<String> create(SyncModule module,
      Provider<Context> contextProvider) {
    return new SyncModule_ProvideSkyAccessTokenFactory(module, contextProvider);
  }

  @Nullable
  public static String proxyProvideSkyAccessToken(SyncModule instance, Context context) {
    return instance.provideSkyAccessToken(context);
  }
}
