/*
 * Contract for start-up work that reports progress as a PromoStates stream.
 */
package nz.co.solrovik.skyconrad.features.start.domain.usecase

import io.reactivex.Observable
import nz.co.solrovik.skyconrad.features.start.ui.model.PromoStates

interface PromoInitialiseUseCase {

    fun initialise(): Observable<PromoStates>
}
