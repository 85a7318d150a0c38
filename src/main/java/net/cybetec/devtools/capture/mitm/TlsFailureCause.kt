/*
 * Sorts a TLS handshake error message into one of four failure causes, each with a `wire` string.
 * `classify` tries three case-insensitive regexes in a fixed order: CA trust, then non-TLS
 * traffic, then an aborted connection. The first pattern found anywhere in the message wins. A
 * null message, or one matching none of them, falls back to MITM_UNTRUSTED_OR_PINNED.
 */
package net.cybetec.devtools.capture.mitm

import kotlin.text.Regex
import kotlin.text.RegexOption

/**
 * Why a TLS handshake toward the client failed, classified from the error
 * message.
 */
enum class TlsFailureCause(val wire: String) {
    CA_UNTRUSTED("ca-untrusted"),
    NON_TLS("non-tls"),
    MITM_UNTRUSTED_OR_PINNED("mitm_untrusted_or_pinned"),
    ABORTED("aborted"),
    ;

    companion object {
        // Checked in order; the first matching pattern wins.
        private val CA_UNTRUSTED_RE = Regex(
            "certificate unknown|unknown ca|bad certificate|decrypt error|" +
                "certificate_unknown|unknown_ca|bad_certificate|" +
                "alert (?:certificate unknown|unknown ca|bad certificate)|" +
                "trust anchor .* not found|not trusted",
            RegexOption.IGNORE_CASE,
        )
        private val NON_TLS_RE = Regex(
            "unsupported protocol|wrong version number|no shared cipher|" +
                "version too low|http request|not an ssl/tls record|" +
                "protocol_version|record overflow|unexpected message",
            RegexOption.IGNORE_CASE,
        )
        /**
         * The bare "eof" alternative matches those letters anywhere in the message, so it also
         * catches longer words that contain them.
         */
        private val ABORTED_RE = Regex(
            "socket closed before handshake|connection reset|connection closed by peer|" +
                "socket is closed|broken pipe|read error: ssl.*i/o error|" +
                "connection reset by peer|eof",
            RegexOption.IGNORE_CASE,
        )

        fun classify(errorMessage: String?): TlsFailureCause {
            if (errorMessage == null) return MITM_UNTRUSTED_OR_PINNED
            return when {
                // Order decides overlaps. For example, "bad certificate, then EOF" matches both
                // this pattern and ABORTED_RE, but it returns CA_UNTRUSTED.
                CA_UNTRUSTED_RE.containsMatchIn(errorMessage) -> CA_UNTRUSTED
                NON_TLS_RE.containsMatchIn(errorMessage) -> NON_TLS
                ABORTED_RE.containsMatchIn(errorMessage) -> ABORTED
                else -> MITM_UNTRUSTED_OR_PINNED
            }
        }
    }
}
