package net.cybetec.devtools.realtime.wire

import java.util.concurrent.atomic.AtomicLong

/** Thread-safe source of increasing message refs ("1", "2", ...), one per socket session owner. */
class RefGenerator {
    private val counter = AtomicLong(0)

    fun next(): String = counter.incrementAndGet().toString()
}
