/*
 * Produces the PromoPresenter for the start screen by feeding six use cases into
 * PromoActivityModule.providePromoPresenter. The factory holds the module and one provider per use
 * case. Each get() resolves all six in the order tint colour, initialise, logged-in check, terms,
 * force-upgrade message and splash image, which is the order the module method takes them. The
 * same module also has factories for the initialise, force-upgrade-message and splash-image use
 * cases.
 */
package nz.co.solrovik.skyconrad.features.start.injection;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import nz.co.solrovik.common.domain.usecase.IsUserLoggedInUseCase;
import nz.co.solrovik.common.domain.usecase.TermsAndConditionsUseCase;
import nz.co.solrovik.skyconrad.features.start.domain.usecase.GetForceUpgradeMessageUseCase;
import nz.co.solrovik.skyconrad.features.start.domain.usecase.GetTintColorUseCase;
import nz.co.solrovik.skyconrad.features.start.domain.usecase.PromoInitialiseUseCase;
import nz.co.solrovik.skyconrad.features.start.domain.usecase.PromoSplashImageUseCase;
import nz.co.solrovik.skyconrad.features.start.ui.presenter.PromoPresenter;

public final class PromoActivityModule_ProvidePromoPresenterFactory implements Factory<PromoPresenter> {
  private final PromoActivityModule module;

  private final Provider<GetTintColorUseCase> getTintColorUseCaseProvider;

  private final Provider<PromoInitialiseUseCase> promoInitialiseUseCaseProvider;

  private final Provider<IsUserLoggedInUseCase> isUserLoggedInUseCaseProvider;

  private final Provider<TermsAndConditionsUseCase> termsAndConditionsUseCaseProvider;

  private final Provider<GetForceUpgradeMessageUseCase> getForceUpgradeMessageUseCaseProvider;

  private final Provider<PromoSplashImageUseCase> promoSplashImageUseCaseProvider;

  /**
   * Providers are only stored here, not called, so building the factory does not construct any use
   * case.
   */
  public PromoActivityModule_ProvidePromoPresenterFactory(PromoActivityModule module,
      Provider<GetTintColorUseCase> getTintColorUseCaseProvider,
      Provider<PromoInitialiseUseCase> promoInitialiseUseCaseProvider,
      Provider<IsUserLoggedInUseCase> isUserLoggedInUseCaseProvider,
      Provider<TermsAndConditionsUseCase> termsAndConditionsUseCaseProvider,
      Provider<GetForceUpgradeMessageUseCase> getForceUpgradeMessageUseCaseProvider,
      Provider<PromoSplashImageUseCase> promoSplashImageUseCaseProvider) {
    this.module = module;
    this.getTintColorUseCaseProvider = getTintColorUseCaseProvider;
    this.promoInitialiseUseCaseProvider = promoInitialiseUseCaseProvider;
    this.isUserLoggedInUseCaseProvider = isUserLoggedInUseCaseProvider;
    this.termsAndConditionsUseCaseProvider = termsAndConditionsUseCaseProvider;
    this.getForceUpgradeMessageUseCaseProvider = getForceUpgradeMessageUseCaseProvider;
    this.promoSplashImageUseCaseProvider = promoSplashImageUseCaseProvider;
  }

  @Override
  public PromoPresenter get() {
    // Every provider is asked again on each call, so two presenters taken from this factory may
    // get separate use-case instances, depending on how those providers are scoped. A null
    // presenter raises a NullPointerException with the message below.
    return Preconditions.checkNotNull(
        module.providePromoPresenter(getTintColorUseCaseProvider.get(), promoInitialiseUseCaseProvider.get(), isUserLoggedInUseCaseProvider.get(), termsAndConditionsUseCaseProvider.get(), getForceUpgradeMessageUseCaseProvider.get(), promoSplashImageUseCaseProvider.get()), "Cannot return null from a non-@Nullable @Provides method");
  }

  /**
   * Static alternative to the constructor, and its argument order mirrors the constructor exactly.
   */
  public static Factory<PromoPresenter> create(PromoActivityModule module,
      Provider<GetTintColorUseCase> getTintColorUseCaseProvider,
      Provider<PromoInitialiseUseCase> promoInitialiseUseCaseProvider,
      Provider<IsUserLoggedInUseCase> isUserLoggedInUseCaseProvider,
      Provider<TermsAndConditionsUseCase> termsAndConditionsUseCaseProvider,
      Provider<GetForceUpgradeMessageUseCase> getForceUpgradeMessageUseCaseProvider,
      Provider<PromoSplashImageUseCase> promoSplashImageUseCaseProvider) {
    return new PromoActivityModule_ProvidePromoPresenterFactory(module, getTintColorUseCaseProvider, promoInitialiseUseCaseProvider, isUserLoggedInUseCaseProvider, termsAndConditionsUseCaseProvider, getForceUpgradeMessageUseCaseProvider, promoSplashImageUseCaseProvider);
  }
}
