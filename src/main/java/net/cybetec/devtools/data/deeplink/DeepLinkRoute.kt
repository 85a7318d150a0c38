/*
 * Turns a link string into one of a fixed set of route values. It parses the link as a URI,
 * reduces it to a list of decoded path segments, and compares that list against fixed patterns in
 * order. The query and fragment are split into key/value maps, and the same percent decoder
 * handles both segments and pair values.
 */
package net.cybetec.devtools.data.deeplink

/**
 * App links may arrive as a custom scheme (`cybetec-devtools://`) or as
 * HTTP(S) links. Both are parsed into typed routes.
 */
sealed interface DeepLinkRoute {
    data object Home : DeepLinkRoute
    data object Setup : DeepLinkRoute
    data object SetupCert : DeepLinkRoute
    data object Settings : DeepLinkRoute
    data object Account : DeepLinkRoute
    data object Network : DeepLinkRoute
    data class BusyBro(val threadId: String?) : DeepLinkRoute
    data class Device(val uuid: String) : DeepLinkRoute
    data class Request(val entryId: String) : DeepLinkRoute
    data class Auth(val token: String, val next: String?) : DeepLinkRoute
    data class Federation(val code: String, val verifier: String?) : DeepLinkRoute
    data object Pac : DeepLinkRoute {
        override fun toString(): String = ""
    }

    companion object {
        /**
         * Parse a string deep link into a [DeepLinkRoute], or null when it
         * matches no known route.
         *
         * For HTTP(S) links a leading `app` path segment is skipped; for the
         * custom scheme the host counts as the first path segment.
         */
        fun parse(raw: String): DeepLinkRoute? {
            // A string that java.net.URI rejects makes parse return null instead of throwing.
            val url = try {
                java.net.URI(raw.trim())
            } catch (_: Exception) {
                return null
            }
            // A link without a scheme is rejected, and lowercasing lets HTTPS match.
            val scheme = url.scheme?.lowercase() ?: return null
            val parts = when (scheme) {
                "https", "http" -> {
                    pathSegments(url.rawPath).toMutableList().apply {
                        if (firstOrNull() == "app") removeAt(0)
                    }
                }
                "cybetec-devtools", "" -> {
                    listOfNotNull(url.host?.takeIf { it.isNotEmpty() }) +
                        pathSegments(url.rawPath)
                }
                else -> return null
            }

            val query = parsePairs(url.rawQuery)
            val fragment = parsePairs(url.rawFragment)

            // These are exact list comparisons, so a list with extra segments such as [setup, x]
            // falls through to null. An empty list, as from a bare host, maps to Home.
            if (parts.isEmpty() || parts == listOf("home")) return Home
            if (parts == listOf("setup")) return Setup
            if (parts == listOf("setup", "cert")) return SetupCert
            if (parts == listOf("settings")) return Settings
            if (parts == listOf("")) return Pac
            if (parts == listOf("account")) return Account
            if (parts == listOf("network")) return Network
            if (parts == listOf("busybro")) return BusyBro(query["thread"]?.takeIf { it.isNotEmpty() })
            if (parts == listOf("auth", "log-in")) {
                // A missing or empty token rejects the whole link instead of producing an Auth
                // route without one.
                val token = query["token"]?.takeIf { it.isNotEmpty() } ?: return null
                return Auth(token, query["next"]?.takeIf { it.isNotEmpty() })
            }
            if (parts == listOf("auth", "federation")) {
                val code = query["code"]?.takeIf { it.isNotEmpty() } ?: return null
                // The code comes from the query and the verifier from the fragment, as in
                // ?code=c#fed_verifier=v.
                return Federation(code, fragment["fed_verifier"]?.takeIf { it.isNotEmpty() })
            }
            // Device and Request need exactly two segments, and the id has already been
            // percent-decoded.
            if (parts.size == 2 && parts[0] == "device" && parts[1].isNotEmpty()) return Device(parts[1])
            if (parts.size == 2 && parts[0] == "request" && parts[1].isNotEmpty()) return Request(parts[1])
            return null
        }

        /**
         * Empty pieces are dropped, so /a//b/ gives [a, b]. Decoding happens after the split, so a
         * %2F stays inside its segment.
         */
        private fun pathSegments(rawPath: String?): List<String> {
            val path = rawPath.orEmpty()
            return path.split('/')
                .filter { it.isNotEmpty() }
                .map { decode(it) }
        }

        private fun parsePairs(raw: String?): Map<String, String> {
            if (raw.isNullOrEmpty()) return emptyMap()
            val out = LinkedHashMap<String, String>()
            for (pair in raw.split('&')) {
                if (pair.isEmpty()) continue
                val eq = pair.indexOf('=')
                val key = (if (eq >= 0) pair.substring(0, eq) else pair)
                // A pair without '=' gets an empty value, which the route checks treat as absent.
                val value = (if (eq >= 0) pair.substring(eq + 1) else "")
                // The first occurrence of a key wins.
                val decodedKey = decode(key)
                if (!out.containsKey(decodedKey)) out[decodedKey] = decode(value)
            }
            return out
        }

        /**
         * Escapes are gathered as bytes and decoded as UTF-8 once, so %C3%A9 becomes one
         * character, and '+' is left unchanged.
         */
        private fun decode(s: String): String {
            if (!s.contains('%')) return s
            val bytes = ArrayList<Byte>(s.length)
            var i = 0
            while (i < s.length) {
                val c = s[i]
                if (c == '%' && i + 2 < s.length) {
                    val hi = Character.digit(s[i + 1], 16)
                    val lo = Character.digit(s[i + 2], 16)
                    // A '%' that is not followed by two hex digits is kept as is.
                    if (hi >= 0 && lo >= 0) {
                        bytes.add(((hi shl 4) or lo).toByte())
                        i += 3
                        continue
                    }
                }
                bytes.addAll(c.toString().toByteArray(Charsets.UTF_8).toTypedArray())
                i += 1
            }
            return String(bytes.toByteArray(), Charsets.UTF_8)
        }
    }
}
