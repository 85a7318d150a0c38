package net.cybetec.devtools.capture.http

/** Decoded body union. Real text and diagnostic text are kept as distinct states. */
sealed interface DecodedBody {
    /** Decoded text body. */
    data class Text(val text: String) : DecodedBody
    /** Diagnostic text shown in place of a body that is not real text content. */
    data class Diagnostic(val text: String) : DecodedBody
    data class Binary(val base64: String) : DecodedBody
    data object Empty : DecodedBody
}
