package net.cybetec.devtools.capture

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import net.cybetec.devtools.data.NetworkRequestStats
import net.cybetec.devtools.ui.traffic.model.Request
import net.cybetec.devtools.ui.traffic.model.TrafficStats

/**
 * Single source of truth for a live capture session. Holds newest-first
 * display entries, the running [NetworkRequestStats] accumulator and the
 * derived [TrafficStats] — all updated under one lock so the stats bar never
 * disagrees with the list.
 */
class CaptureSessionStore(
    private val maxDisplay: Int = 2000,
) {
    private val lock = Any()
    /**
     * Newest entry sits at the front, so eviction takes the oldest from the back.
     */
    private val deque = ArrayDeque<Request>() // newest first
    private var accumulator = NetworkRequestStats()

    private val _mode = MutableStateFlow(CaptureMode.OFF)
    val mode: StateFlow<CaptureMode> = _mode.asStateFlow()

    private val _online = MutableStateFlow(false)
    val online: StateFlow<Boolean> = _online.asStateFlow()

    private val _entries = MutableStateFlow<List<Request>>(emptyList())
    val entries: StateFlow<List<Request>> = _entries.asStateFlow()

    private val _count = MutableStateFlow(0)
    val count: StateFlow<Int> = _count.asStateFlow()

    private val _stats = MutableStateFlow(TrafficStats())
    val stats: StateFlow<TrafficStats> = _stats.asStateFlow()

    fun setMode(mode: CaptureMode) {
        _mode.value = mode
    }

    fun setOnline(online: Boolean) {
        _online.value = online
    }

    /** Records a completed/failed request and publishes the new snapshot. */
    fun record(request: Request) {
        synchronized(lock) {
            deque.addFirst(request)
            // Totals count every recorded request, including ones later evicted from the list.
            accumulator.record(request)
            // Keeps at most maxDisplay rows. With 2000, the 2001st record drops the oldest row and
            // its host entry, but count still reads 2001.
            while (deque.size > maxDisplay) {
                val evicted = deque.removeLast()
                accumulator.evictHost(evicted.hostKey)
            }
            // Publishing inside the lock keeps entries, count and stats from the same state.
            publish()
        }
    }

    /**
     * Replaces the display entry with the given id and republishes; does
     * nothing if no entry matches. Only the display row changes; the
     * accumulator's counters stay untouched.
     */
    fun fold(requestId: String, request: Request) {
        synchronized(lock) {
            val iterator = deque.listIterator()
            while (iterator.hasNext()) {
                // Only the first match from the newest end is replaced.
                if (iterator.next().id == requestId) {
                    iterator.set(request)
                    publish()
                    return
                }
            }
        }
    }

    /** Empties the session: list cleared, counters re-zeroed (session = lifetime). */
    fun resetSession() {
        synchronized(lock) {
            deque.clear()
            // A fresh accumulator zeroes the lifetime counters and host entries together.
            accumulator = NetworkRequestStats()
            publish()
        }
    }

    /**
     * Reconciles the mode with whether the capture service is actually
     * running. Only this store's mode flow is mutated (CAS). Running while
     * OFF → CAPTURING; not running while in any other mode → OFF.
     */
    fun reconcileServiceRunning(running: Boolean) {
        // Retries when another writer changes the mode between the read and the compareAndSet. An
        // unchanged target still succeeds and ends the loop.
        while (true) {
            val expected = _mode.value
            val target = when {
                running && expected == CaptureMode.OFF -> CaptureMode.CAPTURING
                !running && expected != CaptureMode.OFF -> CaptureMode.OFF
                else -> expected
            }
            if (_mode.compareAndSet(expected, target)) break
        }
    }

    /** Read-only "is a capture live" signal: true for any mode other than OFF. */
    fun isCaptureActive(): Boolean = _mode.value != CaptureMode.OFF

    private fun publish() {
        // Copies the deque so published lists never change as later records mutate it.
        val snapshot = deque.toList()
        _entries.value = snapshot
        // Count is the session total, not the number of visible rows.
        _count.value = accumulator.totalCount
        _stats.value = TrafficStats.derive(
            total = accumulator.totalCount,
            success = accumulator.successCount,
            failed = accumulator.failCount,
            bytes = accumulator.totalBytes,
            categoryCounts = accumulator.categories(),
            displayed = snapshot,
        )
    }
}
