package net.cybetec.devtools.capture.http

import java.time.Duration
import java.time.Instant
import java.util.UUID
import net.cybetec.devtools.capture.mitm.MitmOutcome
import net.cybetec.devtools.core.capture.CapturedPair
import net.cybetec.devtools.core.pipeline.EntryPipeline

/**
 * Owns one CONNECT tunnel's envelope row in the entry pipeline.
 *
 *   open()     — enqueue the CONNECT row (status 0, sizes 0/0, duration 0). Time injected via [now].
 *   finalize() — update the row with status, duration and decision; WRITE ONCE, then report
 *                host + decision wire through [onFinalized].
 *   isFinalized — whether finalize() has already run (later calls are no-ops).
 */
class ConnectEnvelope(
    private val host: String,
    private val port: Int,
    private val pipeline: EntryPipeline,
    private val now: () -> Instant,
    val tunnelId: String = UUID.randomUUID().toString().lowercase(),
    private val onFinalized: (MitmDecisionResult) -> Unit = {}
) {
    /** Taken from [now] at construction. */
    val startTime: Instant = now()

    private var opened: Boolean = false
    private var finalized: Boolean = false

    /**
     * Enqueue the CONNECT envelope row. Idempotent: second call is a no-op.
     */
    fun open() {
        if (opened) return
        opened = true
        pipeline.enqueueEnvelope(
            CapturedPair(
                method = "CONNECT",
                url = CaptureHostAssembly.connectEnvelopeUrl(host, port),
                host = CaptureHostAssembly.bareHost(host),
                path = "/",
                statusCode = 0,
                responseSize = 0L,
                bytesSent = 0L,
                durationSeconds = 0.0,
                timestamp = startTime,
                isSecure = true,
                tunnelId = tunnelId,
                routedVia = "",
                requestId = tunnelId,
            ),
            tunnelId,
        )
    }

    /** Carries host + decision.wire back to the caller via [onFinalized]. */
    data class MitmDecisionResult(val host: String, val decisionWire: String)

    /**
     * Update the envelope row with the outcome, status code and elapsed time. WRITE ONCE:
     * calling finalize() again is a no-op.
     */
    fun finalize(
        decision: MitmOutcome,
        statusCode: Int,
        pinning: Boolean? = null,
        body: String? = null
    ) {
        if (finalized) return
        finalized = true
        val t1 = now()
        val dur = Duration.between(startTime, t1)
        val pair = CapturedPair(
            method = "CONNECT",
            url = CaptureHostAssembly.connectEnvelopeUrl(host, port),
            host = CaptureHostAssembly.bareHost(host),
            path = "/",
            statusCode = statusCode,
            responseSize = 0L,
            bytesSent = 0L,
            durationSeconds = dur.seconds + dur.nano / 1_000_000_000.0,
            timestamp = t1,
            isSecure = true,
            tunnelId = tunnelId,
            routedVia = "",
            mitmDecision = decision.wire,
            pinning = pinning,
            requestId = tunnelId,
            responseBody = body,
        )
        pipeline.update(pair, tunnelId)
        onFinalized(MitmDecisionResult(CaptureHostAssembly.bareHost(host), decision.wire))
    }

    val isFinalized: Boolean get() = finalized
}
