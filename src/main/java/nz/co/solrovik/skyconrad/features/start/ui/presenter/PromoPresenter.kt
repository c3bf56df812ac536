/*
 * Promo screen presenter contract: initialise starts the state stream, and accepting terms resumes
 * navigation.
 */
package nz.co.solrovik.skyconrad.features.start.ui.presenter

import io.reactivex.disposables.Disposable
import nz.co.solrovik.common.ui.contract.Presenter
import nz.co.solrovik.skyconrad.features.start.ui.view.PromoMvpView

interface PromoPresenter : Presenter<PromoMvpView> {
    fun onTermsAndConditionsAccepted()
    fun initialise(): Disposable?
}
