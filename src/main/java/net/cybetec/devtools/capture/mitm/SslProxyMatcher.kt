package net.cybetec.devtools.capture.mitm

import java.util.Locale

/**
 * Host matcher for the SSL-proxying host list.
 *
 * Entries may be an exact host (`api.example.com`) or a wildcard
 * (`*.example.com`). The wildcard covers the bare parent (`example.com`) and any
 * subdomain (`a.example.com`) but not an unrelated host that merely shares a
 * suffix (`badexample.com`). Host and pattern are trimmed and compared
 * case-insensitively.
 */
object SslProxyMatcher {

    /** True when [host] is covered by the single [pattern] (exact or `*.` wildcard). */
    fun matches(host: String, pattern: String): Boolean {
        val h = host.trim().lowercase(Locale.ROOT)
        val p = pattern.trim().lowercase(Locale.ROOT)
        if (h.isEmpty() || p.isEmpty()) return false
        return if (p.startsWith("*.")) {
            // For "*.example.com" the suffix is "example.com": "a.example.com" matches via
            // ".example.com", and "badexample.com" does not.
            val suffix = p.substring(2)
            // A bare "*." never matches, so it cannot cover every host.
            if (suffix.isEmpty()) false
            else h == suffix || h.endsWith(".$suffix")
        } else {
            // A pattern without "*." needs an exact match, so "*" alone only matches the literal
            // host "*".
            h == p
        }
    }

    /** True when [host] is covered by any pattern in [patterns]. */
    fun matches(host: String, patterns: Iterable<String>): Boolean =
        patterns.any { matches(host, it) }
}
