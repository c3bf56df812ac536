/*
 * Contract for fetching the message shown when an upgrade is forced.
 */
package nz.co.solrovik.skyconrad.features.start.domain.usecase

interface GetForceUpgradeMessageUseCase {

    fun getForceUpgradeMessage(): String
}
