/*
 * Maps a CaptureActivityState to CaptureNotificationContent. The status text is chosen per mode,
 * and stop label and status go through tr. tr asks the localizer first and falls back to an inline
 * English template filled from count and rps. Both ongoing and the stop action follow isCapturing.
 */
package net.cybetec.devtools.notify

import net.cybetec.devtools.core.i18n.Localizer

/** Turns an activity snapshot into a localized notification payload. */
object CaptureNotificationBuilder {
    const val BRAND_TITLE = "Cybetec DevTools"

    fun build(state: CaptureActivityState, localizer: Localizer): CaptureNotificationContent {
        val args = mapOf<String, Any>(
            "count" to state.entriesCaptured,
            "rps" to state.requestsPerSec,
        )
        // Every mode gets the same args. The connecting, disconnecting and off templates have no
        // placeholders, so for them the args are unused.
        val status = when (state.mode) {
            ConnectionMode.VPN -> tr(localizer, "android.notify.status.vpn", "Capturing — {count} requests", args)
            ConnectionMode.PAC -> tr(localizer, "android.notify.status.pac", "PAC capture — {count} requests", args)
            ConnectionMode.CONNECTING -> tr(localizer, "android.notify.status.connecting", "Connecting…", args)
            ConnectionMode.DISCONNECTING -> tr(localizer, "android.notify.status.disconnecting", "Disconnecting…", args)
            ConnectionMode.OFF -> tr(localizer, "android.notify.status.off", "Capture off", args)
        }
        return CaptureNotificationContent(
            title = BRAND_TITLE,
            statusLine = status,
            deviceName = state.deviceName,
            note = state.note?.takeIf { it.isNotBlank() },
            ongoing = state.isCapturing,
            showStopAction = state.isCapturing,
            stopActionLabel = tr(localizer, "android.notify.action.stop", "Turn off", mapOf()),
            mode = state.mode,
        )
    }

    private fun tr(
        localizer: Localizer,
        key: String,
        template: String,
        args: Map<String, Any>,
    ): String {
        val localized = localizer.t(key, args)
        // A result equal to the key counts as a miss. Any other result is returned as the
        // localizer gave it, with no interpolation here.
        if (localized != key) return localized
        return interpolate(template, args)
    }

    private fun interpolate(template: String, args: Map<String, Any>): String {
        // With no args or no brace, the template is returned unchanged.
        if (args.isEmpty() || !template.contains('{')) return template
        var result = template
        for ((k, v) in args) {
            // Replaces every occurrence of each placeholder. With count 12, "Capturing — {count}
            // requests" becomes "Capturing — 12 requests". Placeholders without a matching arg
            // stay literal.
            result = result.replace("{$k}", formatArg(v))
        }
        return result
    }

    /**
     * Whole doubles print without a decimal point: 3.0 gives "3", while 2.5 stays "2.5".
     */
    private fun formatArg(v: Any?): String = when (v) {
        null -> ""
        is Double -> if (v % 1.0 == 0.0) v.toInt().toString() else v.toString()
        else -> v.toString()
    }
}
