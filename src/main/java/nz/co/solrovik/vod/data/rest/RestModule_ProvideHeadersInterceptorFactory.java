/*
 * Supplies the header-adding Interceptor by calling RestModule.provideHeadersInterceptor on each
 * get(). That call builds a new lambda instance every time, because nothing is cached here.
 */
package nz.co.solrovik.vod.data.rest;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import okhttp3.Interceptor;

@SuppressWarnings({
    "unchecked",
    "rawtypes"
})
public final class RestModule_ProvideHeadersInterceptorFactory implements Factory<Interceptor> {
  private final RestModule module;

  public RestModule_ProvideHeadersInterceptorFactory(RestModule module) {
    this.module = module;
  }

  @Override
  public Interceptor get() {
    // A null result becomes a NullPointerException with this message.
    return Preconditions.checkNotNull(module.provideHeadersInterceptor(), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<Interceptor> create(RestModule module) {
    return new RestModule_ProvideHeadersInterceptorFactory(module);
  }

  // Calls the module method directly, without the null check in get().
  public static Interceptor proxyProvideHeadersInterceptor(RestModule instance) {
    return instance.provideHeadersInterceptor();
  }
}
