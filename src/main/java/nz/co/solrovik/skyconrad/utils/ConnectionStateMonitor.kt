/*
 * Reports network availability as a stream of booleans tied to a parent lifecycle. The parent's
 * ON_RESUME registers for connectivity changes and its ON_PAUSE removes that registration. On
 * Lollipop and newer this uses a NetworkCallback, and on older versions a broadcast receiver for
 * connectivity and Wi-Fi state actions. On each change, and on each new subscription, the state is
 * re-read through isNetworkAvailable and pushed to the single stored emitter. Only the latest
 * subscriber gets updates, and change events arrive only between resume and pause.
 */
package nz.co.solrovik.skyconrad.utils

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.wifi.WifiManager
import android.os.Build
import androidx.annotation.RequiresApi
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.OnLifecycleEvent
import io.reactivex.Observable
import io.reactivex.ObservableEmitter

class ConnectionStateMonitor(private val context: Context, parentLifecycle: Lifecycle) {

    /**
     * Only the latest subscriber's emitter is kept, since a new subscription replaces it. Disposal
     * never clears it, so emitNetworkState checks isDisposed before emitting.
     */
    private var networkStateEmitter: ObservableEmitter<Boolean>? = null
    private lateinit var networkRequest: NetworkRequest

    private var connectivityReceiver: BroadcastReceiver? = null

    /**
     * The callbacks ignore which network changed and re-read the active network. For example,
     * losing cellular while Wi-Fi stays connected still emits true.
     */
    @RequiresApi(Build.VERSION_CODES.LOLLIPOP)
    private val networkCallback = object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) {
            emitNetworkState()
        }

        override fun onLost(network: Network) {
            emitNetworkState()
        }

        override fun onUnavailable() {
            emitNetworkState()
        }
    }

    /**
     * Registration happens only through this observer. Nothing is registered until the parent
     * reaches the resumed state, and an observer added to an already resumed lifecycle gets
     * ON_RESUME at once.
     */
    init {
        parentLifecycle.addObserver(ParentLifecycleObserver())
    }

    /**
     * Emits the current state as soon as a subscriber arrives, then a new value each time the
     * registered callback or receiver fires.
     */
    fun isNetworkAvailableObservable(): Observable<Boolean> = Observable.create { e ->
        networkStateEmitter = e
        emitNetworkState()
    }

    private fun registerBroadcastReceiver() {
        connectivityReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                emitNetworkState()
            }
        }
        val intentFilter = IntentFilter()
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION)
        intentFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION)

        context.registerReceiver(connectivityReceiver, intentFilter)
    }

    private fun unregisterBroadcastReceiver() {
        context.unregisterReceiver(connectivityReceiver)
        connectivityReceiver = null
    }

    private fun emitNetworkState() {
        networkStateEmitter?.apply {
            if (!isDisposed) onNext(isNetworkAvailable(context))
        }
    }

    /**
     * Must use the same API branch as registerNetworkCallbackIfNeeded, because each path removes
     * only what its counterpart registered. ON_RESUME and ON_PAUSE keep the two calls paired.
     */
    private fun unregisterNetworkCallbackIfNeeded() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            (context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager)
                    .unregisterNetworkCallback(networkCallback)
        } else {
            unregisterBroadcastReceiver()
        }
    }

    private fun registerNetworkCallbackIfNeeded() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // A network matches this request if it has any one of the listed transports, either
            // cellular or Wi-Fi.
            networkRequest = NetworkRequest.Builder()
                    .addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
                    .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                    .build()

            val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            connectivityManager.registerNetworkCallback(networkRequest, networkCallback)
        } else {
            registerBroadcastReceiver()
        }
    }

    /**
     * Inner, so that its lifecycle methods can reach the monitor's register and unregister
     * helpers.
     */
    inner class ParentLifecycleObserver : LifecycleObserver {
        @Suppress("unused", "UNUSED_PARAMETER")
        @OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
        fun onPause(source: LifecycleOwner) {
            unregisterNetworkCallbackIfNeeded()
        }

        @Suppress("unused", "UNUSED_PARAMETER")
        @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
        fun onResume(source: LifecycleOwner) {
            registerNetworkCallbackIfNeeded()
        }
    }
}

/**
 * True when there is an active network and it reports itself connected.
 */
fun isNetworkAvailable(context: Context): Boolean {
    val activeNetwork = (context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).activeNetworkInfo
    return activeNetwork != null && activeNetwork.isConnected
}

/**
 * True when the active network is a cellular one, so traffic counts against mobile data.
 */
fun isMobileDataUsed(context: Context): Boolean {
    val activeNetwork = (context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).activeNetworkInfo
    // When the active network is Wi-Fi this returns false, even if cellular is also connected.
    return activeNetwork != null && activeNetwork.isConnected && activeNetwork.type == ConnectivityManager.TYPE_MOBILE
}
