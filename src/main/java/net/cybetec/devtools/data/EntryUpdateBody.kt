package net.cybetec.devtools.data

import java.time.Instant
import kotlinx.serialization.Serializable

/**
 * Typed request body of a live-log entry update: the entry's timestamp
 * (ISO 8601) and its payload.
 */
@Serializable
internal data class EntryUpdateBody(
  @Serializable(with = Iso8601InstantSerializer::class)
  val ts: Instant,
  val payload: TrafficLogEntry,
)
