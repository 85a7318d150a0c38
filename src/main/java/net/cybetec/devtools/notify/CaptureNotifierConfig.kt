/*
 * Holds notification settings: an icon resource plus optional tap and stop intents.
 */
package net.cybetec.devtools.notify

import android.app.PendingIntent

data class CaptureNotifierConfig(
    val smallIconRes: Int = android.R.drawable.stat_sys_upload,
    val contentIntent: PendingIntent? = null,
    val stopActionIntent: PendingIntent? = null,
)
