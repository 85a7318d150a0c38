package net.cybetec.devtools.ui.traffic.model

/**
 * One-glance numbers for the stats strip.
 */
data class TrafficStats(
    val total: Int = 0,
    val success: Int = 0,
    val failed: Int = 0,
    val bytes: Long = 0,
    /** Counts per [ContentCategory] key. */
    val categoryCounts: Map<String, Int> = emptyMap(),
    /** Top hosts by request count in the displayed list. */
    val topDomains: List<DomainCount> = emptyList(),
    /** Up to five error responses (status >= 400) from the displayed list. */
    val recentErrors: List<Request> = emptyList(),
    /** Average response time in ms across displayed requests that reported one (0 = none reported). */
    val averageMs: Double = 0.0,
) {
    /** Success rate as a percentage, or null when [total] is zero. */
    val successRate: Double?
        get() = if (total > 0) success.toDouble() / total * 100.0 else null

    fun categoryCount(category: ContentCategory): Int = categoryCounts[category.key] ?: 0

    companion object {
        /**
         * Only topDomains, recentErrors and averageMs are computed from displayed; the other
         * figures pass through as given.
         */
        fun derive(
            total: Int,
            success: Int,
            failed: Int,
            bytes: Long,
            categoryCounts: Map<String, Int>,
            displayed: List<Request>,
        ): TrafficStats {
            // The sort is stable, so hosts with equal counts keep first-seen order.
            val top = displayed
                .groupingBy { it.host }
                .eachCount()
                .entries
                .sortedByDescending { it.value }
                .take(5)
                .map { (host, count) -> DomainCount(host, count) }
            // A missing status counts as 0, so it is never an error. The first five in displayed
            // order are kept.
            val errors = displayed.filter { (it.status ?: 0) >= 400 }.take(5)
            // Durations are in seconds, and non-positive ones count as not reported. For example,
            // 0.12 s and 0.3 s average to 210 ms.
            val durations = displayed.map { it.durationSeconds }.filter { it > 0.0 }
            val avg = if (durations.isEmpty()) 0.0 else durations.average() * 1000.0
            return TrafficStats(
                total = total,
                success = success,
                failed = failed,
                bytes = bytes,
                categoryCounts = categoryCounts,
                topDomains = top,
                recentErrors = errors,
                averageMs = avg,
            )
        }
    }
}
