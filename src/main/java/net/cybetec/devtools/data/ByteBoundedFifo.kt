package net.cybetec.devtools.data

/**
 * FIFO bounded both by total bytes ([maxBytes]) and by entry count ([maxCount]). Admitting past
 * either bound evicts the OLDEST entries first; an entry larger than [maxBytes] on its own is
 * rejected. Not thread safe: the owner serialises access.
 */
internal class ByteBoundedFifo<T : Any>(
    val maxBytes: Int,
    val maxCount: Int,
) {
    private val items = ArrayDeque<Pair<T, Int>>()
    private var bytes = 0L
    private var evicted = 0
    private var evictedBytes = 0L
    private var rejected = 0

    val count: Int get() = items.size

    val isEmpty: Boolean get() = items.isEmpty()

    fun admit(item: T, itemBytes: Int): Admission {
        if (itemBytes > maxBytes) {
            rejected += 1
            return Admission.RejectedOversized
        }
        items.addLast(item to itemBytes)
        bytes += itemBytes
        val dropped = evictOverflow()
        return if (dropped == 0) Admission.Admitted else Admission.AdmittedAfterEvicting(dropped)
    }

    /** Removes and returns up to [n] of the oldest entries, in order. */
    fun removeFirst(n: Int): List<T> {
        val out = ArrayList<T>(minOf(n, items.size))
        while (out.size < n && items.isNotEmpty()) {
            val (item, size) = items.removeFirst()
            bytes -= size
            out += item
        }
        return out
    }

    fun removeAll(): List<T> = removeFirst(items.size)

    /** Puts [batch] (item to bytes) back ahead of every held entry, keeping its order, then re-applies the bounds. */
    fun insertFront(batch: List<Pair<T, Int>>) {
        for (i in batch.indices.reversed()) {
            items.addFirst(batch[i])
            bytes += batch[i].second
        }
        evictOverflow()
    }

    fun contains(predicate: (T) -> Boolean): Boolean = items.any { predicate(it.first) }

    /** The drops counted since the previous call; the counters restart at zero. */
    fun takeDropSnapshot(): DropSnapshot =
        DropSnapshot(evicted, evictedBytes, rejected).also {
            evicted = 0
            evictedBytes = 0
            rejected = 0
        }

    private fun evictOverflow(): Int {
        var dropped = 0
        while (items.isNotEmpty() && (bytes > maxBytes || items.size > maxCount)) {
            val (_, size) = items.removeFirst()
            bytes -= size
            evictedBytes += size
            evicted += 1
            dropped += 1
        }
        return dropped
    }
}
