package net.cybetec.devtools.capture.ip

/**
 * Formats a 16-byte IPv6 address as a human-readable string per RFC 5952.
 *
 * Rules implemented:
 *  - Lowercase hex, leading zeros stripped from each group.
 *  - Longest run of ≥ 2 consecutive zero groups replaced by "::".
 *  - When the zero run length is 1, no "::" is emitted (RFC 5952 §4.2.2).
 *  - Ties broken in favour of the first (leftmost) run.
 */
object Ipv6Address {
    fun format(bytes: ByteArray): String {
        // A wrong length throws IllegalArgumentException, not IOException.
        require(bytes.size == 16) { "IPv6 address must be 16 bytes, got ${bytes.size}" }

        // Read as 8 groups of 16 bits
        val groups = IntArray(8) { i ->
            ((bytes[i * 2].toInt() and 0xFF) shl 8) or (bytes[i * 2 + 1].toInt() and 0xFF)
        }

        // Find the longest run of consecutive zeros (minimum length 2 for compression)
        var bestStart = -1
        var bestLen = 0
        var curStart = -1
        var curLen = 0

        for (i in groups.indices) {
            if (groups[i] == 0) {
                if (curStart < 0) curStart = i
                curLen++
                if (curLen > bestLen) {
                    bestStart = curStart
                    bestLen = curLen
                }
            } else {
                curStart = -1
                curLen = 0
            }
        }

        // Only compress runs of 2 or more (single zero group is not compressed per RFC 5952)
        val compressStart = if (bestLen >= 2) bestStart else -1
        // A compressStart of -1 never matches an index, so nothing is compressed.
        val compressLen = if (bestLen >= 2) bestLen else 0

        return buildString {
            var i = 0
            while (i < 8) {
                if (i == compressStart) {
                    append("::")
                    i += compressLen
                    continue
                }
                // No separator is added right after "::", e.g. 2001:db8:0:0:0:0:0:1 becomes
                // "2001:db8::1", and all zeros become "::".
                if (isNotEmpty() && last() != ':') append(':')
                // Radix-16 toString gives lowercase hex without leading zeros.
                append(groups[i].toString(16))
                i++
            }
        }
    }
}
