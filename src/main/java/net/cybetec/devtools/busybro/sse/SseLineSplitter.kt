package net.cybetec.devtools.busybro.sse

import java.util.ArrayList

/**
 * Newline splitter for the SSE HTTP-response byte stream.
 *
 * [push] appends bytes and returns any complete lines (terminated by
 * `\n`); [finish] flushes a trailing partial line. Bytes arrive in
 * arbitrary chunks, so this keeps the partial line between calls.
 *
 * Buffers RAW BYTES and decodes a line as UTF-8 only after the whole
 * line is buffered, so multi-byte UTF-8 codepoints are never split.
 * \n never appears inside a multi-byte UTF-8 sequence, so a complete
 * line is always whole codepoints.
 *
 * NOT thread-safe.
 */
class SseLineSplitter {

    /** Append [count] bytes from [bytes] (only the first `count` are
     * valid, matching `InputStream.read`) and return the lines
     * completed by those bytes, in order. Each line EXCLUDES its
     * trailing `\n`. Returns an EMPTY LIST — not null — when no line
     * completed; the caller is expected to iterate. */
    fun push(bytes: ByteArray, count: Int = bytes.size): List<String> {
        // The list is allocated only once a line completes, so chunks with no newline allocate
        // nothing.
        var completed: MutableList<String>? = null
        for (i in 0 until count) {
            val b = bytes[i]
            // Only \n ends a line, so a CRLF line keeps its trailing \r.
            if (b == NEWLINE) {
                val line = String(buffer, 0, length, Charsets.UTF_8)
                length = 0
                (completed ?: ArrayList<String>().also { completed = it })
                    .add(line)
            } else {
                // Capacity doubles when full (256, 512, 1024…) and never shrinks, so one long line
                // leaves a larger buffer behind.
                if (length == buffer.size) buffer = buffer.copyOf(buffer.size * 2)
                buffer[length++] = b
            }
        }
        return completed ?: emptyList()
    }

    /** Flush a trailing partial line on stream close (no final
     * newline). Returns null if the buffer is empty. */
    fun finish(): String? {
        // A stream ending in \n leaves nothing buffered, so this returns null rather than an empty
        // line.
        if (length == 0) return null
        val line = String(buffer, 0, length, Charsets.UTF_8)
        length = 0
        return line
    }

    private var buffer = ByteArray(256)
    private var length = 0

    private companion object {
        const val NEWLINE: Byte = '\n'.code.toByte()
    }
}
