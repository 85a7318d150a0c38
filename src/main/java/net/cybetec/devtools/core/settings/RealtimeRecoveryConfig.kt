/*
 * Serializable recovery settings: an enabled flag plus heartbeat interval, base and maximum
 * backoff, and liveness timeout, all in milliseconds.
 */
package net.cybetec.devtools.core.settings

import kotlinx.serialization.Serializable

@Serializable
data class RealtimeRecoveryConfig(
    val enabled: Boolean = true,
    val heartbeatIntervalMs: Long = 30_000L,
    val baseBackoffMs: Long = 1_000L,
    val maxBackoffMs: Long = 30_000L,
    val livenessTimeoutMs: Long = 120_000L,
) {
    companion object {
        /**
         * Shared instance with every field at its constructor default.
         */
        val default = RealtimeRecoveryConfig()
    }
}
