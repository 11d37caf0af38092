/*
 * Base class for the SDK's receivers. Each broadcast first tries to bring Pointr back to its last
 * state: it restarts the foreground service if Pointr was started as one, or starts Pointr if a
 * non-OFF state was saved. The subclass handleIntent runs only if Pointr is then not OFF. register
 * and unregister count listeners through the advertiser, so onRegister runs when the first
 * listener arrives and onUnregister when the last leaves.
 */
package com.brabevel.core.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import com.brabevel.core.management.Pointr
import com.brabevel.core.nativecore.wrappers.Plog
import com.brabevel.core.service.PointrServiceParams
import com.brabevel.core.util.PTRAdvertiserImpl

abstract class PointrBroadcastReceiver<T : PointrBroadcastReceiver.Listener> : BroadcastReceiver() {

    /**
     * Each receiver instance has its own listener set; subclasses call advertise on it to reach
     * their listeners.
     */
    @JvmField
    protected val advertiser: PTRAdvertiserImpl<T> = PTRAdvertiserImpl<T>()

    interface Listener

    override fun onReceive(context: Context?, intent: Intent) {
        // The parameter is nullable to allow for a null Context; both recovery and handling need
        // one, so the broadcast is dropped.
        if (context == null) {
            Plog.e("Context is null, broadcast receiver will not work");
            return;
        }

        // Try to bring Pointr back to its previous state
        val pointr = Pointr.getPointr()

        if (pointr == null) {
            Plog.w("Pointr is not initialized yet. Please initialize pointr on Application#onCreate")
        } else if (pointr.state != Pointr.State.OFF) {
            Plog.v("Pointr state is already other than OFF. Won't proceed to recover since it's already active")
        } else {
            val pointrKeyValueStore = pointr.keyValueStore
            // This flag selects the service path. The service can be rebuilt only from the JSON
            // saved in the PointrSDK preferences.
            if (pointrKeyValueStore.getBoolean("POINTR_STARTED_AS_SERVICE")) {
                val prefs: SharedPreferences = context.getSharedPreferences("PointrSDK", Context.MODE_PRIVATE)
                val pointrServiceParamsJSON = prefs.getString("POINTR_SERVICE_PARAMS", null)
                if (pointrServiceParamsJSON.isNullOrEmpty()) {
                    Plog.w("Even though pointr is started as a service previously, service params are null. Can't restart pointr service");
                } else {
                    Plog.v("Pointr is started as service previously. Restarting pointr service")
                    val pointrServiceParams = PointrServiceParams.deserialize(pointrServiceParamsJSON)
                    if (pointrServiceParams == null) {
                        Plog.e("Can't start foreground service. ${PointrServiceParams::class.java} is null!");
                    } else {
                        Plog.v("Starting pointr foreground service")
                        pointr.startAsForegroundService(pointrServiceParams, pointrKeyValueStore.getBoolean("POINTR_KEEP_CPU_ON"))
                    }
                }
            } else {
                Plog.v("Pointr was not started as a service previously. Won't restart service")

                // Long.MIN_VALUE is treated as "no state ever saved".
                val pointrState = pointrKeyValueStore.getLong("POINTR_STATE")

                if (pointrState == Long.MIN_VALUE) {
                    Plog.v("Pointr is not started previously")
                } else {
                    // valueOf may return null for an int that names no state; that case is logged
                    // and Pointr is left off.
                    val pointrStateEnum = Pointr.State.valueOf(pointrState.toInt())

                    if (pointrStateEnum == null) {
                        Plog.w("Previous state is unknown. Won't start pointr. State ordinal = $pointrState");
                    } else if (pointrStateEnum == Pointr.State.OFF) {
                        Plog.i("Last pointr state is OFF. Pointr won't restart")
                    } else {
                        Plog.i("Last pointr state is not OFF. Starting pointr. Last state = $pointrStateEnum")
                        pointr.start();
                    }
                }
            }
        }

        //Only act when its on
        val currentPointr = Pointr.getPointr()
        // Pointr is read again after recovery, and the intent is acted on only if it exists and is
        // not OFF.
        val isPointrOn = if (currentPointr == null) false else currentPointr.state != Pointr.State.OFF
        if (isPointrOn) {
            handleIntent(context, intent)
        } else {
            Plog.i("Pointr is not ready, not acting on received broadcast event")
        }
    }

    protected abstract fun handleIntent(context: Context, intent: Intent)

    fun register(context: Context, listener: T) {
        // onRegister runs before the listener is added, while the set is still empty, so it fires
        // only for the first listener.
        if (advertiser.isListenersEmpty()) {
            onRegister(context)
        }
        advertiser.addListener(listener)
    }

    fun unregister(context: Context, listener: T) {
        // The listener is removed first, so onUnregister fires only when the last listener goes.
        advertiser.removeListener(listener)
        if (advertiser.isListenersEmpty()) {
            onUnregister(context)
        }
    }

    protected open fun onRegister(context: Context) {
        //Do nothing
    }

    protected open fun onUnregister(context: Context) {
        //Do nothing
    }
}
