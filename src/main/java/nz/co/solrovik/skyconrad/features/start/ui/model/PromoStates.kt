/*
 * States emitted by the promo initialise stream; PromoPresenterImpl maps each one to a single view
 * action.
 */
package nz.co.solrovik.skyconrad.features.start.ui.model

enum class PromoStates {
    PROMO_NO_AUTH_NO_INTERNET,
    PROMO_AUTHED_NO_INTERNET,
    PROMO_NO_AUTH,
    PROMO_AUTHED,
    PROMO_CONFIG,
    PROMO_MPX_FEED,
    PROMO_SPLASH_IMAGE,
    PROMO_PROMO_IMAGE,
    PROMO_SERVER_TIME,
    PROMO_CHANNELS,
    PROMO_FORCE_UPGRADE,
    PROMO_TERMS_CONDITION,
    PROMO_TERMS_CONDITION_CHANGED
}
