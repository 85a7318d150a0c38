/*
 * Contract for showing capture status as a foreground notification: channels first, then start,
 * updates, and finally stop.
 */
package net.cybetec.devtools.notify

import android.app.Service

interface CaptureForegroundNotifier {
    fun ensureChannels()

    fun startForeground(service: Service, state: CaptureActivityState)

    fun update(state: CaptureActivityState)

    fun stop(service: Service)
}
