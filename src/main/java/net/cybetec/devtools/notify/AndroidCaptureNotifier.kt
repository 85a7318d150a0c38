/*
 * Builds the capture status notification and ties it to a service's foreground state.
 * startForeground makes sure the channels exist, turns a CaptureActivityState into a Notification
 * through buildNotification, and promotes the service. update reposts under the same id so the
 * shown notification is replaced, and stop removes it. Text comes from CaptureNotificationBuilder,
 * while icon, tap intent and stop intent come from config. Promotion and posting errors are logged
 * through Diag instead of thrown.
 */
package net.cybetec.devtools.notify

import android.app.Notification
import android.app.Service
import android.content.Context
import android.graphics.Color
import android.os.Build

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.app.ServiceCompat

import net.cybetec.devtools.core.i18n.Localizer
import net.cybetec.devtools.core.i18n.PassthroughLocalizer
import net.cybetec.devtools.data.Diag

/**
 * [CaptureForegroundNotifier] backed by NotificationCompat + the
 * foreground-service notification. Tolerant of platform restrictions:
 * notify() swallows permission/foreground errors and logs them.
 */
class AndroidCaptureNotifier(
    context: Context,
    private val localizer: Localizer = PassthroughLocalizer,
    private val config: CaptureNotifierConfig = CaptureNotifierConfig(),
) : CaptureForegroundNotifier {
    /**
     * Only the application context is kept, not the context passed in.
     */
    private val appContext = context.applicationContext
    /**
     * startForeground and update share this one id, so an update replaces the foreground
     * notification instead of adding a second one.
     */
    private val notificationId = CaptureNotifications.FOREGROUND_NOTIFICATION_ID

    override fun ensureChannels() {
        CaptureNotifications.ensureChannels(appContext)
    }

    override fun startForeground(service: Service, state: CaptureActivityState) {
        // Channels are created before posting, because on Android O and later the notification
        // refers to CAPTURE_CHANNEL_ID.
        ensureChannels()
        val notification = buildNotification(state)
        // An exception from promotion is logged and not rethrown, so the caller carries on even
        // when the service could not become foreground.
        runCatching {
            ServiceCompat.startForeground(
                service,
                notificationId,
                notification,
                foregroundServiceType(),
            )
        }.onFailure { error -> Diag.e("startForeground failed: ${error.message}", error) }
    }

    override fun update(state: CaptureActivityState) {
        val manager = NotificationManagerCompat.from(appContext)
        // When the user has blocked notifications, no notification is built and nothing is posted
        // or logged.
        if (!manager.areNotificationsEnabled()) return
        runCatching { manager.notify(notificationId, buildNotification(state)) }
            .onFailure { error ->
                Diag.w("notify update failed: ${error.message}", error)
            }
    }

    override fun stop(service: Service) {
        // STOP_FOREGROUND_REMOVE also takes the notification off screen, not just the foreground
        // status.
        ServiceCompat.stopForeground(service, ServiceCompat.STOP_FOREGROUND_REMOVE)
    }

    /**
     * Alerts only once per id and shows no timestamp, so frequent updates stay quiet. It is
     * ongoing only while the state is capturing.
     */
    fun buildNotification(state: CaptureActivityState): Notification {
        val content = CaptureNotificationBuilder.build(state, localizer)
        val builder = NotificationCompat
            .Builder(appContext, CaptureNotifications.CAPTURE_CHANNEL_ID)
            .setSmallIcon(config.smallIconRes)
            .setContentTitle(content.title)
            .setContentText(content.statusLine)
            .setSubText(content.deviceName)
            .setOngoing(content.ongoing)
            .setOnlyAlertOnce(true)
            .setShowWhen(false)
            .setColor(accentColor(content.mode))
            .setCategory(NotificationCompat.CATEGORY_SERVICE)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
        // Without a configured content intent, tapping the notification does nothing.
        config.contentIntent?.let { builder.setContentIntent(it) }
        // A non-blank note switches to big text: the status line, then the note on its own line,
        // for example "Capture off" followed by the note.
        content.note?.let {
            builder.setStyle(
                NotificationCompat.BigTextStyle()
                    .bigText("${content.statusLine}\n$it"),
            )
        }
        // The stop button needs both a capturing state and a configured stop intent. If either is
        // missing, no action is added.
        if (content.showStopAction) {
            config.stopActionIntent?.let {
                builder.addAction(0, content.stopActionLabel, it)
            }
        }
        return builder.build()
    }

    /**
     * Active modes VPN and PAC share one accent, the two transitional modes share another, and OFF
     * has a third.
     */
    private fun accentColor(mode: ConnectionMode): Int = when (mode) {
        ConnectionMode.VPN, ConnectionMode.PAC -> Color.rgb(34, 197, 94)
        ConnectionMode.CONNECTING, ConnectionMode.DISCONNECTING -> Color.rgb(245, 158, 11)
        ConnectionMode.OFF -> Color.rgb(148, 163, 184)
    }

    /**
     * On API 34 and later the special-use type is declared. On older versions 0 passes no type.
     */
    private fun foregroundServiceType(): Int =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE
        } else {
            0
        }
}
