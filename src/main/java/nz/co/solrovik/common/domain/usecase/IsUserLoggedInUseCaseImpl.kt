/*
 * Reports a user as logged in only when the stored session token and profile id are both non-null
 * and non-empty.
 */
package nz.co.solrovik.common.domain.usecase

import io.reactivex.Single
import nz.co.solrovik.common.epgsettings.EpgSettingsRepository

class IsUserLoggedInUseCaseImpl(private val epgSettingsRepository: EpgSettingsRepository) : IsUserLoggedInUseCase {


    override fun isUserLoggedIn(): Single<Boolean> {
        val isUserLoggedIn = !epgSettingsRepository.getAuthSessionToken().isNullOrEmpty()
                && !epgSettingsRepository.getAuthProfileId().isNullOrEmpty()
        // The check runs when isUserLoggedIn is called, so the Single carries the state at call
        // time, not at subscription.
        return Single.just(isUserLoggedIn)
    }
}
