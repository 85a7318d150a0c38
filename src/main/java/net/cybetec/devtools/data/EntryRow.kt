package net.cybetec.devtools.data

import java.time.Instant
import kotlinx.serialization.Serializable

/**
 * One row of a batch upload: the entry's routing envelope around its
 * `payload`.
 *
 * - `request_id`: the entry's request id.
 * - `device_uuid`: the originating device UUID.
 * - `ts`: the entry timestamp as ISO 8601.
 * - `kind`: the entry kind tag.
 * - `payload`: the log entry itself.
 */
@Serializable
internal data class EntryRow(
  val request_id: String,
  val device_uuid: String,
  @Serializable(with = Iso8601InstantSerializer::class)
  val ts: Instant,
  val kind: String,
  val payload: TrafficLogEntry,
)
