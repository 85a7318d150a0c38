/*
 * Holds the reconnect backoff settings, in seconds, as a serializable value. The defaults are a 2
 * s base that doubles up to 120 s, with 25% jitter. The policy calls sanitized() before it uses
 * any of these fields.
 */
package net.cybetec.devtools.realtime.recovery

import kotlinx.serialization.Serializable
import kotlin.ranges.coerceIn

@Serializable
data class RealtimeRecoveryConfig(
    val enabled: Boolean = true,
    val baseDelay: Double = 2.0,
    val maxDelay: Double = 120.0,
    val multiplier: Double = 2.0,
    val jitterFraction: Double = 0.25,
) {
    // Clamps every field into a safe range; maxDelay never drops below baseDelay.
    fun sanitized(): RealtimeRecoveryConfig {
        // Base is clamped first because it is the lower bound for maxDelay; for example, 0.5
        // becomes 1.0.
        val base = baseDelay.coerceIn(1.0, 60.0)
        return RealtimeRecoveryConfig(
            enabled = enabled,
            baseDelay = base,
            maxDelay = maxDelay.coerceIn(base.coerceAtLeast(1.0), 900.0),
            multiplier = multiplier.coerceIn(1.0, 10.0),
            jitterFraction = jitterFraction.coerceIn(0.0, 0.9),
        )
    }

    companion object {
        val DEFAULT = RealtimeRecoveryConfig()
    }
}
