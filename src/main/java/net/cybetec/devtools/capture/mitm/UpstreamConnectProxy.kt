package net.cybetec.devtools.capture.mitm

import java.io.IOException
import java.io.InputStream
import java.net.InetSocketAddress
import java.net.Socket

/**
 * Opens a raw TCP socket to the real target through an upstream HTTP
 * forward proxy via `CONNECT`. The returned socket is already tunnelled to
 * the target.
 *
 * This is a plain blocking socket, never a `java.net.Proxy`: every new socket
 * is handed to [protect] before it connects.
 */
class UpstreamConnectProxy(
    /** Invoked on each new socket before it connects. */
    private val protect: (Socket) -> Unit,
) {
    /**
     * Dial [targetHost]:[targetPort] via the upstream proxy. Throws
     * [IOException] if the CONNECT fails or the proxy doesn't answer 200.
     */
    @Throws(IOException::class)
    fun dial(
        proxyHost: String,
        proxyPort: Int,
        targetHost: String,
        targetPort: Int,
        basicAuthHeader: String?,
        connectTimeoutMs: Int = 15_000,
    ): Socket {
        val socket = Socket()
        // Must run before connect so the socket is handled before any traffic leaves it.
        protect(socket)
        socket.connect(InetSocketAddress(proxyHost, proxyPort), connectTimeoutMs)
        socket.getOutputStream().apply {
            write(buildConnectRequest(targetHost, targetPort, basicAuthHeader))
            flush()
        }
        // Reading one byte at a time consumes nothing past the blank line. Tunnelled bytes stay
        // unread on the socket for the caller.
        val status = readHeaderBlock(socket.getInputStream())
        val statusCode = parseStatus(status.substringBefore("\r\n"))
        // A status line that does not parse gives null and fails here too. The socket is closed
        // before throwing so it does not leak.
        if (statusCode != 200) {
            runCatching { socket.close() }
            throw IOException("upstream proxy CONNECT failed: ${status.substringBefore("\r\n")}")
        }
        return socket
    }

    companion object {
        const val USER_AGENT: String =
            "CybetecHelper/1.0 CFNetwork/1568.200.51 Darwin/24.0.0"

        fun buildConnectRequest(
            targetHost: String,
            targetPort: Int,
            basicAuthHeader: String?,
        ): ByteArray {
            // Line breaks in these values would inject extra request lines.
            require('\r' !in targetHost && '\n' !in targetHost) { "invalid target host" }
            require(basicAuthHeader == null || ('\r' !in basicAuthHeader && '\n' !in basicAuthHeader)) {
                "invalid proxy authorization"
            }
            return buildString {
                append("CONNECT $targetHost:$targetPort HTTP/1.1\r\n")
                append("Host: $targetHost:$targetPort\r\n")
                append("User-Agent: $USER_AGENT\r\n")
                append("Proxy-Connection: keep-alive\r\n")
                append("Connection: keep-alive\r\n")
                if (basicAuthHeader != null) append("Proxy-Authorization: $basicAuthHeader\r\n")
                append("\r\n")
            }.toByteArray(Charsets.ISO_8859_1)
        }

        /** `HTTP/1.1 200 Connection Established` -> 200. */
        fun parseStatus(statusLine: String): Int? =
            statusLine.trim().split(' ').getOrNull(1)?.toIntOrNull()

        /** Read one CRLF CRLF-terminated header block off the stream. */
        @Throws(IOException::class)
        fun readHeaderBlock(input: InputStream, cap: Int = 8192): String {
            val sb = StringBuilder()
            // Holds the last four bytes read, because shifting left by 8 drops the oldest.
            // 0x0D0A0D0A is CR LF CR LF.
            var lastFour = 0
            // Stops at cap chars or at end of stream and returns whatever was read, with or
            // without the terminator.
            while (sb.length < cap) {
                val ch = input.read()
                if (ch < 0) break
                sb.append(ch.toChar())
                lastFour = (lastFour shl 8) or (ch and 0xFF)
                if (lastFour == 0x0D0A0D0A) break
            }
            return sb.toString()
        }
    }
}
