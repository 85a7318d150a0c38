package net.cybetec.devtools.data

/**
 * Pure, incrementally-updatable aggregates over the captured-request set:
 * each recorded request updates the counts without recounting the whole set.
 */
class NetworkRequestStats {
    /** Total captured requests. */
    var totalCount: Int = 0
        private set

    /** Requests with a 2xx status. */
    var successCount: Int = 0
        private set

    /** Requests with a 4xx+ status. */
    var failCount: Int = 0
        private set

    /** Sum of captured response body bytes. */
    var totalBytes: Long = 0
        private set

    /**
     * Insertion order is kept, so categories() lists keys in first-recorded order.
     */
    private val categoryCounts = LinkedHashMap<String, Int>()
    private val hostCounts = LinkedHashMap<String, Int>()

    /** Count for one resource category (or [ALL_CATEGORY_KEY] for the running total). */
    fun categoryCount(key: String): Int = categoryCounts[key] ?: 0

    /** Request count for one host. */
    fun hostCount(host: String): Int = hostCounts[host] ?: 0

    /** Read-only copy of the category counts (already includes the [ALL_CATEGORY_KEY] total). */
    fun categories(): Map<String, Int> = categoryCounts.toMap()

    /**
     * Fold one captured request in. Bumps the global + per-category + per-host counts and
     * the success/fail/byte totals in a single pass — never a full-set recount.
     */
    fun record(input: NetworkRequestStatInput) {
        totalCount += 1
        val status = input.statusCode
        // A null, 1xx or 3xx status counts toward the total only, never toward success or fail.
        if (status != null && status in 200..299) {
            successCount += 1
        } else if (status != null && status >= 400) {
            failCount += 1
        }
        totalBytes += input.responseByteCount
        categoryCounts.merge(input.categoryKey, 1, Int::plus)
        // Every record bumps both its own category and the ALL_CATEGORY_KEY total, so the total
        // needs no separate summing.
        categoryCounts.merge(ALL_CATEGORY_KEY, 1, Int::plus)
        hostCounts.merge(input.hostKey, 1, Int::plus)
    }

    /**
     * Decrement one host's count, removing the host when its count would reach zero.
     */
    fun evictHost(host: String) {
        // Only host counts change; total, success, fail, byte and category counts stay as
        // recorded. An unknown host is a no-op.
        val current = hostCounts[host]
        if (current != null) {
            if (current <= 1) {
                hostCounts.remove(host)
            } else {
                hostCounts[host] = current - 1
            }
        }
    }

    companion object {
        /** Synthetic category key for the all-types running total. */
        const val ALL_CATEGORY_KEY = "All"
    }
}
