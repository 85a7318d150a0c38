/*
 * Tallies dropped UDP/443 packets overall and per destination IPv4 address, and from record calls
 * onReport with summary() at most once per REPORT_INTERVAL_MS; there is no locking around the
 * counters.
 */
package net.cybetec.devtools.capture.dns

/**
 * Counts dropped UDP/443 packets per destination and periodically reports a
 * summary via [onReport]. Pure and Android-free so the summary is
 * JVM-unit-testable.
 */
class Udp443DropCounter(
    private val onReport: (String) -> Unit = {},
    private val now: () -> Long = System::currentTimeMillis,
) {
    private var total = 0L
    private val perDest = HashMap<Int, Int>()
    private var lastReportMs = 0L

    fun record(dstIp: Int) {
        total++
        perDest[dstIp] = (perDest[dstIp] ?: 0) + 1
        // lastReportMs starts at 0, so with a wall-clock now() the first record reports at once.
        if (now() - lastReportMs >= REPORT_INTERVAL_MS) {
            lastReportMs = now()
            onReport(summary())
        }
    }

    fun summary(): String {
        // Ties keep no defined order, since HashMap iteration order is unspecified and the sort is
        // stable.
        val top = perDest.entries.sortedByDescending { it.value }.take(5)
            .joinToString(", ") { "${ipText(it.key)}=${it.value}" }
        return "UDP/443 dropped: $total total, top: $top — likely QUIC, would need a UDP forwarder"
    }

    private fun ipText(ip: Int): String =
        "${ip ushr 24 and 0xFF}.${ip ushr 16 and 0xFF}.${ip ushr 8 and 0xFF}.${ip and 0xFF}"

    companion object {
        const val REPORT_INTERVAL_MS = 5_000L
    }
}
