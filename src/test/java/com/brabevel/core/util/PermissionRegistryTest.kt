/*
 * Checks that PermissionRegistry reports a grant to listeners registered for ungranted
 * permissions. A new registration must start polling again after the pollers are shut down. A
 * listener that unregisters from another thread during notification must not stop the other
 * listeners being told. Grants reach the test through a blocking queue filled by the poller.
 */
package com.brabevel.core.util

import android.Manifest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class PermissionRegistryTest {

    @Test
    fun pollsAgainForAListenerRegisteredAfterThePollerStopped() {
        val app = RuntimeEnvironment.getApplication()
        val registry = PermissionRegistry(app)
        // A blocking queue, so the test thread can wait for a grant delivered on the poller's
        // thread.
        val grants = LinkedBlockingQueue<List<String>>()
        val listener = object : PermissionRegistry.Listener {
            override fun onPermissionGranted(grantedPermissions: List<String>) {
                grants.add(grantedPermissions)
            }
        }
        val camera = listOf(Manifest.permission.CAMERA)

        // False means the permission is not yet granted, so the listener waits for the poller.
        assertFalse(registry.registerListener(camera, listener, 10))
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        assertEquals(camera, grants.poll(5, TimeUnit.SECONDS))

        // As after Pointr.stop: the pollers are shut down and the permission is taken back.
        registry.shutdownSchedulers()
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA)
        // After shutdownSchedulers, this registration must start a poller again, or the poll below
        // times out with null.
        assertFalse(registry.registerListener(camera, listener, 10))
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        assertEquals(camera, grants.poll(5, TimeUnit.SECONDS))
    }

    @Test
    fun aListenerUnregisteringFromAnotherThreadWhileOthersAreToldLeavesThemTold() {
        val app = RuntimeEnvironment.getApplication()
        val registry = PermissionRegistry(app)
        val camera = listOf(Manifest.permission.CAMERA)
        val grants = LinkedBlockingQueue<List<String>>()
        val first = object : PermissionRegistry.Listener {
            override fun onPermissionGranted(grantedPermissions: List<String>) {
                // It leaves from another thread while the poller is still telling the others.
                Thread { registry.unregisterListener(camera, this) }.apply { start() }.join(500)
            }
        }
        val second = object : PermissionRegistry.Listener {
            override fun onPermissionGranted(grantedPermissions: List<String>) {
                grants.add(grantedPermissions)
            }
        }

        assertFalse(registry.registerListener(camera, first, 10))
        assertFalse(registry.registerListener(camera, second, 10))
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        // The second listener must still receive the grant, though the first left the list during
        // notification.
        assertEquals(camera, grants.poll(5, TimeUnit.SECONDS))
    }
}
