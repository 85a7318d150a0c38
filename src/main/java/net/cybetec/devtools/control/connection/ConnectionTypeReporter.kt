package net.cybetec.devtools.control.connection

/**
 * Pushes the current connection type (`vpn` / `pac`) to `settings_device.connection_type`.
 * Write discipline: DELTA-ONLY (write only when the value differs from the persisted last-reported
 * marker) + a RATE FLOOR of [minIntervalMs] between successful writes. The marker is updated only
 * after a successful upsert.
 */
internal class ConnectionTypeReporter(
    private val upserter: ConnTypeUpserter,
    private val marker: ConnTypeMarkerStore,
    private val minIntervalMs: Long = 15_000L,
    private val clock: () -> Long = System::currentTimeMillis,
    /** Fires with the value that was upserted, on the thread where [report] ran. */
    private val onReported: (String) -> Unit = {},
) {
    // Time of the last successful write in this process; null = none yet.
    private var lastReportMs: Long? = null

    /** Reports the mode derived from [vpnConnected] / [pacRoutingThroughUs]. Returns the value
     *  written, or null when no write happened (unchanged, no mode, throttled or failed). */
    fun report(vpnConnected: Boolean, pacRoutingThroughUs: Boolean): String? {
        val mode = ConnectionTypeReport.resolveActiveMode(vpnConnected, pacRoutingThroughUs)
        // The persisted marker decides whether the value changed, so a restart does not rewrite an
        // unchanged value.
        val value = ConnectionTypeReport.valueToWrite(mode, marker.read()) ?: return null
        val now = clock()
        val lastMs = lastReportMs
        // A change within minIntervalMs is dropped, not queued. Example: a write at 10000 with a
        // 15000 floor blocks writes until 25000.
        if (lastMs != null && now - lastMs < minIntervalMs) return null
        if (!upserter.upsert(value)) return null
        // Set only after success, so a failed upsert does not delay the next attempt.
        lastReportMs = now
        // Written before onReported, so a report call made from the listener finds the value
        // current and writes nothing.
        marker.write(value)
        onReported(value)
        return value
    }
}
