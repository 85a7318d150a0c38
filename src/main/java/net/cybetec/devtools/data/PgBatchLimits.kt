package net.cybetec.devtools.data

/**
 * Request-size bounds for batched PostgREST writes: the maximum serialised bytes
 * and the maximum rows per request. [PgBatchSplitter] slices pages to these bounds.
 *
 * Defaults and hard clamps live here; remote overrides are clamped by [resolve].
 */
data class PgBatchLimits(
    val maxBytes: Int,
    val maxRows: Int,
) {
    /**
     * In resolve, zero or negative overrides fall back to the defaults rather than the floors. A
     * 10 KiB byte override rises to 32 KiB, and an 8 MiB one drops to 4 MiB. A 600-row override
     * drops to 500. Null leaves the default.
     */
    companion object {
        /** Default serialised bytes per PostgREST request (512 KiB). */
        const val DEFAULT_MAX_BYTES = 512 * 1024

        /** Default rows per PostgREST request. */
        const val DEFAULT_MAX_ROWS = 50

        /** Clamp floor for a byte override (32 KiB). */
        const val MIN_BYTES = 32 * 1024

        /** Clamp ceiling for a byte override (4 MiB). */
        const val MAX_BYTES_CEILING = 4 * 1024 * 1024

        /** Clamp floor for a row override. */
        const val MIN_ROWS = 1

        /** Clamp ceiling for a row override. */
        const val MAX_ROWS_CEILING = 500

        /** The all-defaults instance. */
        val default: PgBatchLimits = PgBatchLimits(DEFAULT_MAX_BYTES, DEFAULT_MAX_ROWS)

        /**
         * Resolve the effective limits from override values. Out-of-range values
         * clamp (never fail).
         *
         * @param maxBytes override (null/<=0 → default).
         * @param maxRows  override (null/<=0 → default).
         */
        fun resolve(maxBytes: Int?, maxRows: Int?): PgBatchLimits = PgBatchLimits(
            maxBytes = clamp(maxBytes, MIN_BYTES, MAX_BYTES_CEILING, DEFAULT_MAX_BYTES),
            maxRows = clamp(maxRows, MIN_ROWS, MAX_ROWS_CEILING, DEFAULT_MAX_ROWS),
        )

        /** Null/non-positive → [fallback]; otherwise coerced into [lo, hi]. */
        private fun clamp(raw: Int?, lo: Int, hi: Int, fallback: Int): Int =
            if (raw == null || raw <= 0) fallback else raw.coerceIn(lo, hi)
    }
}
