/*
 * Formats Instants in the device's default time zone, either as a clock time or as a full
 * date-time with milliseconds. It also formats durations in seconds. Locale.US keeps month names
 * and decimal points fixed.
 */
package net.cybetec.devtools.ui.traffic.format

import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

/** Timestamp + duration formatters for the traffic UI. */
object TimeFormat {
    private val CLOCK: DateTimeFormatter = DateTimeFormatter.ofPattern("HH:mm:ss", Locale.US)
    private val FULL: DateTimeFormatter = DateTimeFormatter.ofPattern("dd MMM, yyyy HH:mm:ss.SSS", Locale.US)

    fun clock(instant: Instant): String = CLOCK.format(instant.atZone(ZoneId.systemDefault()))
    fun full(instant: Instant): String = FULL.format(instant.atZone(ZoneId.systemDefault()))

    /** "329 ms", "1.27 s", … */
    fun duration(seconds: Double): String {
        // Below one second, milliseconds are truncated: 0.3299 gives 329 ms, while 1.266 gives
        // 1.27 s.
        return if (seconds < 1.0) "${(seconds * 1000).toInt()} ms"
        else String.format(Locale.US, "%.2f s", seconds)
    }
}
