package net.cybetec.devtools.control.breakpoint

import kotlinx.serialization.Serializable

/**
 * The contents of a breakpoint-continue control event.
 *
 * `abort` cancels; otherwise `rawHttp` is the edited raw HTTP/1.1 message, or null to forward the
 * original.
 */
@Serializable
data class BreakpointContinuePayload(
    val requestId: String,
    val rawHttp: String? = null,
    val abort: Boolean = false,
)
