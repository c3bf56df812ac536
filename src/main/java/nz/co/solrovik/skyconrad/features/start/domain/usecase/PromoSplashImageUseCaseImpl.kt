/*
 * Answers the promo screen's questions about the promo image. Whether it is enabled, and for how
 * long, come from the first emitted configuration. The four image URLs are read from the MPX feed
 * manager's fields on each call, with nothing cached.
 */
package nz.co.solrovik.skyconrad.features.start.domain.usecase

import android.content.Context
import nz.co.solrovik.common.config.ConfigurationRepository
import nz.co.solrovik.skyconrad.managers.MPXFeedManager

class PromoSplashImageUseCaseImpl(
    context: Context,
    private val configurationRepository: ConfigurationRepository
) : PromoSplashImageUseCase {

    private val mpxFeedManager = MPXFeedManager.getInstance(context)

    override fun isPromoImageEnabled(): Boolean {
        // blockingFirst makes the calling thread wait until the configuration stream emits its
        // first item.
        return configurationRepository.getConfiguration().blockingFirst().enablePromoImage
    }

    override fun getPromoImageDuration(): Long {
        return configurationRepository.getConfiguration().blockingFirst().promoImageDuration.toLong()
    }

    override fun getPortraitImageUrl(): String {
        // A null URL comes back as an empty string, so callers never receive null.
        return mpxFeedManager.mPortraitPromoImageUrl ?: ""
    }

    override fun getLandscapeImageUrl(): String {
        return mpxFeedManager.mLandscapePromoImageUrl ?: ""
    }

    override fun getPortraitSplashImageUrl(): String {
        return mpxFeedManager.mPortraitSpecialPromoImageUrl ?: ""
    }

    override fun getLandscapeSplashImageUrl(): String {
        return mpxFeedManager.mLandscapeSpecialPromoImageUrl ?: ""
    }
}
