package net.cybetec.devtools.data

/**
 * Cheap size estimate of a [TrafficLogEntry] for the stream buffer's byte bound: the lengths of its
 * strings (UTF-16 chars, about one byte each for the usual ASCII traffic) plus a fixed overhead for
 * the keys and scalar fields. It never encodes the entry.
 */
internal object TrafficLogEntrySize {
    private const val FIXED_OVERHEAD = 512

    fun estimatedBytes(e: TrafficLogEntry): Int {
        var n = FIXED_OVERHEAD.toLong()
        n += e.url.length + e.host.length + e.path.length + e.method.length
        n += len(e.contentType) + len(e.requestBody) + len(e.responseBody)
        n += len(e.requestBodyBase64) + len(e.responseBodyBase64)
        n += headers(e.requestHeaders) + headers(e.responseHeaders)
        n += len(e.scriptError) + list(e.scriptRan) + list(e.scriptTrace) + list(e.sanitized)
        n += len(e.blocked?.matchedPattern) + len(e.mitmReason)
        return n.coerceAtMost(Int.MAX_VALUE.toLong()).toInt()
    }

    private fun len(s: String?): Int = s?.length ?: 0

    private fun headers(h: Map<String, String>?): Long =
        h?.entries?.sumOf { (it.key.length + it.value.length + 6).toLong() } ?: 0L

    private fun list(l: List<String>?): Long = l?.sumOf { (it.length + 3).toLong() } ?: 0L
}
