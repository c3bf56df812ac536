/*
 * Creates PromoSplashImageUseCase for Dagger from an Android Context and the
 * ConfigurationRepository, through PromoActivityModule.providePromoSplashImageUseCase. Both
 * providers are kept from construction and queried on every get(). A null from the module method
 * is rejected with a NullPointerException rather than returned.
 */
package nz.co.solrovik.skyconrad.features.start.injection;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import nz.co.solrovik.common.config.ConfigurationRepository;
import nz.co.solrovik.skyconrad.features.start.domain.usecase.PromoSplashImageUseCase;

public final class PromoActivityModule_ProvidePromoSplashImageUseCaseFactory implements Factory<PromoSplashImageUseCase> {
  private final PromoActivityModule module;

  /**
   * Whichever Context the graph binds reaches the use case unchanged, because this class does not
   * choose or wrap it.
   */
  private final Provider<Context> contextProvider;

  private final Provider<ConfigurationRepository> configurationRepositoryProvider;

  public PromoActivityModule_ProvidePromoSplashImageUseCaseFactory(PromoActivityModule module,
      Provider<Context> contextProvider,
      Provider<ConfigurationRepository> configurationRepositoryProvider) {
    this.module = module;
    this.contextProvider = contextProvider;
    this.configurationRepositoryProvider = configurationRepositoryProvider;
  }

  @Override
  public PromoSplashImageUseCase get() {
    return Preconditions.checkNotNull(
        module.providePromoSplashImageUseCase(contextProvider.get(), configurationRepositoryProvider.get()), "Cannot return null from a non-@Nullable @Provides method");
  }

  /**
   * Static alternative to the constructor with the same two providers.
   */
  public static Factory<PromoSplashImageUseCase> create(PromoActivityModule module,
      Provider<Context> contextProvider,
      Provider<ConfigurationRepository> configurationRepositoryProvider) {
    return new PromoActivityModule_ProvidePromoSplashImageUseCaseFactory(module, contextProvider, configurationRepositoryProvider);
  }
}
