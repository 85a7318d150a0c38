package net.cybetec.devtools.data

/**
 * Pure, framework free accumulator behind the live log stream batch flusher.
 * The owner serialises access under its own lock; this class knows nothing
 * about Android, coroutines, the clock, or HTTP. It only makes the
 * *decisions* a size or time flush acts on.
 *
 * Entries are kept in their original order, so [drainBatch] returns the
 * oldest entries first and removes exactly them.
 */
internal class EntryBatchBuffer<T : Any>(
  /** Flush when this many entries are pending. */
  val batchSize: Int = DEFAULT_BATCH_SIZE,
  /** Flush when the oldest pending entry has waited this long (ms). */
  val flushIntervalMs: Long = DEFAULT_FLUSH_INTERVAL_MS,
  /** Entry-count limit of the underlying FIFO. */
  bufferLimit: Int = DEFAULT_BUFFER_LIMIT,
  /** Byte-size limit of the underlying FIFO. */
  byteLimit: Int = DEFAULT_BYTE_LIMIT,
) {
  /**
   * The byte-bounded FIFO ([ByteBoundedFifo]); only the batching policy
   * below lives in this class.
   */
  private val core = ByteBoundedFifo<T>(byteLimit, bufferLimit)

  /**
   * Anchor time of the OLDEST pending entry (epoch millis); null when empty.
   * Set on the first enqueue into an empty buffer and refreshed after every
   * batch drain or [requeueFront].
   */
  private var oldestEnqueuedAt: Long? = null

  val count: Int get() = core.count

  val isEmpty: Boolean get() = core.isEmpty

  val byteLimit: Int get() = core.maxBytes

  fun enqueue(
    item: T,
    itemBytes: Int,
    nowMs: Long,
  ): EnqueueResult {
    // Read before admitting, because a retained entry makes the FIFO non-empty.
    val wasEmpty = core.isEmpty
    // An entry never counts for more than the whole byte limit.
    core.admit(item, minOf(itemBytes, core.maxBytes))
    // The anchor is set before knowing whether the entry was kept; the check below clears it again
    // if not.
    if (wasEmpty) oldestEnqueuedAt = nowMs
    if (core.isEmpty) {
      // The entry was not retained; nothing is pending for a flush to take.
      oldestEnqueuedAt = null
      return EnqueueResult.Buffered
    }
    return when {
      // The size check wins over arming the timer, so with a batchSize of 1 the first entry into
      // an empty buffer returns FlushNow, never ArmTimer.
      core.count >= batchSize -> EnqueueResult.FlushNow
      // First entry of an empty buffer arms the time flush; entries joining
      // a non-empty buffer ride on the timer that is already armed.
      wasEmpty -> EnqueueResult.ArmTimer
      else -> EnqueueResult.Buffered
    }
  }

  /** True once a size-triggered flush is due. */
  fun dueForSizeFlush(): Boolean = core.count >= batchSize

  /**
   * True once the OLDEST pending entry has waited at least [flushIntervalMs]
   * since its anchor time.
   */
  fun dueForTimeFlush(nowMs: Long): Boolean {
    val oldest = oldestEnqueuedAt ?: return false
    // A stale anchor over an empty FIFO never reports a time flush as due.
    if (core.isEmpty) return false
    return nowMs - oldest >= flushIntervalMs
  }

  /**
   * Removes and returns up to [batchSize] of the oldest entries, in original
   * order. Re-anchors the time flush on [nowMs] when entries remain; a drain
   * that empties the buffer clears the anchor.
   */
  fun drainBatch(nowMs: Long): List<T> = core.removeFirst(batchSize).also { refreshAnchor(nowMs) }

  /** Removes and returns every pending entry in original order. */
  fun drainAll(): List<T> = core.removeAll().also { oldestEnqueuedAt = null }

  /**
   * Takes every pending entry, split into [batchSize]-bounded batches, in
   * original order.
   */
  fun drainAllChunked(): List<List<T>> = FifoChunking.chunk(drainAll(), batchSize)

  /**
   * Puts a batch back at the front of the queue, ahead of entries enqueued
   * since it was drained, then re-anchors the flush timer on [nowMs].
   */
  fun requeueFront(
    batch: List<Pair<T, Int>>,
    nowMs: Long,
  ) {
    core.insertFront(batch)
    refreshAnchor(nowMs)
  }

  /** True if any pending entry satisfies [predicate]. */
  fun contains(predicate: (T) -> Boolean): Boolean = core.contains(predicate)

  fun takeDropSnapshot(): DropSnapshot = core.takeDropSnapshot()

  private fun refreshAnchor(nowMs: Long) {
    // Remaining entries restart their wait from the drain time, not their own enqueue time:
    // entries queued at 0 ms and left over by a drain at 600 ms come due at 1100 ms.
    oldestEnqueuedAt = if (core.isEmpty) null else nowMs
  }

  companion object {
    const val DEFAULT_BATCH_SIZE = 50

    const val DEFAULT_FLUSH_INTERVAL_MS = 500L

    const val DEFAULT_BUFFER_LIMIT = 5000

    /**
     * 4 MiB, which is 4,194,304 bytes.
     */
    const val DEFAULT_BYTE_LIMIT = 4 * 1024 * 1024
  }
}
