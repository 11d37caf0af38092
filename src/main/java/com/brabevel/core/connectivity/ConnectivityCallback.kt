package com.brabevel.core.connectivity

import android.net.ConnectivityManager
import android.net.Network
import android.os.Build
import com.brabevel.advertise
import com.brabevel.core.nativecore.wrappers.Plog
import java.util.Collections

internal class ConnectivityCallback(private val proxy: PTRConnectivityProxy) :
    ConnectivityManager.NetworkCallback() {
    /**
     * Kept below O only, where the callback follows every internet network: the ones still up.
     */
    val networks: MutableSet<Network> = Collections.synchronizedSet(HashSet())

    /**
     * Each event is forwarded as it comes; below O a lost network leaves the connection up while
     * another one is.
     */
    override fun onLost(network: Network) {
        super.onLost(network)
        Plog.v("Network connection is lost")
        networks.remove(network)
        val isNetworkAvailable = networks.isNotEmpty()
        proxy.advertise { it.onConnectionStateChange(isNetworkAvailable) }
    }

    override fun onUnavailable() {
        super.onUnavailable()
        Plog.v("Network connection is unavailable")
        proxy.advertise { it.onConnectionStateChange(false) }
    }

    override fun onAvailable(network: Network) {
        super.onAvailable(network)
        Plog.v("Network connection is available")
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) networks.add(network)
        proxy.advertise { it.onConnectionStateChange(true) }
    }
}
