package net.cybetec.devtools.core.realtime

/** Presence payload tracked on the device topic. */
data class PresencePayload(
    val deviceUuid: String,
    val source: String,
)
