/*
 * Reads the force-update message from the configuration repository, blocking the calling thread
 * until the configuration's first value arrives.
 */
package nz.co.solrovik.skyconrad.features.start.domain.usecase

import nz.co.solrovik.common.config.ConfigurationRepository

class GetForceUpgradeMessageUseCaseImpl(
    private val configurationRepository: ConfigurationRepository
) : GetForceUpgradeMessageUseCase {

    override fun getForceUpgradeMessage(): String = configurationRepository
        .getConfiguration()
        .blockingFirst()
        .forceUpdateMessage
}
