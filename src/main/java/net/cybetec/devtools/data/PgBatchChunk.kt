package net.cybetec.devtools.data

/**
 * One chunk produced by [PgBatchSplitter]. A chunk is a contiguous
 * sublist of the input preserving row order and the exact row payloads — the
 * splitter changes batch boundaries only, never the data.
 *
 * @param rows      The chunk's rows, in input order.
 * @param bytes     The chunk's estimated serialised array size.
 * @param oversized True ONLY for a single row whose own serialised size (plus the
 *                  array overhead) exceeds the byte cap: it travels ALONE in
 *                  its own chunk.
 */
data class PgBatchChunk<T>(
    val rows: List<T>,
    val bytes: Int,
    val oversized: Boolean,
)
