/*
 * Reports whether a user session is stored, as a Single of Boolean.
 */
package nz.co.solrovik.common.domain.usecase

import io.reactivex.Single

interface IsUserLoggedInUseCase {

    fun isUserLoggedIn(): Single<Boolean>
}
