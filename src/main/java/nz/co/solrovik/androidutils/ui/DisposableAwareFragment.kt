/*
 * Fragment counterpart of the disposable-aware activity. Subscriptions are grouped by the callback
 * that ends them, and each group is cleared before super runs. onDestroyView replaces the
 * activity's detach group, and only pause registration is exposed to subclasses.
 */
package nz.co.solrovik.androidutils.ui

import androidx.annotation.CallSuper
import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import io.reactivex.Observable
import io.reactivex.disposables.Disposable
import io.reactivex.internal.disposables.ListCompositeDisposable
import nz.co.solrovik.androidutils.utils.createLifecycleObservable

abstract class DisposableAwareFragment : Fragment() {

    private val lifecycleObservable: Observable<Lifecycle.Event> by lazy {
        lifecycle.createLifecycleObservable()
    }

    private val pauseDisposables = ListCompositeDisposable()

    private val stopDisposables = ListCompositeDisposable()

    private val destroyViewDisposables = ListCompositeDisposable()

    private val destroyDisposables = ListCompositeDisposable()

    @CallSuper
    override fun onPause() {
        pauseDisposables.clear()
        super.onPause()
    }

    @CallSuper
    override fun onStop() {
        stopDisposables.clear()
        super.onStop()
    }

    @CallSuper
    override fun onDestroyView() {
        // The view can be destroyed while the fragment itself lives on, so this group ends earlier
        // than the destroy group.
        destroyViewDisposables.clear()
        super.onDestroyView()
    }

    @CallSuper
    override fun onDestroy() {
        destroyDisposables.clear()
        super.onDestroy()
    }

    protected fun addUntilPause(disposable: Disposable) {
        pauseDisposables.add(disposable)
    }

}
