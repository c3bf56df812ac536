/*
 * Drives the promo start screen from a stream of PromoStates. initialise subscribes to the
 * initialise use case on the io scheduler and turns each state into one view call on the main
 * thread. PROMO_AUTHED, PROMO_NO_AUTH and accepting terms all lead to showSplashThenAuth, which
 * can show the promo image for the configured number of seconds before opening the authed or
 * unauthed screen. Errors on either stream are logged; an IOException then shows a network error,
 * and anything else shows a general error.
 */
package nz.co.solrovik.skyconrad.features.start.ui.presenter

import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import nz.co.solrovik.common.domain.usecase.IsUserLoggedInUseCase
import nz.co.solrovik.common.domain.usecase.TermsAndConditionsUseCase
import nz.co.solrovik.common.ui.presenter.BasePresenter
import nz.co.solrovik.skyconrad.features.start.domain.usecase.GetForceUpgradeMessageUseCase
import nz.co.solrovik.skyconrad.features.start.domain.usecase.GetTintColorUseCase
import nz.co.solrovik.skyconrad.features.start.domain.usecase.PromoInitialiseUseCase
import nz.co.solrovik.skyconrad.features.start.domain.usecase.PromoSplashImageUseCase
import nz.co.solrovik.skyconrad.features.start.ui.model.PromoStates
import nz.co.solrovik.skyconrad.features.start.ui.view.PromoMvpView
import timber.log.Timber
import java.io.IOException
import java.util.concurrent.TimeUnit

class PromoPresenterImpl(private val getTintColorUseCase: GetTintColorUseCase,
                         private val promoInitialiseUseCase: PromoInitialiseUseCase,
                         private val isUserLoggedInUseCase: IsUserLoggedInUseCase,
                         private val termsAndConditionsUseCase: TermsAndConditionsUseCase,
                         private val getForceUpgradeMessageUseCase: GetForceUpgradeMessageUseCase,
                         private val promoSplashImageUseCase: PromoSplashImageUseCase
) : BasePresenter<PromoMvpView>(), PromoPresenter {

    override fun attachView(mvpView: PromoMvpView) {
        super.attachView(mvpView)
        // The tint is pushed on every attach, so a reattached view receives it again.
        mvpView.showTintColor(getTintColorUseCase.getTintColor())
    }

    /**
     * The caller owns the returned subscription; disposing it stops further states and errors
     * reaching the view.
     */
    override fun initialise(): Disposable? = promoInitialiseUseCase.initialise()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                {
                    // A state that arrives while no view is attached is dropped, not queued.
                    if (mvpView == null || it == null) {
                        return@subscribe
                    }

                    when (it) {
                        PromoStates.PROMO_NO_AUTH_NO_INTERNET -> mvpView?.showNoAuthNoInternet()
                        PromoStates.PROMO_NO_AUTH -> showSplashThenAuth(false )
                        PromoStates.PROMO_AUTHED_NO_INTERNET -> mvpView?.showAuthedNoInternet()
                        PromoStates.PROMO_AUTHED -> showSplashThenAuth( true )
                        PromoStates.PROMO_CONFIG -> mvpView?.showConfig()
                        PromoStates.PROMO_MPX_FEED -> mvpView?.showMpxFeed()
                        PromoStates.PROMO_SPLASH_IMAGE -> mvpView?.showSplashImage()
                        // The URLs are read when this state arrives, so they reflect the feed
                        // manager's values at that moment; either one may be empty.
                        PromoStates.PROMO_PROMO_IMAGE -> mvpView?.showPrePromoImage(
                                promoSplashImageUseCase.getPortraitImageUrl(),
                                promoSplashImageUseCase.getLandscapeImageUrl())
                        PromoStates.PROMO_SERVER_TIME -> mvpView?.showServerTime()
                        PromoStates.PROMO_CHANNELS -> mvpView?.showChannels()
                        PromoStates.PROMO_FORCE_UPGRADE -> mvpView?.showForceUpgrade(
                                getForceUpgradeMessageUseCase.getForceUpgradeMessage())
                        PromoStates.PROMO_TERMS_CONDITION -> mvpView?.showTermsAndConditions()
                        PromoStates.PROMO_TERMS_CONDITION_CHANGED -> mvpView?.showTermsAndConditionsChanged()
                        else -> null
                    }
                },
                    {
                        Timber.e(it)
                        // A SocketTimeoutException, being an IOException, shows the network error,
                        // while an IllegalStateException shows the generic error.
                        if(mvpView != null) {
                            if (it is IOException) mvpView!!.showNetworkError() else mvpView!!.showError()
                        }

                    }
            )

    override fun onTermsAndConditionsAccepted() {
            // Login status is checked only after accept succeeds. No schedulers are set, so the
            // chain runs on whatever thread the use cases emit on.
            termsAndConditionsUseCase.accept()
                .flatMap { isUserLoggedInUseCase.isUserLoggedIn() }
                .subscribe({ showSplashThenAuth(it) }, {
                    Timber.e(it)
                    if (mvpView != null) {
                        if (it is IOException) mvpView!!.showNetworkError() else mvpView!!.showError()
                    }
                })
            }

        private fun showSplashThenAuth(isAuthed: Boolean) {
            // Both values are blocking reads of the first configuration on the caller's thread,
            // which is the main thread when reached from initialise.
            showPromoImageThenAuth(promoSplashImageUseCase.isPromoImageEnabled(),
                promoSplashImageUseCase.getPromoImageDuration(), isAuthed)
        }

    /**
     * shows promo image for the duration specified and then shows auth screens
     */
    private fun showPromoImageThenAuth(showPromo : Boolean, delaySeconds: Long, isAuthed: Boolean) {
        // Example: if the image is enabled with duration 3, it is shown, and 3 seconds later an
        // authed user gets showAuthedNoAnimation. If it is disabled, the image is hidden and
        // showAuthed runs at once.
        if (showPromo) {
            mvpView?.showPromoImage()

            Single.just(isAuthed)
                .delay(delaySeconds, TimeUnit.SECONDS)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    showAuthScreen(it, showPromo)
                })

        }
        else {
            mvpView?.hidePromoImage()
            showAuthScreen(isAuthed, showPromo)
        }
    }

    /**
     * showPromo true selects the NoAnimation variants; false selects the animated calls.
     */
    private fun showAuthScreen(isAuthed: Boolean, showPromo: Boolean) {
        if (isAuthed) {
            if(showPromo) {
                mvpView?.showAuthedNoAnimation()
            } else {
                mvpView?.showAuthed()
            }
        }
        else {
            if(showPromo) {
                mvpView?.showNoAuthNoAnimation()
            } else {
                mvpView?.showNoAuth()
            }
        }
    }

}
