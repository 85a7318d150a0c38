/*
 * Holds the channel and notification ids and creates both notification channels. The capture
 * channel carries the foreground notification. The alerts channel is created alongside it.
 */
package net.cybetec.devtools.notify

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Build

import androidx.core.app.NotificationManagerCompat

/** Channel ids and ensure-channels helper. */
object CaptureNotifications {
    const val CAPTURE_CHANNEL_ID = "cybetec.capture"
    const val ALERTS_CHANNEL_ID = "cybetec.alerts"
    /**
     * Alias that resolves to the capture channel id.
     */
    const val CHANNEL_ID = CAPTURE_CHANNEL_ID
    const val FOREGROUND_NOTIFICATION_ID = 1001

    fun ensureChannels(context: Context) {
        // Channels exist only from Android O, so on older versions there is nothing to create.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val manager = NotificationManagerCompat.from(context)
        // Low importance with no badge, vibration or sound, so status updates stay silent.
        val capture = NotificationChannel(
            CAPTURE_CHANNEL_ID,
            "Traffic capture",
            NotificationManager.IMPORTANCE_LOW,
        ).apply {
            description = "Ongoing status while Cybetec DevTools is capturing traffic."
            setShowBadge(false)
            enableVibration(false)
            setSound(null, null)
        }
        // Default importance, so these notifications can make sound.
        val alerts = NotificationChannel(
            ALERTS_CHANNEL_ID,
            "Alerts",
            NotificationManager.IMPORTANCE_DEFAULT,
        ).apply {
            description = "Update-available and assistant notifications."
        }
        // Creating a channel whose id already exists does not reset settings the user changed, so
        // this can run on every start.
        manager.createNotificationChannel(capture)
        manager.createNotificationChannel(alerts)
    }
}
