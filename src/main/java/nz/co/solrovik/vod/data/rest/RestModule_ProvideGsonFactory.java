/*
 * Supplies the Gson binding by calling RestModule.provideGson on each get(); nothing is cached
 * here.
 */
package nz.co.solrovik.vod.data.rest;

import com.google.gson.Gson;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

@SuppressWarnings({
    "unchecked",
    "rawtypes"
})
public final class RestModule_ProvideGsonFactory implements Factory<Gson> {
  private final RestModule module;

  public RestModule_ProvideGsonFactory(RestModule module) {
    this.module = module;
  }

  @Override
  public Gson get() {
    // A null result becomes a NullPointerException with this message.
    return Preconditions.checkNotNull(module.provideGson(), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<Gson> create(RestModule module) {
    return new RestModule_ProvideGsonFactory(module);
  }

  // Calls the module method directly, without the null check that get() applies.
  public static Gson proxyProvideGson(RestModule instance) {
    return instance.provideGson();
  }
}
