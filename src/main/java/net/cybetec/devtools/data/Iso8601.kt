package net.cybetec.devtools.data

import java.time.Instant
import java.time.OffsetDateTime
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.time.format.DateTimeParseException

/**
 * ISO-8601 helpers. The fractional form keeps millisecond precision.
 */
object Iso8601 {
    // Fixed millisecond fraction, always UTC, always a trailing Z.
    private val fractional: DateTimeFormatter =
        DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC)
    /**
     * Sub-second digits are dropped, not rounded, so an instant at 12:00:00.999 emits as
     * 12:00:00Z.
     */
    private val plain: DateTimeFormatter =
        DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss'Z'").withZone(ZoneOffset.UTC)

    /** Serialise an instant preserving millisecond precision. */
    fun emitFractional(instant: Instant): String = fractional.format(instant)

    /** Serialise an instant WITHOUT a fraction. */
    fun emitPlain(instant: Instant): String = plain.format(instant)

    /** Parse an ISO-8601 instant/offset date-time into an [Instant]. */
    fun parse(text: String): Instant =
        try {
            Instant.parse(text)
        } catch (e: DateTimeParseException) {
            // Strings with a numeric offset such as +02:00 are retried here; text neither parser
            // accepts throws DateTimeParseException to the caller.
            OffsetDateTime.parse(text).toInstant()
        }
}
