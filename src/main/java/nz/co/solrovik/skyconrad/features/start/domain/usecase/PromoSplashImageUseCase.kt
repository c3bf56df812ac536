package nz.co.solrovik.skyconrad.features.start.domain.usecase

/**
 * Exposes the promo splash settings: enabled flag, duration and image URLs.
 */
interface PromoSplashImageUseCase {

    val isPromoImageEnabled: Boolean

    val promoImageDuration: Long

    val portraitSplashImageUrl: String

    val landscapeSplashImageUrl: String

    val portraitImageUrl: String

    val landscapeImageUrl: String
}
