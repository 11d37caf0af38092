package com.brabevel.core.util

import android.content.Context
import android.content.pm.PackageManager
import androidx.collection.ArrayMap
import androidx.core.content.ContextCompat
import com.brabevel.core.nativecore.wrappers.Plog
import java.lang.ref.WeakReference
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit

/**
 * Polls permission state on one single-thread scheduler per permission set and notifies weakly
 * held listeners when the permissions are granted.
 */
class PermissionRegistry(private val context: Context) {

    interface Listener {
        fun onPermissionGranted(grantedPermissions: List<String>)
    }

    /**
     * Listeners are held weakly, so registering here does not keep a listener alive. A collected
     * listener is skipped silently.
     */
    private val listeners = HashMap<String, MutableSet<WeakReference<Listener>>>()
    private val schedulers = ArrayMap<String, ScheduledExecutorService>()

    /**
     * Registers listener for given permissions.
     * @param listener that will be notified when permission is checked successfully by polling
     * @param period defines time period which polling of permissions will be made
     *
     * @return true if permissions are already granted, false otherwise.
     */
    fun registerListener(
        permissions: List<String>,
        listener: Listener,
        period: Long = PERIOD_DEFAULT,
        shouldEmitOnPartiallyGranted: Boolean = false
    ): Boolean {
        // Already granted: nothing is stored and no callback follows, so the caller must act on
        // the true result.
        if (arePermissionsGranted(context, permissions)) {
            return true
        }

        val key = permissionsKey(permissions)
        // The set and the map change under the lock the poller notifies under.
        synchronized(listeners) {
            val listenersSet = listeners[key]
            val weakRefListener = WeakReference(listener)

            // While a poller runs for this permission set, the listener joins it without a second
            // scheduler. A poller that has stopped (all reported, or shut down) is started again.
            if (listenersSet != null) {
                listenersSet.add(weakRefListener)
                if (isPolling(key)) {
                    return false
                }
            } else {
                listeners[key] = mutableSetOf(weakRefListener)
            }

            schedulePermissionCheck(permissions, period, shouldEmitOnPartiallyGranted)
        }

        return false
    }

    fun unregisterListener(permissions: List<String>, listener: Listener) {
        val key = permissionsKey(permissions)
        synchronized(listeners) {
            listeners[key]?.let { listenersSet ->
                val allListeners = listenersSet.toList()
                var listenerRef: WeakReference<Listener>? = null

                var i = 0
                // WeakReference compares by identity, so the stored reference wrapping this listener
                // must be found before it can be removed.
                while (i < listenersSet.size && listenerRef == null) {
                    if (allListeners[i].get() == listener) {
                        listenerRef = allListeners[i]
                    }
                    i++
                }

                if (listenerRef != null) {
                    Plog.v("Removing listener")
                    listenersSet.remove(listenerRef)
                }
            } ?: Plog.v("There are no listeners for given permissions[$key]")
        }
    }

    /**
     * Cancels pending checks and interrupts running ones. Listeners then receive no further
     * callbacks, and are dropped: one registered again is polled for once, not twice.
     */
    fun shutdownSchedulers() {
        synchronized(schedulers) {
            schedulers.forEach { entry ->
                entry.value.shutdownNow()
            }
        }
        synchronized(listeners) { listeners.clear() }
    }

    private fun schedulePermissionCheck(
        permissions: List<String>,
        period: Long,
        shouldEmitOnPartiallyGranted: Boolean
    ) {
        if (shouldEmitOnPartiallyGranted) {
            // Each permission is reported as soon as it is granted, with those granted alongside it
            val schedulerChecker = createScheduler(permissions)
            // This working copy shrinks as permissions are reported, so each permission is
            // reported once.
            val permissionsToBeChecked = permissions.toMutableList()
            // An initial delay of 0 checks immediately, then every period milliseconds.
            schedulerChecker.scheduleAtFixedRate({
                checkPendingPermissions(permissionsToBeChecked, this, permissions, schedulerChecker)
            }, 0, period, TimeUnit.MILLISECONDS)
        } else {
            val schedulerChecker = createScheduler(permissions)
            schedulerChecker.scheduleAtFixedRate({
                checkAndNotify(this, permissions, schedulerChecker)
            }, 0, period, TimeUnit.MILLISECONDS)
        }
    }

    private fun createScheduler(permissions: List<String>): ScheduledExecutorService {
        val schedulerChecker = Executors.newSingleThreadScheduledExecutor()
        synchronized(schedulers) {
            schedulers[permissionsKey(permissions)] = schedulerChecker
        }
        return schedulerChecker
    }

    private fun isPolling(key: String) = synchronized(schedulers) {
        schedulers[key]?.isShutdown == false
    }

    // Order-independent key for a set of permissions
    private fun permissionsKey(permissions: List<String>) =
        permissions.sortedDescending().joinToString()

    /**
     * An empty list counts as granted.
     */
    private fun arePermissionsGranted(context: Context, permissions: List<String>): Boolean {
        permissions.forEach {
            if (ContextCompat.checkSelfPermission(context, it) != PackageManager.PERMISSION_GRANTED) {
                return false
            }
        }
        return true
    }

    private fun checkPendingPermissions(
        permissionToBeChecked: MutableList<String>,
        registry: PermissionRegistry,
        permissions: List<String>,
        scheduledChecker: ScheduledExecutorService
    ) {
        val permissionsGranted = permissionToBeChecked.filter { permission ->
            registry.arePermissionsGranted(registry.context, listOf(permission))
        }
        // The permissions found granted in one check are handed on together, in one call.
        if (permissionsGranted.isNotEmpty()) {
            synchronized(registry.listeners) {
                registry.listeners[registry.permissionsKey(permissions)]?.forEach { listenerRef ->
                    listenerRef.get()?.onPermissionGranted(permissionsGranted)
                }
            }
            permissionToBeChecked.removeAll(permissionsGranted)
        }
        // Polling stops only once every permission in the set has been reported.
        if (permissionToBeChecked.isEmpty()) {
            scheduledChecker.shutdown()
        }
    }

    private fun checkAndNotify(
        registry: PermissionRegistry,
        permissions: List<String>,
        scheduledChecker: ScheduledExecutorService
    ) {
        if (registry.arePermissionsGranted(registry.context, permissions)) {
            synchronized(registry.listeners) {
                registry.listeners[registry.permissionsKey(permissions)]?.forEach { listenerRef ->
                    listenerRef.get()?.onPermissionGranted(permissions)
                }
            }
            // One notification per set; later grants are not polled.
            scheduledChecker.shutdown()
        }
    }

    companion object {
        /**
         * In milliseconds.
         */
        private const val PERIOD_DEFAULT = 300L
    }
}
