package net.cybetec.devtools.control.block

import java.util.Locale

/**
 * HTTP/1.1 framing for a synthetic mock/block response.
 *
 * Every synthetic body carries an exact `Content-Length` plus an explicit
 * `Connection: keep-alive`, so the client can tell where the body ends on a reused connection.
 */
object SyntheticResponseFraming {

    /**
     * Build a complete synthetic response: the framed head followed by [body]. [extraHeaders] are
     * additional headers; `Content-Type` / `Content-Length` / `Connection` / `Transfer-Encoding`
     * and `x-cybetec-*` headers from it are dropped, since this helper owns them.
     */
    fun synthesizeResponse(
        status: Int,
        contentType: String,
        body: String,
        extraHeaders: Map<String, String> = emptyMap(),
    ): ByteArray {
        val reason = reasonPhrase(status)
        // 204 and 304 never carry a body, so neither the body nor a Content-Length is written.
        val bodiless = status == 204 || status == 304
        val bodyBytes = if (bodiless) ByteArray(0) else body.toByteArray(Charsets.UTF_8)
        val sb = StringBuilder()
        sb.append("HTTP/1.1 ").append(status).append(' ').append(reason).append("\r\n")
        sb.append("Content-Type: ").append(contentType).append("\r\n")
        // Content-Length counts UTF-8 bytes, not characters: a body of "é" is one char but two
        // bytes, so the header reads 2.
        if (!bodiless) sb.append("Content-Length: ").append(bodyBytes.size).append("\r\n")
        for ((name, value) in extraHeaders) {
            // Locale.ROOT makes the reserved-name match case-insensitive and independent of the
            // device locale, so "Content-Type" and "CONTENT-TYPE" are both dropped.
            val lower = name.lowercase(Locale.ROOT)
            if (lower in RESERVED) continue
            if (lower.startsWith("x-cybetec-")) continue
            sb.append(name).append(": ").append(value).append("\r\n")
        }
        // Always written last and ends the head with the blank line, so any caller-supplied
        // Connection is replaced rather than duplicated.
        sb.append("Connection: keep-alive\r\n\r\n")
        // The head is encoded separately and the body bytes are appended as is, matching the
        // length written above.
        return sb.toString().toByteArray(Charsets.UTF_8) + bodyBytes
    }

    /** Canonical reason phrase for [status], falling back to a generic phrase per status class. */
    fun reasonPhrase(status: Int): String = when (status) {
        200 -> "OK"
        201 -> "Created"
        202 -> "Accepted"
        204 -> "No Content"
        301 -> "Moved Permanently"
        302 -> "Found"
        304 -> "Not Modified"
        400 -> "Bad Request"
        401 -> "Unauthorized"
        403 -> "Forbidden"
        404 -> "Not Found"
        429 -> "Too Many Requests"
        451 -> "Unavailable For Legal Reasons"
        418 -> "I'm a Teapot"
        500 -> "Internal Server Error"
        502 -> "Bad Gateway"
        503 -> "Service Unavailable"
        else -> when (status) {
            in 200..299 -> "OK"
            in 300..399 -> "Redirect"
            in 400..499 -> "Client Error"
            else -> "Server Error"
        }
    }

    /** Headers dropped from [extraHeaders] because this helper owns them. */
    private val RESERVED = setOf("content-type", "content-length", "connection", "transfer-encoding")
}
