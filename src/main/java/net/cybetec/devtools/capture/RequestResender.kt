/*
 * Sends a request again by its id and feeds the answer to the capture pipeline as a fresh captured
 * pair. The request comes from the store's feed when a row has that id. Otherwise the held
 * callback supplies a url and raw HTTP text, and parse turns those into the same Outgoing shape.
 * The send runs in the given scope with its own OkHttp client, and failures are logged, not
 * thrown.
 */
package net.cybetec.devtools.capture

import java.time.Duration
import java.time.Instant
import java.util.Base64
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import net.cybetec.devtools.capture.http.Http1MessageParser
import net.cybetec.devtools.core.capture.CapturedPair
import net.cybetec.devtools.core.pipeline.EntryPipeline
import net.cybetec.devtools.data.Diag
import okhttp3.Headers.Companion.toHeaders
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.internal.http.HttpMethod

/**
 * Resend (the Breakpoints panel's button and the realtime resend-request): the request that a feed
 * row, or else a request held at a breakpoint ([held]: its url and raw HTTP), carries is sent again
 * and its answer is captured as a new pair through [pipeline]. A held request stays held.
 */
class RequestResender(
    private val store: CaptureSessionStore,
    private val pipeline: EntryPipeline,
    private val scope: CoroutineScope,
    private val held: (String) -> Pair<String, String>? = { null },
    private val http: OkHttpClient = OkHttpClient(),
) {
    // The shape both sources share, where a null body means no request body.
    private class Outgoing(
        val method: String, val url: String, val host: String, val path: String, val isSecure: Boolean,
        val headers: Map<String, String>, val body: ByteArray?,
    )

    fun resend(requestId: String) {
        /**
         * A base64 body takes priority over the text body, and the text body is encoded as UTF-8.
         */
        val original = store.entries.value.firstOrNull { it.id == requestId }?.let {
            Outgoing(it.method, it.url, it.host, it.path, it.isSecure, it.requestHeaders,
                it.requestBodyBase64?.let(Base64.getDecoder()::decode) ?: it.requestBody?.toByteArray())
        } ?: held(requestId)?.let { (url, raw) -> parse(url, raw) }
            ?: return Unit.also { Diag.w("resend: no captured or held request $requestId") }
        scope.launch {
            // A request with no body still gets an empty one when its method needs a body, such as
            // POST or PUT, because OkHttp's builder rejects those methods with a null body.
            val body = original.body ?: ByteArray(0).takeIf { HttpMethod.requiresRequestBody(original.method) }
            // OkHttp sets the framing and the encoding it can decode itself.
            val headers = original.headers.filterKeys { it.lowercase() !in HOP_HEADERS }
            val request = Request.Builder().url(original.url).headers(headers.toHeaders())
                .method(original.method, body?.toRequestBody()).build()
            // Timing starts before execute and ends after the body is fully read. For example,
            // 1250 ms becomes a durationSeconds of 1.25.
            val start = Instant.now()
            runCatching {
                http.newCall(request).execute().use { response ->
                    val bytes = response.body?.bytes() ?: ByteArray(0)
                    val end = Instant.now()
                    // requestHeaders records the filtered headers that were actually sent. In
                    // responseHeaders a repeated header name keeps only its last value.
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
                            requestBody = body?.decodeToString(),
                            responseBody = bytes.decodeToString(),
                        ),
                    )
                }
            }.onFailure { Diag.w("resend $requestId failed: ${it.message}") }
        }
    }

    /** A held request's raw HTTP, sent to the url it was held for. */
    private fun parse(url: String, raw: String): Outgoing? {
        // A url OkHttp can't parse, or raw text that yields no complete request even after finish,
        // gives null, and resend then only logs.
        val target = url.toHttpUrlOrNull() ?: return null
        // ISO-8859-1 turns each char below 256 into exactly one byte, so text decoded the same way
        // gives back its original bytes.
        val bytes = raw.toByteArray(Charsets.ISO_8859_1)
        // feed returns the messages completed so far, and finish is asked only when feed completed
        // none, as with a body that ends at close.
        val m = Http1MessageParser(isRequest = true).let { p -> p.feed(bytes).firstOrNull() ?: p.finish().firstOrNull() } ?: return null
        val path = target.encodedPath + (target.encodedQuery?.let { "?$it" } ?: "")
        // The method is the first word of the request line, so "GET /a HTTP/1.1" gives GET. Host,
        // path and scheme come from the url, and an empty body becomes null.
        return Outgoing(m.firstLine.substringBefore(' '), url, target.host, path, target.isHttps, m.headers, m.body.takeIf { it.isNotEmpty() })
    }

    private companion object {
        val HOP_HEADERS = setOf("host", "content-length", "transfer-encoding", "connection", "accept-encoding")
    }
}
