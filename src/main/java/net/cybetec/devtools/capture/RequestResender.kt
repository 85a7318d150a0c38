package net.cybetec.devtools.capture

import java.time.Duration
import java.time.Instant
import java.util.Base64
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import net.cybetec.devtools.core.capture.CapturedPair
import net.cybetec.devtools.core.pipeline.EntryPipeline
import net.cybetec.devtools.data.Diag
import okhttp3.Headers.Companion.toHeaders
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.internal.http.HttpMethod

/**
 * Resend (the Breakpoints panel's button and the realtime resend-request): the captured request
 * [resend] names is sent again and its answer is captured as a new pair through [pipeline].
 */
class RequestResender(
    private val store: CaptureSessionStore,
    private val pipeline: EntryPipeline,
    private val scope: CoroutineScope,
    private val http: OkHttpClient = OkHttpClient(),
) {
    fun resend(requestId: String) {
        val original = store.entries.value.firstOrNull { it.id == requestId }
            ?: return Unit.also { Diag.w("resend: no captured request $requestId") }
        scope.launch {
            val body = original.requestBodyBase64?.let { Base64.getDecoder().decode(it) }
                ?: original.requestBody?.toByteArray()
                ?: ByteArray(0).takeIf { HttpMethod.requiresRequestBody(original.method) }
            // OkHttp sets the framing and the encoding it can decode itself.
            val headers = original.requestHeaders.filterKeys { it.lowercase() !in HOP_HEADERS }
            val request = Request.Builder().url(original.url).headers(headers.toHeaders())
                .method(original.method, body?.toRequestBody()).build()
            val start = Instant.now()
            runCatching {
                http.newCall(request).execute().use { response ->
                    val bytes = response.body?.bytes() ?: ByteArray(0)
                    val end = Instant.now()
                    pipeline.enqueue(
                        CapturedPair(
                            method = original.method,
                            url = original.url,
                            host = original.host,
                            path = original.path,
                            statusCode = response.code,
                            responseSize = bytes.size.toLong(),
                            bytesSent = body?.size?.toLong() ?: 0L,
                            durationSeconds = Duration.between(start, end).toMillis() / 1000.0,
                            timestamp = end,
                            isSecure = original.isSecure,
                            contentType = response.header("Content-Type"),
                            requestHeaders = headers,
                            responseHeaders = response.headers.associate { it },
                            requestBody = original.requestBody,
                            responseBody = bytes.decodeToString(),
                            requestBodyBase64 = original.requestBodyBase64,
                        ),
                    )
                }
            }.onFailure { Diag.w("resend $requestId failed: ${it.message}") }
        }
    }

    private companion object {
        val HOP_HEADERS = setOf("host", "content-length", "transfer-encoding", "connection", "accept-encoding")
    }
}
