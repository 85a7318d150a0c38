package net.cybetec.devtools.ui.traffic.model

import java.time.Instant
import net.cybetec.devtools.core.capture.CapturedPair
import net.cybetec.devtools.data.NetworkRequestStatInput

/**
 * The row the Traffic timeline renders, built from a [CapturedPair].
 */
data class Request(
    val id: String,
    val method: String,
    val url: String,
    val host: String,
    val path: String,
    val status: Int?,
    val responseSize: Long,
    val bytesSent: Long,
    val durationSeconds: Double,
    val timestamp: Instant,
    val isSecure: Boolean,
    val contentType: String?,
    val requestHeaders: Map<String, String>,
    val responseHeaders: Map<String, String>,
    val requestBody: String? = null,
    val responseBody: String? = null,
    /** Base64 of the raw request body, if any. */
    val requestBodyBase64: String? = null,
    val responseBodyBase64: String? = null,
    /** True for rows created by Replay. */
    val resent: Boolean = false,
    /** Set for HTTPS CONNECT tunnel rows. */
    val tunnelId: String? = null,
    /** Route the request was sent through, if any. */
    val routedVia: String? = null,
    /** MITM decision; null for non-MITM rows. */
    val mitmDecision: String? = null,
    /** Set when a block/mock rule intercepted this. */
    val blocked: BlockedInfo? = null,
    /** Ids of scripts that ran on this pair. */
    val scriptRan: List<String> = emptyList(),
    /** Script error message, or null. */
    val scriptError: String? = null,
    /** Per-script trace records. */
    val scriptTrace: List<String> = emptyList(),
    /** Fields scrubbed from this entry's stored pair; empty if none. */
    val sanitized: List<String> = emptyList(),
) : NetworkRequestStatInput {

    /**
     * from() never sets resent or sanitized, so projected rows keep false and an empty list. Null
     * header maps and script lists become empty, so readers never see null there. A status of 0 or
     * below becomes null; for example 0 is stored as no status, and a CONNECT row with no status
     * then counts as isEncryptedHttps.
     */
    companion object {
        // Host key for rows captured without a host.
        const val UNKNOWN_HOST = "unknown"

        /**
         * Project a [CapturedPair] into a [Request] with the given [Request.id].
         */
        fun from(pair: CapturedPair, id: String): Request = Request(
            id = id,
            method = pair.method,
            url = pair.url,
            // Blank hosts share one canonical key.
            host = pair.host.ifEmpty { UNKNOWN_HOST },
            path = pair.path,
            // Non-positive codes are stored as no status.
            status = pair.statusCode.takeIf { it > 0 },
            responseSize = pair.responseSize,
            bytesSent = pair.bytesSent,
            durationSeconds = pair.durationSeconds,
            timestamp = pair.timestamp,
            isSecure = pair.isSecure,
            contentType = pair.contentType,
            requestHeaders = pair.requestHeaders ?: emptyMap(),
            responseHeaders = pair.responseHeaders ?: emptyMap(),
            requestBody = pair.requestBody,
            responseBody = pair.responseBody,
            requestBodyBase64 = pair.requestBodyBase64,
            responseBodyBase64 = pair.responseBodyBase64,
            tunnelId = pair.tunnelId,
            routedVia = pair.routedVia,
            mitmDecision = pair.mitmDecision,
            blocked = pair.blocked?.let { BlockedInfo(it.action, it.matchedPattern) },
            scriptRan = pair.scriptRan ?: emptyList(),
            scriptError = pair.scriptError,
            scriptTrace = pair.scriptTrace ?: emptyList(),
        )
    }

    // Derived from [contentType].
    val category: ContentCategory get() = ContentCategory.fromContentType(contentType)
    /**
     * Null whenever the captured code was not positive, so stats see missing statuses as null
     * rather than 0.
     */
    override val statusCode: Int? get() = status
    override val responseByteCount: Long get() = responseSize
    /**
     * Recomputed from contentType on every read, so it always matches the current content type.
     */
    override val categoryKey: String get() = category.key
    /**
     * from() already replaces an empty host, but rows built directly through the constructor may
     * still have one. This fallback gives them the same UNKNOWN_HOST key.
     */
    override val hostKey: String get() = host.ifEmpty { UNKNOWN_HOST }

    /**
     * True for an HTTPS CONNECT tunnel with no status, i.e. opaque encrypted traffic.
     */
    val isEncryptedHttps: Boolean
        get() = isSecure && method.equals("CONNECT", ignoreCase = true) && status == null

    /** Display path: blank paths render as "/" instead of nothing. */
    val displayPath: String get() = path.ifEmpty { "/" }
}
