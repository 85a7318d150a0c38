package net.cybetec.devtools.data

/** What a [ByteBoundedFifo] dropped since the previous snapshot: evicted entries and their bytes, and rejected oversized ones. */
data class DropSnapshot(
    val evicted: Int,
    val evictedBytes: Long,
    val rejectedOversized: Int,
)
