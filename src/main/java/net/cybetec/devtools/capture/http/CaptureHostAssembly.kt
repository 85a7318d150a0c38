package net.cybetec.devtools.capture.http

/** Capture-boundary host/URL assembly — pure JVM, unit-testable. */
object CaptureHostAssembly {

    /** A 'host' is poisoned if it's a literal null-ish string. Null, blank, "null", "(null)",
     *  "<null>", and "nil" are all treated as poisoned — none are real hostnames. */
    fun isPoisonedHost(host: String?): Boolean {
        if (host == null) return true
        val t = host.trim()
        if (t.isEmpty()) return true
        if (t.contains("(null)") || t.contains("<null>")) return true
        return when (t.lowercase()) {
            "null", "nil" -> true
            else -> false
        }
    }

    /** Strip a port; keep brackets for IPv6 authority ([::1]:443 → [::1]); strip for IPv4/bare.
     *  Does NOT treat an unbracketed multi-colon string (bare IPv6) as host:port. */
    fun bareHost(host: String): String {
        val t = host.trim()
        if (t.isEmpty()) return t
        if (t.startsWith("[")) {
            val close = t.indexOf(']')
            if (close < 0) return t
            val rest = t.substring(close + 1)
            if (rest.startsWith(":")) {
                val portPart = rest.substring(1)
                if (portPart.all { it.isDigit() }) return if (portPart.isNotEmpty()) t.substring(0, close + 1) else t
            }
            return t
        }
        val colonCount = t.count { it == ':' }
        if (colonCount == 1) {
            val idx = t.lastIndexOf(':')
            val portPart = t.substring(idx + 1)
            if (portPart.isNotEmpty() && portPart.all { it.isDigit() }) {
                return if (idx > 0) t.substring(0, idx) else t
            }
        }
        return t
    }

    /** Clean candidate host; if it is null or poisoned, fall back to the trimmed [fallbackIp],
     *  or "unknown" when that is null/blank. */
    fun sanitizedHost(candidate: String?, fallbackIp: String?): String {
        val c = candidate?.let { bareHost(it) }
        if (c != null && !isPoisonedHost(c)) return c
        val f = fallbackIp?.trim().orEmpty()
        return f.ifEmpty { "unknown" }
    }

    /** CONNECT envelope request URL: https://host:port (bare host). */
    fun connectEnvelopeUrl(host: String, port: Int): String = "https://${bareHost(host)}:$port"

    /** MITM request URL from MITM path — always https. */
    fun mitmRequestUrl(host: String, path: String): String = "https://${bareHost(host)}$path"

    /**
     * Transport-aware request URL.
     *   scheme = https when isSecure, else http
     *   port   = omitted from URL when == scheme default (443/80); included otherwise
     *   host via bareHost (port stripped)
     */
    fun requestUrl(isSecure: Boolean, host: String, port: Int, path: String): String {
        val bare = bareHost(host)
        val defaultPort = if (isSecure) 443 else 80
        val scheme = if (isSecure) "https" else "http"
        return if (port == defaultPort) "$scheme://$bare$path" else "$scheme://$bare:$port$path"
    }
}
