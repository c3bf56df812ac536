/*
 * Contract for reading the tint colour as an Int value.
 */
package nz.co.solrovik.skyconrad.features.start.domain.usecase

interface GetTintColorUseCase {

    fun getTintColor(): Int
}
