package net.cybetec.devtools.capture

import android.app.Notification
import android.app.Service
import net.cybetec.devtools.capture.tun.ForegroundNotifier
import net.cybetec.devtools.notify.AndroidCaptureNotifier
import net.cybetec.devtools.notify.CaptureActivityState

/**
 * Adapter that builds the capture foreground notification through
 * [AndroidCaptureNotifier]. The live state is read via [stateProvider]
 * on every call, so the notification reflects the current capture state.
 */
class NotifyForegroundAdapter(
    private val notifier: AndroidCaptureNotifier,
    private val onServiceRunning: () -> Unit,
    private val stateProvider: () -> CaptureActivityState,
) : ForegroundNotifier {

    /**
     * Every notification() call uses this same fixed id.
     */
    override val notificationId: Int = 1001

    override fun notification(service: Service): Notification {
        // Signal that the service is running before building the notification.
        onServiceRunning()
        // Channels are ensured before building, since newer Android versions need a notification's
        // channel to exist.
        notifier.ensureChannels()
        // State is read at call time, so each build shows the current capture state.
        return notifier.buildNotification(stateProvider())
    }
}
