/*
 * Lifecycle observer that forwards every event it receives, whatever the owner, straight to one Rx
 * emitter, and never completes or errors that stream.
 */
package nz.co.solrovik.androidutils.utils

import androidx.lifecycle.GenericLifecycleObserver
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import io.reactivex.ObservableEmitter

internal class LifecycleEventForwarder(private val emitter: ObservableEmitter<Lifecycle.Event>) : GenericLifecycleObserver {

    override fun onStateChanged(
        owner: LifecycleOwner,
        event: Lifecycle.Event
    ) {
        emitter.onNext(event)
    }

}
