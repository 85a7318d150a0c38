/*
 * Allows a settings reconcile at most once per minIntervalMs; refused calls leave the recorded
 * time unchanged.
 */
package net.cybetec.devtools.control.settings

class SettingsReconcileThrottle(
    private val minIntervalMs: Long = 20_000L,
) {
    private var lastReconcileMs: Long? = null

    val lastReconcileAtMs: Long?
        get() = lastReconcileMs

    fun shouldReconcile(nowMs: Long): Boolean {
        val last = lastReconcileMs
        // With 20_000: last 1000, now 20_999 refuses; now 21_000 passes.
        if (last != null && nowMs - last < minIntervalMs) return false
        lastReconcileMs = nowMs
        return true
    }
}
