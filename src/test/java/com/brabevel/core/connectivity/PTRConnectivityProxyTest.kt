package com.brabevel.core.connectivity

import android.net.ConnectivityManager
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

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

        proxy.subscribe(listener)
        assertEquals(1, connectivityManager.networkCallbacks.size)
        assertEquals(1, states.size)

        proxy.unsubscribe(listener)
        assertEquals(0, connectivityManager.networkCallbacks.size)
    }
}
