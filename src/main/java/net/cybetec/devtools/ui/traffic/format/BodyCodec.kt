/*
 * Classifies captured request and response bodies as a BodyKind and formats them for display:
 * base64 decoding, JSON re-indentation that ignores the original whitespace, and an xxd-style hex
 * dump. responseKind and requestKind pick the text and base64 pair from a Request and pass both to
 * kindOf, which checks for an image first, then text, then raw base64. The object holds no state.
 */
package net.cybetec.devtools.ui.traffic.format

import java.util.Base64
import kotlin.math.max
import net.cybetec.devtools.ui.traffic.model.Request

/**
 * Pure helpers for body transforms + content detection.
 */
object BodyCodec {

    /** Best-effort base64 decode. Returns null if the input isn't valid. */
    fun decodeBase64(value: String?): ByteArray? {
        if (value.isNullOrBlank()) return null
        // Invalid base64 makes the decoder throw, and runCatching turns that into null; trim only
        // strips whitespace at the two ends.
        return runCatching { Base64.getDecoder().decode(value.trim()) }.getOrNull()
    }

    /** Heuristic image detection on Content-Type. */
    fun isImageContentType(contentType: String?): Boolean {
        if (contentType == null) return false
        val ct = contentType.lowercase()
        return ct.contains("image")
    }

    /** Choose the right [BodyKind] for a given request's response body. */
    fun responseKind(request: Request): BodyKind {
        return kindOf(
            contentType = request.contentType,
            text = request.responseBody,
            base64 = request.responseBodyBase64,
        )
    }

    fun requestKind(request: Request): BodyKind {
        return kindOf(
            contentType = request.contentType,
            text = request.requestBody,
            base64 = request.requestBodyBase64,
        )
    }

    private fun kindOf(contentType: String?, text: String?, base64: String?): BodyKind {
        // Order decides the kind: an image type wins only when base64 bytes exist, so an image
        // type that comes with text alone falls through to TEXT.
        if (isImageContentType(contentType) && !base64.isNullOrBlank()) return BodyKind.IMAGE
        if (!text.isNullOrEmpty()) {
            val ct = contentType?.lowercase() ?: ""
            return when {
                ct.contains("json") -> BodyKind.JSON
                // The shape check runs before the html and xml checks, so a "text/html" body such
                // as "[1]" becomes JSON, while "text/xml" with "<a/>" gives HTML.
                looksLikeJson(text) -> BodyKind.JSON
                ct.contains("html") -> BodyKind.HTML
                ct.contains("xml") -> BodyKind.HTML
                else -> BodyKind.TEXT
            }
        }
        // This is reached only when the text is empty: base64 without text is BINARY, and having
        // neither is NONE.
        if (!base64.isNullOrBlank()) return BodyKind.BINARY
        return BodyKind.NONE
    }

    private fun looksLikeJson(text: String): Boolean {
        // Only the outer brackets are compared after trimming, so "{oops]" fails while "{not
        // json}" passes.
        val t = text.trim()
        return (t.startsWith("{") && t.endsWith("}")) ||
            (t.startsWith("[") && t.endsWith("]"))
    }

    /** Pretty-print JSON with 2-space indent. Returns input unchanged if it doesn't start with an object or array. */
    fun prettyJson(raw: String): String {
        val trimmed = raw.trim()
        // A single character scan with no real parsing, so text that is not valid JSON is still
        // reformatted, not rejected.
        if (trimmed.isEmpty() || (trimmed[0] != '{' && trimmed[0] != '[')) return raw
        val out = StringBuilder(trimmed.length + trimmed.length / 4)
        var indent = 0
        var inString = false
        var escape = false
        var i = 0
        while (i < trimmed.length) {
            val c = trimmed[i]
            // Inside a string every character is copied as it is; the escape flag stops the
            // character after a backslash, such as the quote in \", from closing the string.
            if (inString) {
                out.append(c)
                if (escape) {
                    escape = false
                } else if (c == '\\') {
                    escape = true
                } else if (c == '"') {
                    inString = false
                }
                i++
                continue
            }
            when (c) {
                '"' -> { out.append(c); inString = true }
                '{', '[' -> {
                    out.append(c)
                    // Example: in {"a":[]} the '[' sees ']' next, so [] stays on one line; i jumps
                    // to that ']' and the i++ below steps past it, giving {, a newline, two
                    // spaces, "a": [], a newline and }.
                    val next = trimmed.getOrNull(nextNonWs(trimmed, i + 1))
                    if (next != null && (next == '}' || next == ']')) {
                        // empty container — consume close too
                        out.append(next)
                        i = nextNonWs(trimmed, i + 1)
                    } else {
                        indent++
                        appendNewline(out, indent)
                    }
                }
                '}', ']' -> {
                    // The indent is clamped at zero, so extra closers cannot make it negative.
                    indent = max(indent - 1, 0)
                    appendNewline(out, indent)
                    out.append(c)
                }
                ',' -> {
                    out.append(c); appendNewline(out, indent)
                }
                ':' -> out.append(": ")
                ' ', '\n', '\r', '\t' -> { /* skip whitespace outside strings */ }
                else -> out.append(c)
            }
            i++
        }
        return out.toString()
    }

    private fun appendNewline(sb: StringBuilder, indent: Int) {
        sb.append('\n'); repeat(indent) { sb.append("  ") }
    }

    /** Index of the first non-whitespace char at or after [from], or the string length if none. */
    private fun nextNonWs(s: String, from: Int): Int {
        var i = from
        while (i < s.length && s[i].isWhitespace()) i++
        return i
    }

    /** Number of leading bytes shown in a hex dump by default. */
    private const val HEX_DUMP_CAP = 4096

    /** Format the leading bytes of [bytes] as a classic 16-byte-per-line `xxd` dump. */
    fun hexDump(bytes: ByteArray, maxBytes: Int = HEX_DUMP_CAP): String {
        // Example: 5000 bytes with the default cap dump 4096 bytes in 256 rows and end with "… 904
        // more bytes".
        val limit = minOf(bytes.size, maxBytes)
        val sb = StringBuilder()
        var offset = 0
        while (offset < limit) {
            val rowEnd = minOf(offset + 16, limit)
            sb.append(offset.toString(radix = 16).padStart(8, '0')).append("  ")
            // Always walks 16 columns: a short last row gets three spaces per missing byte so the
            // ASCII column lines up, and an extra space after the eighth column splits each row in
            // half.
            for (i in offset until offset + 16) {
                if (i < rowEnd) {
                    // and(0xff) maps signed bytes to 0..255, so -1 prints as ff; only 0x20..0x7e
                    // are later shown as characters.
                    sb.append(bytes[i].toInt().and(0xff).toString(radix = 16).padStart(2, '0'))
                        .append(' ')
                } else {
                    sb.append("   ")
                }
                if (i == offset + 7) sb.append(' ')
            }
            sb.append(' ')
            for (i in offset until rowEnd) {
                val b = bytes[i].toInt().and(0xff)
                sb.append(if (b in 0x20..0x7e) b.toChar() else '.')
            }
            sb.append('\n')
            offset += 16
        }
        if (limit < bytes.size) {
            sb.append("… ").append((bytes.size - limit).toString())
                .append(" more bytes\n")
        }
        return sb.toString()
    }
}
