/*
 * Base activity that keeps RxJava subscriptions in lists tied to lifecycle callbacks. Each list is
 * cleared, disposing its items, in the matching callback before super runs. Subclasses register
 * subscriptions through addUntilPause or addUntilDestroy. disposeAndRemove takes a single
 * subscription out of every list and disposes it.
 */
package nz.co.solrovik.androidutils.ui

import androidx.annotation.CallSuper
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Lifecycle
import io.reactivex.Observable
import io.reactivex.disposables.Disposable
import io.reactivex.internal.disposables.ListCompositeDisposable
import nz.co.solrovik.androidutils.utils.createLifecycleObservable

abstract class DisposableAwareActivity : AppCompatActivity() {

    /**
     * Built lazily, so the lifecycle observable is only created on first access.
     */
    private val lifecycleObservable: Observable<Lifecycle.Event> by lazy {
        lifecycle.createLifecycleObservable()
    }

    private val pauseDisposables = ListCompositeDisposable()

    private val stopDisposables = ListCompositeDisposable()

    private val detachDisposables = ListCompositeDisposable()

    private val destroyDisposables = ListCompositeDisposable()

    @CallSuper
    override fun onPause() {
        // Clearing disposes the held items but keeps the list usable, so subscriptions added after
        // the next resume end at the next pause.
        pauseDisposables.clear()
        super.onPause()
    }

    @CallSuper
    override fun onStop() {
        stopDisposables.clear()
        super.onStop()
    }

    @CallSuper
    override fun onDetachedFromWindow() {
        detachDisposables.clear()
        super.onDetachedFromWindow()
    }

    @CallSuper
    override fun onDestroy() {
        destroyDisposables.clear()
        super.onDestroy()
    }

    protected fun addUntilPause(disposable: Disposable) {
        pauseDisposables.add(disposable)
    }

    fun addUntilDestroy(disposable: Disposable) {
        destroyDisposables.add(disposable)
    }

    /**
     * Removing it from all four lists stops a disposed item from staying held. The dispose call
     * runs even if the item was in none of them.
     */
    protected fun disposeAndRemove(disposable: Disposable) {
        pauseDisposables.remove(disposable)
        stopDisposables.remove(disposable)
        detachDisposables.remove(disposable)
        destroyDisposables.remove(disposable)
        disposable.dispose()
    }

}
