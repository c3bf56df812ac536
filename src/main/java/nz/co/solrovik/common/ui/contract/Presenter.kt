package nz.co.solrovik.common.ui.contract

/**
 * This is the base contract for all presenters consumed by view controllers
 */

interface Presenter<in V : MvpView> {
    /**
     * This method is used to link a view available to consume the presenter
     */
    fun attachView(mvpView: V)

    /**
     * This method is used to unlinked the previous attached view
     */
    fun detachView()

    /**
     * [enableView] and [disableView] are useful to manage the subscriptions based on the
     * active state of the consumer
     */
    fun enableView()

    /**
     * Counterpart to enableView; in BasePresenter it releases subscriptions but keeps the link to
     * the attached view.
     */
    fun disableView()
}
