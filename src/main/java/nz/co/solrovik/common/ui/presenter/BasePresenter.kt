package nz.co.solrovik.common.ui.presenter

import io.reactivex.disposables.Disposable
import nz.co.solrovik.common.ui.contract.MvpView
import nz.co.solrovik.common.ui.contract.Presenter

/**
 * This is the base class to be used by all presenters consumed by the skyconrad view controllers
 */
open class BasePresenter<T : MvpView> : Presenter<T> {

    private var attachedView: T? = null
    private val disposablesOnDetach = ArrayList<Disposable>()
    private val disposablesOnDisable = ArrayList<Disposable>()

    override fun attachView(mvpView: T) {
        attachedView = mvpView
    }

    override fun detachView() {
        // Disable-scoped disposables are released here too, so detaching without a prior
        // disableView leaves nothing running.
        if (!disposablesOnDisable.isEmpty()) {
            disposeAll(disposablesOnDisable)
        }
        disposeAll(disposablesOnDetach)
        attachedView = null
    }

    /**
     * This convenient method can be overridden to add extra actions when the view
     * is enabled
     */
    override fun enableView() {
        // no-op
    }

    override fun disableView() {
        disposeAll(disposablesOnDisable)
    }

    /**
     * Disposes entries not yet disposed, then clears the list so none is disposed twice; an empty
     * list is left untouched.
     */
    private fun disposeAll(list : ArrayList<Disposable>) {
        if(list.size > 0) {
            for (disposable in list) {
                if (!disposable.isDisposed) disposable.dispose()
            }
            list.clear()
        }
    }

    fun isViewAttached(): Boolean {
        return attachedView != null
    }

    val mvpView: T?
        get() = attachedView

    /**
     * This convenient method can be used to easily attach any disposable object during
     * the view attachment to the presenter
     */

    fun disposableOnDetach(disposable: Disposable) {
        // Kept until detachView; disableView leaves these running.
        disposablesOnDetach.add(disposable)
    }

    /**
     * Released on the next disableView or detachView, whichever comes first.
     */
    fun disposableOnDisable(disposable: Disposable) {
        disposablesOnDisable.add(disposable)
    }
}
