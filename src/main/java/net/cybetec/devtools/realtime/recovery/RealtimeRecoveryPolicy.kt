/*
 * Turns a retry attempt into a decision. It stops when recovery is disabled or the attempt's
 * generation is no longer current; otherwise it retries after an exponential backoff in
 * milliseconds. Both functions sanitize the config themselves.
 */
package net.cybetec.devtools.realtime.recovery

import kotlin.math.max
import kotlin.math.pow
import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceIn

object RealtimeRecoveryPolicy {

    sealed interface Decision {
        data class Retry(val attempt: Int, val delayMs: Long) : Decision
        data class Stop(val reason: StopReason) : Decision
    }

    enum class StopReason { DISABLED, SUPERSEDED }

    const val MIN_DELAY_FLOOR_MS = 1_000L

    fun decide(
        attempt: Int,
        currentGeneration: Long,
        attemptGeneration: Long,
        config: RealtimeRecoveryConfig,
        jitter: Double = Math.random(),
    ): Decision {
        val cfg = config.sanitized()
        if (!cfg.enabled) return Decision.Stop(StopReason.DISABLED)
        // An attempt issued under any other generation is stopped, not retried.
        if (attemptGeneration != currentGeneration) return Decision.Stop(StopReason.SUPERSEDED)
        return Decision.Retry(attempt, backoffMs(attempt, cfg, jitter))
    }

    // base * multiplier^(attempt-1), capped at maxDelay, minus up to
    // jitterFraction of itself (remove-only jitter => result never exceeds the cap).
    fun backoffMs(attempt: Int, config: RealtimeRecoveryConfig, jitter: Double): Long {
        val cfg = config.sanitized()
        // Attempts of 1 or less use exponent 0, so the first retry waits baseDelay.
        val exp = (attempt - 1).coerceAtLeast(0)
        val raw = (cfg.baseDelay * cfg.multiplier.pow(exp.toDouble())).coerceIn(cfg.baseDelay, cfg.maxDelay)
        val jittered = raw - cfg.jitterFraction * raw * jitter.coerceIn(0.0, 1.0)
        // With the defaults, attempt 3 gives 2·2² = 8 s; jitter 1.0 removes 25%, so the wait is
        // 6000 ms. The 1000 ms floor applies only when jitter pulls a small delay below 1 s.
        return max((jittered * 1000.0).toLong(), MIN_DELAY_FLOOR_MS)
    }
}
