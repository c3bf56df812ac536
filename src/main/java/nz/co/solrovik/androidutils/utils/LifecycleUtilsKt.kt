package nz.co.solrovik.androidutils.utils

import androidx.lifecycle.Lifecycle
import io.reactivex.Observable

/**
 * Each subscriber adds its own observer, removed when it disposes. addObserver replays events up
 * to the lifecycle's current state, so late subscribers still see ON_CREATE and the rest.
 */
fun Lifecycle.createLifecycleObservable(): Observable<Lifecycle.Event> {
    return Observable.create { emitter ->
        val forwarder = LifecycleEventForwarder(emitter)
        addObserver(forwarder)
        emitter.setCancellable { removeObserver(forwarder) }
    }
}
