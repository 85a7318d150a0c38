package net.cybetec.devtools.core.capture

import java.time.Instant

/**
 * A single captured request/response pair.
 */
data class CapturedPair(
    val method: String,
    val url: String,
    val host: String,
    val path: String,
    val statusCode: Int,
    val responseSize: Long,
    val bytesSent: Long,
    /** Duration in seconds. */
    val durationSeconds: Double,
    /** Capture timestamp. */
    val timestamp: Instant,
    val isSecure: Boolean,
    // Optional detail fields
    val contentType: String? = null,
    val requestHeaders: Map<String, String>? = null,
    val responseHeaders: Map<String, String>? = null,
    // Optional body content
    val requestBody: String? = null,
    val responseBody: String? = null,
    // Optional body bytes, base64-encoded
    val requestBodyBase64: String? = null,
    val responseBodyBase64: String? = null,

    // Pipeline context
    /** The channel this pair was routed through. */
    val routedVia: String? = null,
    val tunnelId: String? = null,
    val mitmDecision: String? = null,
    val pinning: Boolean? = null,
    /** Populated when a blocking rule fired. */
    val blocked: BlockedOutcome? = null,

    // Script execution
    val scriptRan: List<String>? = null,
    val scriptError: String? = null,
    val scriptTrace: List<String>? = null,

    val requestId: String? = null,
)
