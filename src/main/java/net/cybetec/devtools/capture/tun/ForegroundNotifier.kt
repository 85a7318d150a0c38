/*
 * Builds the ongoing notification a foreground Service shows during capture, plus the id to pair
 * with it. On Android O and later it creates the low-importance channel when it is missing, then
 * builds on that channel. Older versions use the builder that takes no channel.
 */
package net.cybetec.devtools.capture.tun

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.os.Build

/** The persistent foreground notification shown while capturing (channel "cybetec_capture"). */
interface ForegroundNotifier {
    fun notification(service: Service): Notification

    val notificationId: Int

    object Default : ForegroundNotifier {
        private const val CHANNEL_ID = "cybetec_capture"

        override val notificationId: Int = 0x424D01

        override fun notification(service: Service): Notification {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val nm = service.getSystemService(NotificationManager::class.java)
                // When the NotificationManager is null, both safe calls are skipped and the
                // builder still names the channel id.
                if (nm?.getNotificationChannel(CHANNEL_ID) == null) {
                    nm?.createNotificationChannel(
                        NotificationChannel(CHANNEL_ID, "Capture", NotificationManager.IMPORTANCE_LOW),
                    )
                }
                return Notification.Builder(service, CHANNEL_ID)
                    .setContentTitle("Cybetec DevTools").setContentText("Capturing network traffic")
                    .setSmallIcon(android.R.drawable.stat_sys_download).setOngoing(true).build()
            }
            // Below O there are no channels, so the deprecated channel-less constructor is the
            // only option.
            @Suppress("DEPRECATION")
            return Notification.Builder(service)
                .setContentTitle("Cybetec DevTools").setContentText("Capturing network traffic")
                .setSmallIcon(android.R.drawable.stat_sys_download).setOngoing(true).build()
        }
    }
}
