package net.cybetec.devtools.data

/**
 * Splits a page of rows into size-bounded batches before they reach
 * the PostgREST transport (see [PgBatchLimits]).
 *
 * The size model is an estimate of the serialised JSON-array size of the chunk
 * (each row's serialised bytes + 1 for a separator, plus 2 for the brackets).
 * A row is only ever measured through the caller's [measure] function — the
 * splitter itself never re-encodes a row.
 *
 * Chunking rules: FIFO order preserved within and across chunks; a chunk closes
 * when adding the next row would exceed the byte budget or the row cap is reached;
 * a single row whose own size (plus array overhead) exceeds the budget travels
 * ALONE, flagged [PgBatchChunk.oversized].
 */
object PgBatchSplitter {
    /**
     * Split [rows] into chunks honouring [limits], in input order.
     *
     * @param rows    The page rows, FIFO order preserved across the chunks.
     * @param limits  The transport budget ([PgBatchLimits]).
     * @param measure Returns a row's serialised JSON byte size.
     */
    fun <T> split(rows: List<T>, limits: PgBatchLimits, measure: (T) -> Int): List<PgBatchChunk<T>> {
        // Empty input yields no chunks rather than one empty chunk.
        if (rows.isEmpty()) return emptyList()
        val chunks = ArrayList<PgBatchChunk<T>>()
        var current: ArrayList<T> = ArrayList()
        var currentBytes = 2 // the enclosing [] brackets; a row is +1 including its , separator

        fun flushCurrent() {
            if (current.isNotEmpty()) {
                chunks += PgBatchChunk(current.toList(), currentBytes, oversized = false)
                current = ArrayList()
                currentBytes = 2
            }
        }
        for (row in rows) {
            // Every row is charged a separator, including the last, so a chunk estimate runs one
            // byte high.
            val rowBytes = measure(row) + 1 // payload + its , separator
            val alone = 2 + rowBytes
            // With the 512 KiB default (524288), a row measuring 524286 is charged 524289 and goes
            // alone.
            if (alone > limits.maxBytes) {
                // Too large for any batch: never merged, shipped in its own chunk.
                flushCurrent()
                chunks += PgBatchChunk(listOf(row), alone, oversized = true)
                continue
            }
            // The non-empty guard means every row lands in some chunk, even with a row cap of
            // zero.
            if (current.isNotEmpty() &&
                (currentBytes + rowBytes > limits.maxBytes || current.size >= limits.maxRows)
            ) {
                flushCurrent()
            }
            current += row
            currentBytes += rowBytes
        }
        // Ships the trailing partial chunk.
        flushCurrent()
        return chunks
    }
}
