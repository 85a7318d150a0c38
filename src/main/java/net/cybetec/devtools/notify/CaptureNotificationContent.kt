/*
 * Plain values passed from CaptureNotificationBuilder to the notifier. The note is already null
 * when blank, and mode is carried only to pick the accent color.
 */
package net.cybetec.devtools.notify

data class CaptureNotificationContent(
    val title: String,
    val statusLine: String,
    val deviceName: String,
    val note: String?,
    val ongoing: Boolean,
    val showStopAction: Boolean,
    val stopActionLabel: String,
    val mode: ConnectionMode,
)
