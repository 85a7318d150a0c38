/*
 * Holds one logged HTTP request and its response as a kotlinx.serialization data record. Method,
 * address, status, sizes, duration, time and security flag are required; headers, bodies, routing,
 * script and interception details are optional.
 */
package net.cybetec.devtools.data

import java.time.Instant
import kotlinx.serialization.Serializable

/**
 * Each property after isSecure defaults to null, so decoding accepts input that lacks them.
 * timestamp names Iso8601InstantSerializer because java.time.Instant has no built-in kotlinx
 * serializer.
 */
@Serializable
data class TrafficLogEntry(
    val method: String,
    val url: String,
    val host: String,
    val path: String,
    val statusCode: Int,
    val responseSize: Long,
    val bytesSent: Long,
    val duration: Double,
    @Serializable(with = Iso8601InstantSerializer::class)
    val timestamp: Instant,
    val isSecure: Boolean,
    val contentType: String? = null,
    val requestHeaders: Map<String, String>? = null,
    val responseHeaders: Map<String, String>? = null,
    val requestBody: String? = null,
    val responseBody: String? = null,
    val requestBodyBase64: String? = null,
    val responseBodyBase64: String? = null,
    val resent: Boolean? = null,
    val tunnelId: String? = null,
    val pinning: Boolean? = null,
    val routedVia: String? = null,
    val deviceCountry: String? = null,
    val egressCountry: String? = null,
    val os: String? = null,
    val source: String? = null,
    val blocked: Blocked? = null,
    val scriptRan: List<String>? = null,
    val scriptError: String? = null,
    val scriptTrace: List<String>? = null,
    val sanitized: List<String>? = null,
    val mitmDecision: String? = null,
    val mitmFailureShape: String? = null,
    val mitmReason: String? = null
)
