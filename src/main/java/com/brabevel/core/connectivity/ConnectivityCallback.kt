package com.brabevel.core.connectivity

import android.net.ConnectivityManager
import android.net.Network
import com.brabevel.advertise
import com.brabevel.core.nativecore.wrappers.Plog

internal class ConnectivityCallback(private val proxy: PTRConnectivityProxy) :
    ConnectivityManager.NetworkCallback() {
    /**
     * Each event is forwarded as it comes, with no check of any other network.
     */
    override fun onLost(network: Network) {
        super.onLost(network)
        Plog.v("Network connection is lost")
        proxy.advertise { it.onConnectionStateChange(false) }
    }

    override fun onUnavailable() {
        super.onUnavailable()
        Plog.v("Network connection is unavailable")
        proxy.advertise { it.onConnectionStateChange(false) }
    }

    override fun onAvailable(network: Network) {
        super.onAvailable(network)
        Plog.v("Network connection is available")
        proxy.advertise { it.onConnectionStateChange(true) }
    }
}
