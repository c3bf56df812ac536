package nz.co.solrovik.skyconrad.features.start.ui.view

import nz.co.solrovik.common.ui.contract.MvpView

/**
 * The splash screen as PromoPresenterImpl drives it: one call per start-up state, then the
 * promo image and the hand-over to the signed-in or signed-out screen.
 */
interface PromoMvpView : MvpView {
    fun showTintColor(tintColorIndex: Int)
    fun showNoAuthNoInternet()
    fun showAuthedNoInternet()
    fun showNoAuth()
    fun showAuthed()
    fun showNoAuthNoAnimation()
    fun showAuthedNoAnimation()
    fun showConfig()
    fun showMpxFeed()
    fun showSplashImage()
    fun showPrePromoImage(imageUrlPort: String, imageUrlLand: String)
    fun showServerTime()
    fun showChannels()
    fun showForceUpgrade(message: String)
    fun showTermsAndConditions()
    fun showTermsAndConditionsChanged()
    fun showPromoImage()
    fun hidePromoImage()
    fun showError()
    fun showNetworkError()
    fun launchVODHomeScreen()
}
