package net.cybetec.devtools.data

/**
 * The projection of one captured request that feeds the running request stats.
 */
interface NetworkRequestStatInput {
    /** Resource category of this request. */
    val categoryKey: String

    /** Host of this request. */
    val hostKey: String

    /** HTTP status, or null when no response was seen. */
    val statusCode: Int?

    /** Total captured response body bytes for this request. */
    val responseByteCount: Long
}
