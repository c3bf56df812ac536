/*
 * Copies fourteen fields of a Configuration into matching static fields of the imported config
 * manager, so code that reads those statics sees the values ConfigurationRepositoryImpl parsed.
 * Timeouts, force update, promo image, startup message, app colour and the terms number are not
 * copied and stay reachable only through Configuration.
 */
package nz.co.solrovik.common.config

import nz.co.solrovik.common.config.model.Configuration
import nz.co.solrovik.skyconrad.managers.SkyConfigManager

class LegacyConfigRepositoryImpl : LegacyConfigRepository {

    /**
     * Plain overwrite with no checks or merging; each call replaces all fourteen values, and
     * manager fields not listed here keep whatever they held before.
     */
    override fun setConfig(configuration: Configuration) {
        SkyConfigManager.defaultChannelID = configuration.defaultChannelID
        SkyConfigManager.watershedRestrictionDefault = configuration.watershedRestrictionDefault
        SkyConfigManager.watershedStart = configuration.watershedStart
        SkyConfigManager.watershedStop = configuration.watershedStop
        SkyConfigManager.rightnowUrlFAQ= configuration.rightnowUrlFAQ
        SkyConfigManager.rightnowUrlFeedback = configuration.rightnowUrlFeedback
        SkyConfigManager.registerDeviceLimit = configuration.registerDeviceLimit
        SkyConfigManager.watchlistHomeThresholdPhone = configuration.watchlistHomeThresholdPhone
        SkyConfigManager.watchlistHomeThresholdTablet = configuration.watchlistHomeThresholdTablet
        SkyConfigManager.maxWatchlistItems = configuration.maxWatchlistItems
        SkyConfigManager.watchListApiEndpoint = configuration.watchListApiEndpoint
        SkyConfigManager.termsConditionsLink = configuration.termsConditionsLink
        SkyConfigManager.autoPlayEndBoardPercentage = configuration.autoPlayEndBoardPercentage
        SkyConfigManager.autoPlayEndBoardThreshold = configuration.autoPlayEndBoardThreshold
    }

}
