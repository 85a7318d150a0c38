/*
 * Narrows a request list through a chain of lazy sequence filters, each applied only when its part
 * of the state is set, then fixes the order once at the end. The helpers build picker choices from
 * the unfiltered entries.
 */
package net.cybetec.devtools.ui.traffic.model

/**
 * Filters and orders the captured traffic for the list.
 */
object TrafficFilter {

    /** Well-known verbs, listed first and in this order by [methods]. */
    private val CANONICAL_METHODS = listOf("GET", "POST", "PUT", "DELETE", "PATCH", "HEAD", "OPTIONS", "CONNECT")

    fun apply(entries: List<Request>, filter: TrafficFilterState): List<Request> {
        var result = entries.asSequence()

        // A blank or whitespace-only search adds no filter. The trimmed needle matches text fields
        // ignoring case and status as digits, so "40" matches 404, and a null status never
        // matches.
        if (filter.search.trim().isNotEmpty()) {
            val needle = filter.search.trim()
            result = result.filter { request ->
                request.url.contains(needle, ignoreCase = true) ||
                    request.host.contains(needle, ignoreCase = true) ||
                    request.path.contains(needle, ignoreCase = true) ||
                    request.method.contains(needle, ignoreCase = true) ||
                    request.status?.toString()?.contains(needle) == true
            }
        }

        if (filter.category != ContentCategory.ALL) {
            result = result.filter { it.category == filter.category }
        }

        // Null method or host means no restriction; a set value must match exactly, ignoring case.
        filter.method?.let { method ->
            result = result.filter { it.method.equals(method, ignoreCase = true) }
        }

        filter.host?.let { host ->
            result = result.filter { it.host.equals(host, ignoreCase = true) }
        }

        when (filter.secure) {
            SecureFilter.ALL -> Unit
            SecureFilter.SECURE -> result = result.filter { it.isSecure }
            SecureFilter.INSECURE -> result = result.filter { !it.isSecure }
        }

        val list = result.toList()
        // True keeps input order; false returns a reversed view of the new list.
        return if (filter.newestFirst) list else list.asReversed()
    }

    /** Distinct hosts present in [entries]. */
    fun hosts(entries: List<Request>): List<String> = entries.asSequence().map { it.host }.distinct().toList()

    /** Distinct methods present in [entries], canonical verbs first, others sorted after them. */
    fun methods(entries: List<Request>): List<String> {
        // Uppercasing merges "get" and "GET"; seen {PATCH, GET, PURGE} yields [GET, PATCH, PURGE].
        val seen = entries.map { it.method.uppercase() }.toSet()
        val canonical = CANONICAL_METHODS.filter { it in seen }
        val others = seen.filter { it !in CANONICAL_METHODS }.sorted()
        return canonical + others
    }
}
