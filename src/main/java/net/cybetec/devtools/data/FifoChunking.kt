package net.cybetec.devtools.data

/**
 * FIFO, order-preserving chunking of an in-memory row list into bounded batches.
 */
object FifoChunking {
    /** Split [all] into consecutive sublists of at most [size], preserving order. [size] is floored to 1. */
    fun <T> chunk(all: List<T>, size: Int): List<List<T>> = all.chunked(maxOf(1, size))
}
