/*
 * Contract for promo splash settings: whether the image is enabled, its display duration, and
 * portrait and landscape URLs.
 */
package nz.co.solrovik.skyconrad.features.start.domain.usecase

interface PromoSplashImageUseCase {

    fun isPromoImageEnabled(): Boolean

    fun getPromoImageDuration(): Long

    fun getPortraitSplashImageUrl(): String

    fun getLandscapeSplashImageUrl(): String

    fun getPortraitImageUrl(): String

    fun getLandscapeImageUrl(): String
}
