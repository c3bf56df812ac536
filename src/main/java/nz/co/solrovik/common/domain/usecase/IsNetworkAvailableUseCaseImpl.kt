/*
 * Streams whether the device has a connected active network, re-checked whenever the system
 * reports a change. Subscribing emits the current state at once, then registers a
 * ConnectivityManager network callback on API 21 and above, or a broadcast receiver below it.
 * Every event calls emitNetworkState, which reads the active network again rather than using the
 * event's details. All subscriptions share the single emitter field, so only the latest subscriber
 * receives values, and disposing it removes the registration.
 */
package nz.co.solrovik.common.domain.usecase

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
import io.reactivex.Observable
import io.reactivex.ObservableEmitter
import nz.co.solrovik.common.injection.ApplicationContext

class IsNetworkAvailableUseCaseImpl(@ApplicationContext private val context: Context): IsNetworkAvailableUseCase {


    /**
     * Emitter of the latest subscriber, replaced by each new subscription; an earlier subscriber
     * keeps its subscription open but receives no further values.
     */
    private var emitter: ObservableEmitter<Boolean>? = null

    private var broadcastReceiver: BroadcastReceiver? = null

    private var networkRequest: NetworkRequest? = null

    /**
     * One shared instance, so unregistering it removes the registration made by
     * registerNetworkCallback; all three events ignore their argument and re-query the connection
     * state.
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

    override fun isNetworkAvailable(): Observable<Boolean> {

        return Observable.create {
            // A subscriber still active holds the registration, which this one takes over.
            if (emitter?.isDisposed == false) unregisterNetworkCallback()
            emitter = it
            // Emitting before registering gives the subscriber a value even if no network event
            // ever arrives.
            emitNetworkState()
            registerNetworkCallback()
            // Disposing the subscription removes the callback or receiver registered just above,
            // unless a newer subscriber has taken it over.
            it.setCancellable {
                // The cancel lambda takes no parameter, so it here is the outer emitter of this
                // subscription.
                if (emitter === it) unregisterNetworkCallback()
            }
        }

    }

    private fun emitNetworkState() {
        // Does nothing until a subscriber exists; values can repeat, e.g. true twice when Wi-Fi
        // and cellular both become available.
        emitter?.onNext(isNetworkConnected())
    }

    // Fallback for devices below API 21
    private fun registerReceiver() {
        broadcastReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                emitNetworkState()
            }
        }

        val filter = IntentFilter()
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION)
        filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION)
        context.registerReceiver(broadcastReceiver, filter)
    }

    private fun unregisterReceiver() {
        context.unregisterReceiver(broadcastReceiver)
        broadcastReceiver = null
    }

    private fun registerNetworkCallback() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            val builder = NetworkRequest.Builder()
            // With both transports added, the request matches a network using either cellular or
            // Wi-Fi.
            builder.addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
            builder.addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
            networkRequest = builder.build()

            val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            connectivityManager.registerNetworkCallback(networkRequest, networkCallback)
        } else {
            registerReceiver()
        }
    }

    private fun unregisterNetworkCallback() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            connectivityManager.unregisterNetworkCallback(networkCallback)
        } else {
            unregisterReceiver()
        }
    }

    private fun isNetworkConnected(): Boolean {
        val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val activeNetwork = connectivityManager.activeNetworkInfo
        // activeNetworkInfo is null when there is no default network, giving false; a network that
        // exists but is still connecting also gives false.
        return activeNetwork != null && activeNetwork.isConnected
    }




}
