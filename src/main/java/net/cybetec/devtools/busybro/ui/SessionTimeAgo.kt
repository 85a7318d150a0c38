package net.cybetec.devtools.busybro.ui

import java.time.Duration
import java.time.Instant
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * "5m" / "3h" / "2d" / "Jul 2" for session rows. Any age under 45s, including
 * a timestamp in the future, reads as "now". Returns null when the timestamp
 * can't be parsed.
 */
object SessionTimeAgo {
    /** The surface this client presents itself as in the session row badge. */
    const val HOME_SURFACE = "android"

    /** `now` is injectable for tests. */
    fun format(iso: String, now: Instant = Instant.now()): String? {
        // A string Instant.parse rejects gets a second try as an offset date-time; if both fail
        // the result is null.
        val instant = try {
            Instant.parse(iso)
        } catch (_: Exception) {
            try {
                OffsetDateTime.parse(iso).toInstant()
            } catch (_: Exception) {
                return null
            }
        }

        // Negative for a future timestamp, so it falls under 45 and reads as "now". Example:
        // 7,199s gives "1h" because division truncates.
        val s = Duration.between(instant, now).seconds
        return when {
            s < 45 -> "now"
            s < 3_600 -> "${s / 60}m"
            s < 86_400 -> "${s / 3_600}h"
            // 604,800s is seven days; anything older shows month and day in the device's zone.
            s < 604_800 -> "${s / 86_400}d"
            else -> DateTimeFormatter.ofPattern("MMM d", Locale.US)
                .withZone(ZoneId.systemDefault())
                .format(instant)
        }
    }

    /**
     * The small source badge for a session by surface, or null for an "android"-born conversation
     * (the home surface). `client_surface` wins; `surface` is the fallback only when
     * `client_surface` is absent.
     */
    fun sourceBadge(clientSurface: String?, surface: String?): String? = when {
        clientSurface == "android" -> null
        // An unrecognised clientSurface yields null without consulting surface.
        clientSurface in setOf("web", "telegram", "bmc", "ios") -> clientSurface
        clientSurface == null && surface == "bmc" -> "bmc"
        else -> null
    }
}
