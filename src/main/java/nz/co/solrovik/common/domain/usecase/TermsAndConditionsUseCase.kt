/*
 * Declares accepting the terms and conditions, yielding an Int as a Single.
 */
package nz.co.solrovik.common.domain.usecase

import io.reactivex.Single

interface TermsAndConditionsUseCase {

    fun accept(): Single<Int>
}
