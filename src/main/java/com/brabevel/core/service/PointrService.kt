/*
 * Runs a foreground service whose notification is built from PointrServiceParams. The params come
 * from the starting intent's extra or, when the system restarts the service with a null intent,
 * from JSON saved in the "PointrSDK" preferences. onStartCommand saves the params, calls
 * startForeground, schedules a one-shot wakeup alarm to StartupBroadcastReceiver about nine
 * minutes ahead and returns START_STICKY. onTaskRemoved and onDestroy both call restartIfNeeded.
 * That method either broadcasts a restart intent carrying the params or, once a stop action has
 * set stopRequested, clears the stored params and cancels the alarm.
 */
package com.brabevel.core.service

import android.annotation.SuppressLint
import android.app.AlarmManager
import android.app.Notification
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Build
import android.os.IBinder
import android.os.SystemClock
import com.brabevel.NotificationChannelHelper
import com.brabevel.core.nativecore.wrappers.Plog
import com.brabevel.core.receiver.StartupBroadcastReceiver

/**
 * [PointrService] is a simple foreground service that keeps a permanent notification.
 * - Triggers a restart when the task is removed or the service is destroyed,
 *   unless it was stopped intentionally
 * - Sets a wakeup alarm while running
 */
class PointrService : Service() {
    /**
     * Set by onStartCommand and read by getNotification and restartIfNeeded. If it is still null
     * at teardown, no restart broadcast is sent.
     */
    private var params: PointrServiceParams? = null
    /**
     * Filled lazily by getAlarmIntent. restartIfNeeded cancels the alarm only through this
     * reference, so an instance that never scheduled an alarm has nothing to cancel.
     */
    private var alarmIntent: PendingIntent? = null
    /**
     * Set only by the stop action. After that, any destroy or task-removal event in this instance
     * cleans up instead of broadcasting a restart.
     */
    private var stopRequested = false

    override fun onBind(intent: Intent?): IBinder? {
        // No binding
        return null
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        super.onStartCommand(intent, flags, startId)
        Plog.d("onStartCommand")

        // Stop request
        intent?.takeIf { it.action == ACTION_POINTR_SERVICE_STOP }?.let {
            // stopSelf leads to onDestroy, which reads this flag to skip the restart.
            stopRequested = true
            stopSelf()
            // The inline let lets this return leave onStartCommand, so a stop request never builds
            // a notification or schedules an alarm.
            return START_NOT_STICKY
        }

        // Prepare notification params
        intent?.run {
            // Restore params
            params = getParcelableExtra(KEY_BUNDLE_PARAMS)
            // A non-null intent without the extra stops the service; it does not fall back to
            // stored params.
            if (params == null) {
                Plog.w("PointrServiceParams can't be null. Can't properly start foreground service")
                stopSelf()
                return START_NOT_STICKY
            } else {
                Plog.d("Notification params available. params = ${params?.serialize()}")
                // Store params so they can be recovered when the service restarts with a null intent
                val prefs: SharedPreferences = applicationContext.getSharedPreferences(
                    "PointrSDK",
                    Context.MODE_PRIVATE
                )
                // The saved JSON is what the null-intent branch reads back after the system
                // recreates the sticky service.
                prefs.edit().putString(SERIALIZED_PARAMS, params?.serialize()).apply()
                Unit // Non-null result keeps the elvis branch from running
            }
        } ?: run {
            Plog.d("Intent is null. Will try to read from storage")
            val prefs: SharedPreferences = applicationContext.getSharedPreferences(
                "PointrSDK",
                Context.MODE_PRIVATE
            )
            val serialized = prefs.getString(SERIALIZED_PARAMS, null)
            // A missing key and an empty string both end the service here.
            if (serialized.isNullOrEmpty()) {
                Plog.w("Service restarted with null intent and params is not available. Either storage is corrupted or a system error occurred!")
                stopSelf()
                return START_NOT_STICKY
            }
            Plog.d("Intent was null but, notification params recovered")
            // deserialize returns null when the JSON can't be parsed or the stored class name no
            // longer loads as an Activity subclass.
            params = PointrServiceParams.deserialize(serialized)
            if (params == null) {
                Plog.e("${PointrServiceParams::class.java} is null. Can't start foreground service")
                stopSelf()
                return START_NOT_STICKY
            }
        }

        // Start foreground service
        startForeground(NOTIFICATION_ID, getNotification())

        // Create an alarm
        with(applicationContext.getSystemService(Context.ALARM_SERVICE) as AlarmManager?) {
            if (this == null) {
                Plog.w("AlarmManager is null. Can't set wakeup alarm")
            } else {
                // 540000 ms is 9 × 60 × 1000. The alarm is one-shot. Each start reschedules it
                // with the same cached PendingIntent, which replaces the earlier pending alarm.
                val wakeupTime: Long = SystemClock.elapsedRealtime() + 540000 // 9 mins
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    // On API 23 and above, the alarm is allowed to fire while the device is idle;
                    // older versions fall back to plain set.
                    setAndAllowWhileIdle(
                        AlarmManager.ELAPSED_REALTIME_WAKEUP,
                        wakeupTime,
                        getAlarmIntent()
                    )
                } else {
                    set(AlarmManager.ELAPSED_REALTIME_WAKEUP, wakeupTime, getAlarmIntent())
                }
            }
        }

        // START_STICKY lets the system recreate the service after its process is killed and call
        // onStartCommand with a null intent, the case the storage branch handles.
        return START_STICKY
    }

    /**
     * Try to restart if service not intentionally stopped
     */
    private fun restartIfNeeded() {
        // Removing the stored params means a later sticky restart with a null intent stops itself
        // at the empty-storage check.
        if (stopRequested) {
            Plog.v("Service is intentionally stopped. Won't trigger restart")
            applicationContext.getSharedPreferences(
                "PointrSDK",
                Context.MODE_PRIVATE
            ).edit().remove(SERIALIZED_PARAMS).apply()
            // Also, remove the alarm
            alarmIntent?.let {
                val alarmManager =
                    applicationContext.getSystemService(Context.ALARM_SERVICE) as AlarmManager?
                if (alarmManager == null) {
                    Plog.w("AlarmManager is null. Can't set wakeup alarm")
                } else {
                    alarmManager.cancel(it)
                }
            } ?: run {
                Plog.v("Alarm is not set previously. Can't cancel")
            }
            return
        }
        Plog.v("${PointrService::class.java} should restart")
        // Params can be null here when every start path failed before assigning them; then only a
        // log is written.
        params?.let {
            Plog.v("Will restart with params =  ${it.serialize()}")
            // setPackage keeps the broadcast inside this app. The params travel as a Parcelable
            // extra under KEY_RESTART_PARAMS.
            applicationContext.sendBroadcast(
                Intent(RESTART_ACTION).apply {
                    // Explicit to this app, so the manifest-declared restart receiver gets it.
                    setPackage(applicationContext.packageName)
                    putExtra(KEY_RESTART_PARAMS, it)
                }
            )
        } ?: run {
            Plog.d("Params are null. Can't restart ${PointrService::class.java} ")
        }
    }

    /**
     * Triggers a restart when the task is removed, unless stopped intentionally
     * @param rootIntent Root intent that started this task
     */
    override fun onTaskRemoved(rootIntent: Intent?) {
        super.onTaskRemoved(rootIntent)
        Plog.d("onTaskRemoved")
        // The restart path also runs from onDestroy, so when both callbacks fire for one teardown,
        // two restart broadcasts can be sent.
        restartIfNeeded()
    }

    /**
     * Handle received destroy lifecycle event of the service
     */
    override fun onDestroy() {
        super.onDestroy()
        Plog.d("onDestroy")
        // This also runs after the stopSelf calls on onStartCommand's failure paths. There
        // stopRequested is false, so a restart is broadcast only if params was already set.
        restartIfNeeded()
    }

    /**
     * Provides the alarm intent that will be set on alarmManager to trigger a wakeup
     * @return Specific alarm intent type of [PendingIntent] for this service
     */
    @SuppressLint("UnspecifiedImmutableFlag")
    private fun getAlarmIntent(): PendingIntent {
        // Created once per service instance and reused for both scheduling and cancelling. Request
        // code 0 and the same explicit receiver intent keep it matching the same alarm.
        if (alarmIntent == null) {
            // FLAG_IMMUTABLE is only available from API 23, so older versions use
            // FLAG_UPDATE_CURRENT alone.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                alarmIntent = PendingIntent.getBroadcast(
                    applicationContext, 0,
                    Intent(applicationContext, StartupBroadcastReceiver::class.java).apply {
                            // Marks the broadcast as a wakeup for the receiver.
                            putExtra(KEY_BUNDLE_WAKEUP, true)
                    },
                    PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
                )
            } else
                alarmIntent = PendingIntent.getBroadcast(
                    applicationContext, 0,
                    Intent(applicationContext, StartupBroadcastReceiver::class.java).apply {
                            putExtra(KEY_BUNDLE_WAKEUP, true)
                    },
                    PendingIntent.FLAG_UPDATE_CURRENT
                )
        }
        // Safe to assert non-null because both branches above assign the field.
        return alarmIntent!!
    }

    /**
     * Construct the notification to be set for the service
     * @return Custom notification set by input params as available
     */
    @SuppressLint("UnspecifiedImmutableFlag")
    private fun getNotification(): Notification {
        Plog.d("getNotification")
        val builder: Notification.Builder =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // From API 26 a notification must name an existing channel, so the channel is
                // ensured before the builder is created.
                NotificationChannelHelper.ensureNotificationChannel(
                    applicationContext,
                    NOTIFICATION_CHANNEL_ID
                )
                Notification.Builder(applicationContext, NOTIFICATION_CHANNEL_ID)
            } else {
                Notification.Builder(applicationContext)
            }

        // With null params, the bare builder is returned with no title, text, icon or content
        // intent.
        return params?.run {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // Tapping the notification opens targetActivity. The flags are split by API level
                // in the same way as in getAlarmIntent.
                builder.setContentTitle(title)
                    .setContentText(description)
                    .setSmallIcon(smallIconRes)
                    .setOnlyAlertOnce(true)
                    .setContentIntent(
                        PendingIntent.getActivity(
                            applicationContext,
                            0,
                            Intent(applicationContext, targetActivity),
                            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                        )
                    )
                    .build()
            } else {
                builder.setContentTitle(title)
                    .setContentText(description)
                    .setSmallIcon(smallIconRes)
                    .setOnlyAlertOnce(true)
                    .setContentIntent(
                        PendingIntent.getActivity(
                            applicationContext,
                            0,
                            Intent(applicationContext, targetActivity),
                            PendingIntent.FLAG_UPDATE_CURRENT
                        )
                    )
                    .build()
            }
        } ?: run {
            Plog.d("Notification related params are null, returning default notification")
            builder.build()
        }
    }

    companion object {
        private const val ACTION_POINTR_SERVICE_STOP = "ACTION_POINTR_SERVICE_STOP"
        private const val NOTIFICATION_CHANNEL_ID =
            "com.brabevel.core.service.NOTIFICATION_CHANNEL"
        private const val KEY_BUNDLE_PARAMS = "POINTR_SERVICE_PARAMS"
        private const val KEY_BUNDLE_WAKEUP = "wakeup"
        /**
         * Same string as KEY_BUNDLE_PARAMS, but used as a SharedPreferences key rather than an
         * intent extra name.
         */
        private const val SERIALIZED_PARAMS = "POINTR_SERVICE_PARAMS"
        private const val RESTART_ACTION = "com.brabevel.core.receiver.RESTART_ACTION"
        /**
         * Extra name read by the restart receiver. It is distinct from KEY_BUNDLE_PARAMS, which
         * start intents use.
         */
        private const val KEY_RESTART_PARAMS = "BUNDLE_PARAMS"

        /**
         * Hash of the Class toString (the "class " prefix plus the fully qualified name).
         * String.hashCode depends only on content, so the id is the same on every run.
         */
        private val NOTIFICATION_ID: Int = PointrService::class.java.toString().hashCode()
    }
}
