/*
 * Tracks whether the device has network access and reports each change to its listeners. The first
 * subscribe starts a background HandlerThread, registers ConnectivityCallback with the system and
 * reports the current state. The last unsubscribe unregisters the callback, clears its network set
 * and stops the thread. addListener and removeListener route through these two methods, so
 * listeners cannot skip this setup and teardown.
 */
package com.brabevel.core.connectivity

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import android.os.Process
import com.brabevel.advertise
import com.brabevel.core.util.PTRAdvertiserImpl

open class PTRConnectivityProxy(private val context: Context) :
    PTRAdvertiserImpl<PTRConnectivityProxy.Listener>() {

    companion object {

        /**
         * From M on, the active network counts as available only if its capabilities include
         * Wi-Fi, cellular or Ethernet transport. Before M, the active NetworkInfo must report
         * connected. A null manager, network or capabilities gives false.
         */
        fun isNetworkAvailable(
            proxy: PTRConnectivityProxy,
            connectivityManager: ConnectivityManager?
        ): Boolean {
            val isNetworkAvailable: Boolean

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                val network = connectivityManager?.activeNetwork
                val capabilities =
                    connectivityManager?.getNetworkCapabilities(network)
                isNetworkAvailable =
                    capabilities != null && (capabilities.hasTransport(
                        NetworkCapabilities.TRANSPORT_WIFI
                    ) || capabilities.hasTransport(
                        NetworkCapabilities.TRANSPORT_CELLULAR
                    ) || capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET))
            } else {
                val networkInfo = connectivityManager?.activeNetworkInfo
                isNetworkAvailable = networkInfo?.isConnected ?: false
            }

            return isNetworkAvailable
        }

    }

    private val connectivityCallback =
        ConnectivityCallback(this)

    private var thread: HandlerThread? = null
    private var handler: Handler? = null

    open fun subscribe(listener: Listener) {
        // The first listener sets up the network callback, so emptiness is read before the add.
        val isFirstListener = isListenersEmpty()
        // This calls super.addListener directly, because the overridden addListener leads back
        // into subscribe.
        super.addListener(listener)

        if (isFirstListener) {
            // unsubscribe sets the thread to null, so each first-listener cycle builds a new
            // thread.
            if (thread == null) {
                thread = HandlerThread(PTRConnectivityCoordinator::class.java.toString(), Process.THREAD_PRIORITY_BACKGROUND).apply {
                    start()
                    handler = Handler(this.looper)
                }
            }

            val connectivityManager =
                context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager?

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // From O, callbacks for the default network are delivered on the background
                // handler's looper.
                handler?.let {
                    connectivityManager?.registerDefaultNetworkCallback(connectivityCallback, it)
                }
            } else {
                val networkRequest = NetworkRequest.Builder()
                    .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                    .build()
                connectivityManager?.registerNetworkCallback(networkRequest, connectivityCallback)
            }


            // The current state is reported right away and is computed inside the lambda for each
            // listener.
            advertise { listener ->
                val isNetworkAvailable =
                    isNetworkAvailable(this, connectivityManager)
                listener.onConnectionStateChange(isNetworkAvailable)
            }
        }
    }

    open fun unsubscribe(listener: Listener) {
        super.removeListener(listener)

        // Teardown runs only once no listener is left.
        if (isListenersEmpty()) {
            val connectivityManager =
                context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager?
            connectivityManager?.unregisterNetworkCallback(connectivityCallback)
            // The next registration reports the networks up then afresh.
            connectivityCallback.networks.clear()

            // quitSafely lets messages already queued finish first. Dropping the thread and
            // handler lets the next first subscribe start fresh.
            thread?.run {
                if (isAlive) {
                    interrupt()
                    quitSafely()
                }
            }
            thread = null
            handler?.removeCallbacksAndMessages(null)
            handler = null
        }
    }

    /**
     * Both overrides keep adds and removes made through the base class tied to callback setup and
     * teardown.
     */
    override fun addListener(listener: Listener) {
        subscribe(listener)
    }

    override fun removeListener(listener: Listener) {
        unsubscribe(listener)
    }

    interface Listener {
        fun onConnectionStateChange(isNetworkAvailable: Boolean)
    }
}
