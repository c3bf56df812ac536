/*
 * Dagger module that builds the promo start screen's presenter and the use cases it depends on.
 * Dagger fills each @Provides parameter from the graph, so providePromoPresenter receives the
 * PromoInitialiseUseCase, GetForceUpgradeMessageUseCase and PromoSplashImageUseCase made by the
 * methods below. None of the methods carries a scope annotation, so each injection calls the
 * method again and gets a fresh object.
 */
package nz.co.solrovik.skyconrad.features.start.injection

import android.content.Context
import dagger.Module
import dagger.Provides
import nz.co.solrovik.common.config.ConfigurationRepository
import nz.co.solrovik.common.domain.usecase.IsNetworkAvailableUseCase
import nz.co.solrovik.common.domain.usecase.IsUserLoggedInUseCase
import nz.co.solrovik.common.domain.usecase.TermsAndConditionsUseCase
import nz.co.solrovik.common.download2go.DownloadSettingsRepository
import nz.co.solrovik.common.epgsettings.EpgSettingsRepository
import nz.co.solrovik.common.injection.ApplicationContext
import nz.co.solrovik.common.setting.SettingsRepository
import nz.co.solrovik.skyconrad.features.start.domain.usecase.GetForceUpgradeMessageUseCase
import nz.co.solrovik.skyconrad.features.start.domain.usecase.GetForceUpgradeMessageUseCaseImpl
import nz.co.solrovik.skyconrad.features.start.domain.usecase.GetTintColorUseCase
import nz.co.solrovik.skyconrad.features.start.domain.usecase.PromoInitialiseUseCase
import nz.co.solrovik.skyconrad.features.start.domain.usecase.PromoInitialiseUseCaseImpl
import nz.co.solrovik.skyconrad.features.start.domain.usecase.PromoSplashImageUseCase
import nz.co.solrovik.skyconrad.features.start.domain.usecase.PromoSplashImageUseCaseImpl
import nz.co.solrovik.skyconrad.features.start.ui.presenter.PromoPresenter
import nz.co.solrovik.skyconrad.features.start.ui.presenter.PromoPresenterImpl

@Module
class PromoActivityModule {

    @Provides
    fun providePromoPresenter(
        getTintColorUseCase: GetTintColorUseCase,
        promoInitialiseUseCase: PromoInitialiseUseCase,
        isUserLoggedInUseCase: IsUserLoggedInUseCase,
        termsAndConditionsUseCase: TermsAndConditionsUseCase,
        getForceUpgradeMessageUseCase: GetForceUpgradeMessageUseCase,
        promoSplashImageUseCase: PromoSplashImageUseCase
    ): PromoPresenter {
        // Arguments are passed by position in the constructor's order. Each has a distinct
        // interface type, so a mismatch fails to compile rather than wiring the wrong use case.
        return PromoPresenterImpl(
                getTintColorUseCase,
                promoInitialiseUseCase,
                isUserLoggedInUseCase,
                termsAndConditionsUseCase,
                getForceUpgradeMessageUseCase,
                promoSplashImageUseCase)
    }

    @Provides
    fun providePromoInitUseCase(
            epgSettingsRepository: EpgSettingsRepository,
            settingsRepository: SettingsRepository,
            downloadSettingsRepository: DownloadSettingsRepository,
            configurationRepository: ConfigurationRepository,
            isNetworkAvailableUseCase: IsNetworkAvailableUseCase): PromoInitialiseUseCase {
        // This use case's emitted PromoStates drive PromoPresenterImpl.initialise. Its five
        // repositories and checks are handed over unchanged, in constructor order.
        return PromoInitialiseUseCaseImpl(epgSettingsRepository,
                settingsRepository, downloadSettingsRepository,
                configurationRepository, isNetworkAvailableUseCase)
    }

    @Provides
    fun provideGetForceUpgradeMessageUseCase(configurationRepository: ConfigurationRepository): GetForceUpgradeMessageUseCase{
        // The force-upgrade text comes from the same ConfigurationRepository binding that the
        // splash-image use case reads.
        return GetForceUpgradeMessageUseCaseImpl(configurationRepository)
    }

    @Provides
    fun providePromoSplashImageUseCase(@ApplicationContext context: Context, configurationRepository: ConfigurationRepository): PromoSplashImageUseCase {
        return PromoSplashImageUseCaseImpl(context, configurationRepository)
    }
}
