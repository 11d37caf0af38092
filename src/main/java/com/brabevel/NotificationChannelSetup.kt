/*
 * Works as a deferred action that builds a notification channel for the given id and registers it
 * with the given manager. The channel gets a fixed name and description and default importance,
 * with no sound, lights or vibration.
 */
package com.brabevel

import android.app.NotificationChannel
import android.app.NotificationManager
import android.os.Build
import androidx.annotation.RequiresApi

internal class NotificationChannelSetup(
    private val channelId: String,
    private val manager: NotificationManager
) : () -> Unit {
    /**
     * The annotation is needed because the NotificationChannel class is only available from API
     * 26.
     */
    @RequiresApi(Build.VERSION_CODES.O)
    override fun invoke() {
        val channel = NotificationChannel(
            channelId,
            "Pointr Notification",
            NotificationManager.IMPORTANCE_DEFAULT
        ).apply {
            description = "Pointr Service Notification"
            // Passing null for both the sound and its audio attributes makes notifications on this
            // channel silent.
            setSound(null, null)
            enableLights(false)
            enableVibration(false)
        }

        manager.createNotificationChannel(channel)
    }
}
