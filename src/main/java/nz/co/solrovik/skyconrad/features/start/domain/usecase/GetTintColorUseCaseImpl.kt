/*
 * Returns the saved tint colour when one was stored, and otherwise falls back to the value 1.
 */
package nz.co.solrovik.skyconrad.features.start.domain.usecase

import nz.co.solrovik.common.setting.SettingsRepository

class GetTintColorUseCaseImpl(
    private val settingsRepository: SettingsRepository
) : GetTintColorUseCase {

    override fun getTintColor(): Int =
        if (settingsRepository.savedTintColorExisted()) settingsRepository.loadTintColor() else 1
}
