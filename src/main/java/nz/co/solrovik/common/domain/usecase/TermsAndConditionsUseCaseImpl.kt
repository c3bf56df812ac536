/*
 * Records acceptance of the terms and conditions by storing the version number from the first
 * configuration emitted, then emitting that same number.
 */
package nz.co.solrovik.common.domain.usecase

import io.reactivex.Single
import nz.co.solrovik.common.config.ConfigurationRepository
import nz.co.solrovik.common.setting.SettingsRepository

class TermsAndConditionsUseCaseImpl(
    private val settingsRepository: SettingsRepository,
    private val configurationRepository: ConfigurationRepository
) : TermsAndConditionsUseCase {

    override fun accept(): Single<Int> {
        return configurationRepository
            .getConfiguration()
            .firstOrError()
            .flatMap { configuration ->
                settingsRepository.storeTermsAndConditionsVersion(configuration.termsConditionsNumber)
                Single.just(configuration.termsConditionsNumber)
            }
    }
}
