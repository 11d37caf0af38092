/*
 * Makes sure a notification channel with the given id is handled on API 26 and above. The helper
 * looks the channel up through the system NotificationManager and passes the result, together with
 * a NotificationChannelSetup for that id, to orDefault.
 */
package com.brabevel

import android.app.NotificationManager
import android.content.Context
import android.os.Build
import androidx.annotation.RequiresApi

internal object NotificationChannelHelper {
    @RequiresApi(Build.VERSION_CODES.O)
    fun ensureNotificationChannel(
        context: Context,
        channel: String
    ) {
        val manager = context
            .getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        // getNotificationChannel yields null when no channel with this id has been registered.
        manager.getNotificationChannel(channel)
            .orDefault(NotificationChannelSetup(channel, manager))
    }
}
