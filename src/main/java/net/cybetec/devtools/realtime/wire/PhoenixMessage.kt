package net.cybetec.devtools.realtime.wire

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/**
 * One Phoenix channel frame in the vsn 1.0.0 object form:
 * `{"join_ref", "ref", "topic", "event", "payload"}`. Server pushes carry null refs.
 */
@Serializable
data class PhoenixMessage(
    @SerialName("join_ref") val joinRef: String? = null,
    val ref: String? = null,
    val topic: String,
    val event: String,
    val payload: JsonObject,
)
