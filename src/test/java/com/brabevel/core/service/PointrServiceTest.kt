/*
 * Exercises the foreground service that Pointr starts, through Robolectric shadows of the service,
 * alarm manager, power manager and broadcasts. The tests follow one lifecycle from start to stop,
 * a destroy without a stop, a revival by the wake-up alarm after the SDK is rebuilt, a sticky
 * restart with bad stored params, and a boot broadcast. The tests share state through the
 * "PointrSDK" preferences key "POINTR_SERVICE_PARAMS", the scheduled alarm and the started-service
 * queue. TestCore.reset runs after each test.
 */
package com.brabevel.core.service

import android.app.Activity
import android.app.AlarmManager
import android.app.NotificationManager
import android.app.Application
import android.content.Context
import android.content.Intent
import android.os.PowerManager
import com.brabevel.PermissionManagerImpl
import com.brabevel.TestCore
import com.brabevel.core.management.Pointr
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowPowerManager
import stubs.core.NativeCore

@RunWith(RobolectricTestRunner::class)
class PointrServiceTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    /**
     * The tests compare this value by equality against its deserialized and parcelled copies, so
     * those round trips must keep every field.
     */
    private val params = PointrServiceParams("Indoor", "Finding you", android.R.drawable.ic_dialog_map, Activity::class.java)
    /**
     * A getter, so each read fetches the preferences again and sees whatever the service has just
     * written or cleared.
     */
    private val prefs get() = app.getSharedPreferences("PointrSDK", Context.MODE_PRIVATE)
    private val alarms get() = shadowOf(app.getSystemService(AlarmManager::class.java))

    @After
    fun tearDown() = TestCore.reset()

    /**
     * Each call takes one intent off the shadow's started-service queue, so the calls must match
     * the starts the code under test makes, in order.
     */
    private fun nextServiceIntent(): Intent = shadowOf(app).nextStartedService.also {
        assertEquals(PointrService::class.java.name, it.component!!.className)
    }

    @Test
    fun foregroundServiceShowsItsNotificationSetsTheAlarmAndHoldsTheLockUntilStopped() {
        val pointr = TestCore.with()
        // With true, the test below expects a wake-up alarm once the service runs. Test two passes
        // false and checks a restart broadcast instead.
        pointr.startAsForegroundService(params, true)
        assertEquals(Pointr.State.FAILED_VALIDATION, pointr.state)
        // The wake lock is already held before any service instance exists, so
        // startAsForegroundService itself takes it.
        val lock = ShadowPowerManager.getLatestWakeLock()
        assertTrue(lock.isHeld)

        // The service is built from the intent Pointr queued, and startCommand delivers it with
        // start id 1.
        val service = Robolectric.buildService(PointrService::class.java, nextServiceIntent()).create().startCommand(0, 1)
        val notification = shadowOf(service.get()).lastForegroundNotification
        assertEquals("Indoor", notification.extras.getString("android.title"))
        // The notification's channel must be registered, because from API 26 a foreground
        // notification needs an existing channel.
        assertNotNull(app.getSystemService(NotificationManager::class.java).getNotificationChannel(notification.channelId))
        assertEquals(params, PointrServiceParams.deserialize(prefs.getString("POINTR_SERVICE_PARAMS", null)!!))
        val alarm = alarms.nextScheduledAlarm!!
        assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, alarm.type)

        // Stopping also goes through an intent, handled as start id 2, after which the service
        // must stop itself.
        pointr.stopForegroundService()
        service.withIntent(nextServiceIntent()).startCommand(0, 2)
        assertTrue(shadowOf(service.get()).isStoppedBySelf)
        // Only destroy releases the lock, cancels the alarm and drops the stored params. A stop
        // that ended this way sends no restart broadcast.
        service.destroy()
        assertFalse(lock.isHeld)
        assertNull(alarms.nextScheduledAlarm)
        assertNull(prefs.getString("POINTR_SERVICE_PARAMS", null))
        assertTrue(shadowOf(app).broadcastIntents.isEmpty())
    }

    @Test
    fun serviceEndedWithoutAStopIsStartedAgainByTheRestartReceiver() {
        val pointr = TestCore.with()
        pointr.startAsForegroundService(params, false)
        // The service is destroyed without stopForegroundService, which is the case that must send
        // the restart broadcast.
        Robolectric.buildService(PointrService::class.java, nextServiceIntent()).create().startCommand(0, 1).destroy()
        // explicit to the app: from API 26 an implicit broadcast reaches no manifest receiver
        assertEquals(app.packageName, shadowOf(app).broadcastIntents.single().`package`)
        // Runs the queued work so the receiver handles the broadcast and starts the service again.
        TestCore.idle()
        val restarted = nextServiceIntent()
        assertEquals(params, restarted.getParcelableExtra<PointrServiceParams>("POINTR_SERVICE_PARAMS"))
    }

    @Test
    fun wakeUpAlarmAfterTheProcessDiedRestoresTheForegroundService() {
        val first = TestCore.with()
        first.startAsForegroundService(params, true)
        Robolectric.buildService(PointrService::class.java, nextServiceIntent()).create().startCommand(0, 1)
        val alarm = alarms.nextScheduledAlarm!!
        // The process dies (its process-wide registrations with it): a new one builds the SDK again, which stays OFF
        // until the alarm wakes it.
        first.appStateManager.stop()
        (first.permissionManager as PermissionManagerImpl).dispose()
        Pointr.instance = null
        NativeCore.reset()
        val pointr = TestCore.with()
        assertEquals(Pointr.State.OFF, pointr.state)

        // The pending intent captured before the rebuild must still restore the service on its
        // own.
        alarm.operation!!.send()
        TestCore.idle()
        assertEquals(Pointr.State.FAILED_VALIDATION, pointr.state)
        assertEquals(params, nextServiceIntent().getParcelableExtra<PointrServiceParams>("POINTR_SERVICE_PARAMS"))
    }

    @Test
    fun stickyRestartWithAStoredActivityGoneOrNoActivityStops() {
        // One name refers to no class, and the other refers to a class that exists but is not an
        // Activity. Both must end the service.
        for (target in listOf("com.example.GoneActivity", String::class.java.name)) {
            // Swaps the activity class name inside the serialized params. commit writes
            // synchronously, so the service reads the new value.
            prefs.edit().putString("POINTR_SERVICE_PARAMS", params.serialize().replace(Activity::class.java.name, target)).commit()
            val service = Robolectric.buildService(PointrService::class.java).create().get()
            // A null intent stands for a sticky restart, so the service can only use the params
            // kept in preferences.
            service.onStartCommand(null, 0, 1)
            assertTrue(shadowOf(service).isStoppedBySelf)
            // The service stops before it ever shows a foreground notification.
            assertNull(shadowOf(service).lastForegroundNotification)
        }
    }

    @Test
    fun bootRestoresAStateOtherThanOff() {
        val pointr = TestCore.with()
        // Stores RUNNING as the persisted state, widening getVal to a Long for the key-value
        // store.
        pointr.keyValueStore.putLong("POINTR_STATE", Pointr.State.RUNNING.getVal().toLong())
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        TestCore.idle()
        assertEquals(Pointr.State.FAILED_VALIDATION, pointr.state)
        // Boot restores only the SDK state; it starts no service.
        assertNull(shadowOf(app).nextStartedService)
    }
}
