/*
 * Reports whether a network connection exists, as an Observable of Booleans.
 */
package nz.co.solrovik.common.domain.usecase

import io.reactivex.Observable

interface IsNetworkAvailableUseCase{
    fun isNetworkAvailable(): Observable<Boolean>
}
