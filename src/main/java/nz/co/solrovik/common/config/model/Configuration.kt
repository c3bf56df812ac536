/*
 * Holds a set of configuration values in one mutable object and provides a builder that assembles
 * it step by step. The builder starts every value at a default. Each setter call overwrites one
 * value and returns the same builder, so calls can be chained. build() then passes the builder's
 * current values into a new Configuration. After that, reassigning a builder property leaves the
 * built object unchanged, and the reverse is also true.
 */
package nz.co.solrovik.common.config.model

/**
 * The constructor takes all 32 values by position, with no defaults and no checks, so any range or
 * null handling is up to callers. Every property is a var, so a built instance can still be
 * changed. It is a plain class with no equals override, so two instances with equal values compare
 * as not equal.
 */
class Configuration constructor(var enablePromoImage: Boolean,
                                        var enableStartUpMessage: Boolean,
                                        var firstTimeoutLength: Int,
                                        var secondTimeoutLength: Int,
                                        var thirdTimeoutLength: Int,
                                        var firstTimeoutMessage: String?,
                                        var secondTimeoutMessage: String?,
                                        var thirdTimeoutMessage: String?,
                                        var termsConditionsNumber: Int,
                                        var termsConditionsMessage: String?,
                                        var termsConditionsLink: String?,
                                        var watershedStart: Int,
                                        var watershedStop: Int,
                                        var wifiSessionTimeout: Int,
                                        var threeGTimeout: Int,
                                        var promoImageDuration: Int,
                                        var startUpMessage: String?,
                                        var watershedRestrictionDefault: String?,
                                        var defaultAppColour: String?,
                                        var defaultChannelID: String?,
                                        var rightnowUrlFAQ: String?,
                                        var rightnowUrlFeedback: String?,
                                        var registerDeviceLimit: Int,
                                        var watchlistHomeThresholdPhone: Int,
                                        var watchlistHomeThresholdTablet: Int,
                                        var maxWatchlistItems: Int,
                                        var watchListApiEndpoint: String?,
                                        var enableForceUpdate: Boolean,
                                        var forceUpdateMessage: String,
                                        var versionToUpdate: String,
                                        var autoPlayEndBoardPercentage : Int,
                                        var autoPlayEndBoardThreshold : Int
) {
    // Every value defaults to false, 0 or null, except forceUpdateMessage and versionToUpdate,
    // which default to the empty string because the constructor takes them as non-null String. As
    // a data class, the builder has value equality and copy(), so a partly filled builder can be
    // copied and varied before build(). The properties are public vars and can be set directly as
    // well as through the methods below.
    data class Builder(var enablePromoImage: Boolean = false,
                       var enableStartUpMessage: Boolean = false,
                       var firstTimeoutLength: Int = 0,
                       var secondTimeoutLength: Int = 0,
                       var thirdTimeoutLength: Int = 0,
                       var firstTimeoutMessage: String? = null,
                       var secondTimeoutMessage: String? = null,
                       var thirdTimeoutMessage: String? = null,
                       var termsConditionsNumber: Int = 0,
                       var termsConditionsMessage: String? = null,
                       var termsConditionsLink: String? = null,
                       var watershedStart: Int = 0,
                       var watershedStop: Int = 0,
                       var wifiSessionTimeout: Int = 0,
                       var threeGTimeout: Int = 0,
                       var promoImageDuration: Int = 0,
                       var startUpMessage: String? = null,
                       var watershedRestrictionDefault: String? = null,
                       var defaultAppColour: String? = null,
                       var defaultChannelID: String? = null,
                       var rightnowUrlFAQ: String? = null,
                       var rightnowUrlFeedback: String? = null,
                       var registerDeviceLimit: Int = 0,
                       var watchlistHomeThresholdPhone: Int = 0,
                       var watchlistHomeThresholdTablet: Int = 0,
                       var maxWatchlistItems: Int = 0,
                       var watchListApiEndpoint: String? = null,
                       var enableForceUpdate: Boolean = false,
                       var forceUpdateMessage: String = "",
                       var versionToUpdate: String = "",
                       var autoPlayEndBoardPercentage: Int = 0,
                       var autoPlayEndBoardThreshold: Int = 0) {
        // Each method assigns one property and returns this builder via apply. For example,
        // Builder().firstTimeout(30).thirdTimeout(90).build() gives firstTimeoutLength 30,
        // thirdTimeoutLength 90, secondTimeoutLength 0, and every other value at its default.
        // Setting the same value twice keeps the last one.
        fun enablePromoImage(enable: Boolean) = apply { this.enablePromoImage = enable }
        fun enableStartupMessage(enable: Boolean) = apply { this.enableStartUpMessage = enable }
        // Method names do not always match the property they set: firstTimeout sets
        // firstTimeoutLength, and enableStartupMessage above sets enableStartUpMessage.
        fun firstTimeout(timeout: Int) = apply { this.firstTimeoutLength = timeout }
        fun secondTimeout(timeout: Int) = apply { this.secondTimeoutLength = timeout }
        fun thirdTimeout(timeout: Int) = apply { this.thirdTimeoutLength = timeout }
        // These setters accept only non-null String, although the properties are nullable. To
        // reset a value to null, assign the property directly, as in builder.firstTimeoutMessage =
        // null.
        fun firstTimeoutMessage(message: String) = apply { this.firstTimeoutMessage = message }
        fun secondTimeoutMessage(message: String) = apply { this.secondTimeoutMessage = message }
        fun thirdTimeoutMessage(message: String) = apply { this.thirdTimeoutMessage = message }
        fun termsAndConditionsNum(number: Int) = apply { this.termsConditionsNumber = number }
        fun termsAndConditionsMessage(message: String) = apply { this.termsConditionsMessage = message }
        fun termsAndConditionsLink(linkString: String) = apply { this.termsConditionsLink = linkString }
        // Numbers are stored exactly as given. Nothing compares watershedStart with watershedStop,
        // and negative values are kept.
        fun watershedStart(start: Int) = apply { this.watershedStart = start }
        fun watershedStop(stop: Int) = apply { this.watershedStop = stop }
        fun wifiSessionTimeout(timeout: Int) = apply { this.wifiSessionTimeout = timeout }
        fun threeGTimeout(timeout: Int) = apply { this.threeGTimeout = timeout }
        fun promoImageDuration(duration: Int) = apply { this.promoImageDuration = duration }
        fun startUpMessage(message: String) = apply { this.startUpMessage = message }
        fun watershedRestrictionDefault(waterShedRestriction: String) = apply { this.watershedRestrictionDefault = waterShedRestriction }
        fun defaultAppColour(appColour: String) = apply { this.defaultAppColour = appColour }
        fun defaultChannelID(channelId: String) = apply { this.defaultChannelID = channelId }
        // rightNowUrlFAQ sets rightnowUrlFAQ, which differs in letter case.
        fun rightNowUrlFAQ(faq: String) = apply { this.rightnowUrlFAQ = faq }
        fun rightnowUrlFeedback(feedback: String) = apply { this.rightnowUrlFeedback = feedback }
        fun registerDeviceLimit(deviceLimit: Int) = apply { this.registerDeviceLimit = deviceLimit }
        fun watchlistHomeThresholdPhone(threshold: Int) = apply { this.watchlistHomeThresholdPhone = threshold }
        fun watchlistHomeThresholdTablet(threshold: Int) = apply { this.watchlistHomeThresholdTablet = threshold }
        fun maxWatchlistItems(max: Int) = apply { this.maxWatchlistItems = max }
        // watchlistApiEndpoint writes watchListApiEndpoint, whose name has a capital L.
        fun watchlistApiEndpoint(endpoint: String) = apply { this.watchListApiEndpoint = endpoint }
        fun enableForceUpdate(enable: Boolean) = apply { this.enableForceUpdate = enable }
        // These two properties are non-null, so they can never be set to null. They stay at the
        // empty string until set.
        fun forceUpdateMessage(message: String) = apply { this.forceUpdateMessage = message }
        fun versionToUpdate(version: String) = apply { this.versionToUpdate = version }
        fun autoPlayEndBoardPercentage(percentage: Int) = apply { this.autoPlayEndBoardPercentage = percentage }
        fun autoPlayEndBoardThreshold(threshold: Int) = apply { this.autoPlayEndBoardThreshold = threshold }


        // Passes the builder's current values by position, in constructor order. Many neighbouring
        // parameters share a type, so swapping two arguments here would still compile and silently
        // move values between fields. Each call creates a new instance, so one builder can produce
        // several configurations, and later builder changes do not affect configurations already
        // built.
        fun build() = Configuration(enablePromoImage,
                enableStartUpMessage,
                firstTimeoutLength,
                secondTimeoutLength,
                thirdTimeoutLength,
                firstTimeoutMessage,
                secondTimeoutMessage,
                thirdTimeoutMessage,
                termsConditionsNumber,
                termsConditionsMessage,
                termsConditionsLink,
                watershedStart,
                watershedStop,
                wifiSessionTimeout,
                threeGTimeout,
                promoImageDuration,
                startUpMessage,
                watershedRestrictionDefault,
                defaultAppColour,
                defaultChannelID,
                rightnowUrlFAQ,
                rightnowUrlFeedback,
                registerDeviceLimit,
                watchlistHomeThresholdPhone,
                watchlistHomeThresholdTablet,
                maxWatchlistItems,
                watchListApiEndpoint,
                enableForceUpdate,
                forceUpdateMessage,
                versionToUpdate,
                autoPlayEndBoardPercentage,
                autoPlayEndBoardThreshold)
    }
}
