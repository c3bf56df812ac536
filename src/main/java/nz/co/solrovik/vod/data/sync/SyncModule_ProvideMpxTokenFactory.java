/*
 * Provides the token String by calling SyncModule.provideMpxToken with a Context from its
 * provider. The result is marked @Nullable and get() applies no null check, so code injecting this
 * value may receive null. The static proxy does the same with a ready Context.
 */
package nz.co.solrovik.vod.data.sync;

import android.content.Context;

import androidx.annotation.Nullable;

import dagger.internal.Factory;

import javax.inject.Provider;

import unnamed.SyncModule;

@SuppressWarnings({
  "unchecked",
  "rawtypes"
})
public final class SyncModule_ProvideMpxTokenFactory implements Factory<String> {
  private final SyncModule module;

  private final Provider<Context> contextProvider;

  public SyncModule_ProvideMpxTokenFactory(SyncModule module, Provider<Context> contextProvider) {
    this.module = module;
    this.contextProvider = contextProvider;
  }

  @Override
  @Nullable
  public String get() {
    return module.provideMpxToken(contextProvider.get());
  }

  public static Factory<String> create(SyncModule module, Provider<Context> contextProvider) {
    return new SyncModule_ProvideMpxTokenFactory(module, contextProvider);
  }

  /** Proxies {@link SyncModule#provideMpxToken(Context)}. */
  @Nullable
  public static String proxyProvideMpxToken(SyncModule instance, Context context) {
    return instance.provideMpxToken(context);
  }
}
