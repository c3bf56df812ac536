/*
 * Supplies Dagger with the Context from ApplicationModule.provideApplicationContext, asking the
 * module again on every get() rather than caching it, and turning a null return into an immediate
 * failure.
 */
package nz.co.solrovik.common.injection.module;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

/**
 * Dagger factory for the @ApplicationContext Context: the Application that ApplicationModule holds.
 */
public final class ApplicationModule_ProvideApplicationContextFactory implements Factory<Context> {
  /**
   * Held for the factory's lifetime, and asked for a Context on each get().
   */
  private final ApplicationModule module;

  public ApplicationModule_ProvideApplicationContextFactory(ApplicationModule module) {
    this.module = module;
  }

  @Override
  public Context get() {
    // Preconditions.checkNotNull throws a NullPointerException with this message when the provider
    // returns null, so a null never reaches an injected field.
    return Preconditions.checkNotNull(
        module.provideApplicationContext(),
        "Cannot return null from a non-@Nullable @Provides method");
  }

  /**
   * Each call builds a new factory around the given module.
   */
  public static Factory<Context> create(ApplicationModule module) {
    return new ApplicationModule_ProvideApplicationContextFactory(module);
  }
}
