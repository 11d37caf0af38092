/*
 * Forwards connectivity changes from PTRConnectivityProxy to native code. start subscribes this
 * coordinator as a listener, and each reported state is passed to setHasInternet0 together with
 * cppNetworkCoordinator. stop unsubscribes it. An atomic flag makes repeated start or stop calls
 * only log, so the listener is added and removed at most once per cycle.
 */
package com.brabevel.core.connectivity

import com.brabevel.core.nativecore.wrappers.Plog
import com.brabevel.core.util.CppSharedPtr
import java.util.concurrent.atomic.AtomicBoolean

class PTRConnectivityCoordinator(
    private val cppNetworkCoordinator: CppSharedPtr,
    private val connectivityProxy: PTRConnectivityProxy
) : PTRConnectivityProxy.Listener {

    companion object {
        /**
         * The native library is loaded when the class is first initialised, before any external
         * call can run.
         */
        init {
            System.loadLibrary("multiplatform")
        }
    }

    private external fun setHasInternet0(cppNetworkCoordinator: CppSharedPtr, hasNetwork: Boolean)

    private val started = AtomicBoolean(false)

    fun start() {
        // compareAndSet lets only one caller move the flag from false to true, so concurrent
        // starts subscribe once.
        if (!started.compareAndSet(false, true)) {
            Plog.v("${PTRConnectivityCoordinator::class.java} " + "is already started")
            return
        }

        connectivityProxy.subscribe(this)
    }

    fun stop() {
        if (!started.compareAndSet(true, false)) {
            Plog.v("${PTRConnectivityCoordinator::class.java} " + "is already stopped")
            return
        }

        connectivityProxy.unsubscribe(this)
    }

    override fun onConnectionStateChange(isNetworkAvailable: Boolean) {
        Plog.v("Connection state change. New isNetworkAvailable = $isNetworkAvailable")
        setHasInternet0(cppNetworkCoordinator, isNetworkAvailable)
    }
}
