package net.cybetec.devtools.data

import java.time.Instant

/**
 * Reported `online = false` when [online] is false, or when the last heartbeat is in
 * the future or older than [HeartbeatCadence.ONLINE_STALENESS_MS].
 */
fun isOnline(online: Boolean, lastHeartbeatAt: Instant, now: Instant = Instant.now()): Boolean {
    if (!online) return false
    val age = now.toEpochMilli() - lastHeartbeatAt.toEpochMilli()
    // A heartbeat stamped in the future gives a negative age and counts as offline, as does one
    // older than 120 s.
    return age in 0L..HeartbeatCadence.ONLINE_STALENESS_MS
}
