/*
 * Exercises PTRConnectivityProxy against Robolectric's shadow ConnectivityManager. Subscribing
 * registers a single network callback and reports the current state to the listener at once, and
 * unsubscribing removes that callback. On SDK levels below O the proxy tracks each available
 * network, so losing one of two networks keeps the connection reported as up until the last one
 * goes.
 */
package com.brabevel.core.connectivity

import android.net.ConnectivityManager
import android.os.Build
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class PTRConnectivityProxyTest {

    @Test
    fun firstSubscriberRegistersTheNetworkCallbackAndGetsTheCurrentState() {
        val app = RuntimeEnvironment.getApplication()
        val connectivityManager = shadowOf(app.getSystemService(ConnectivityManager::class.java))
        val states = mutableListOf<Boolean>()
        val listener = object : PTRConnectivityProxy.Listener {
            override fun onConnectionStateChange(isNetworkAvailable: Boolean) {
                states.add(isNetworkAvailable)
            }
        }
        val proxy = PTRConnectivityProxy(app)

        // The first subscribe both registers the callback and reports once, before any network
        // event has been delivered.
        proxy.subscribe(listener)
        assertEquals(1, connectivityManager.networkCallbacks.size)
        assertEquals(1, states.size)

        proxy.unsubscribe(listener)
        // Once the only listener leaves, no callback stays registered with the system.
        assertEquals(0, connectivityManager.networkCallbacks.size)
    }

    @Test
    fun belowOLosingWifiWhileCellularIsUpKeepsTheConnection() {
        val app = RuntimeEnvironment.getApplication()
        val states = mutableListOf<Boolean>()
        val sdk = Build.VERSION.SDK_INT
        // SDK_INT is forced before subscribing because the proxy picks how to register from the
        // version it reads then; the finally block restores the real value so later tests see the
        // true level.
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", Build.VERSION_CODES.N_MR1)
        try {
            PTRConnectivityProxy(app).subscribe(object : PTRConnectivityProxy.Listener {
                override fun onConnectionStateChange(isNetworkAvailable: Boolean) {
                    states.add(isNetworkAvailable)
                }
            })
            // below O the callback hears of every internet network
            val callback = shadowOf(app.getSystemService(ConnectivityManager::class.java)).networkCallbacks.single()
            // The ids only need to differ, so the two networks count as separate entries.
            val wifi = ShadowNetwork.newInstance(1)
            val cellular = ShadowNetwork.newInstance(2)
            callback.onAvailable(wifi)
            callback.onAvailable(cellular)
            // Trace: wifi and cellular are both available, losing wifi leaves cellular, and the
            // state stays true; losing cellular leaves none, so the last state becomes false.
            callback.onLost(wifi)
            assertEquals(true, states.last())
            callback.onLost(cellular)
            assertEquals(false, states.last())
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", sdk)
        }
    }
}
