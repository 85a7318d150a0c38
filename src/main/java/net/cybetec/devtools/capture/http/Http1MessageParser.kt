/*
 * Parses one direction of an HTTP/1.x byte stream into Http1Message values, and isRequest decides
 * how a message without a length is framed. feed appends bytes to buf, runs step until a handler
 * needs more input, then compacts. The handlers advance idx and move the State machine from START
 * through HEADERS into a fixed-length, chunked or close-delimited body state. appendBody fills two
 * capped body buffers, emit snapshots the message and resets for the next one, and finish flushes
 * a body that runs to the end of the stream.
 */
package net.cybetec.devtools.capture.http

import java.io.ByteArrayOutputStream
import java.util.LinkedHashMap

// 바이트 스트림에서 HTTP/1.x 메시지(header + body)를 파싱해 내보낸다.
class Http1MessageParser(private val isRequest: Boolean, private val retainRaw: Boolean = false) {

    /**
     * idx is the next unread offset in buf, and msgStart is where the current message's first line
     * began, used to slice raw.
     */
    private var buf = ByteArray(0)
    private var idx = 0
    private var msgStart = 0

    private var state = State.START
    private var firstLine = ""
    private val headers = LinkedHashMap<String, String>()
    /**
     * Bytes still expected in the current fixed-length body or the current chunk.
     */
    private var remaining = 0L
    private val logBody = ByteArrayOutputStream()
    private var logTruncated = false
    private val scriptBody = ByteArrayOutputStream()
    private var scriptTooLarge = false

    fun feed(bytes: ByteArray, len: Int = bytes.size): List<Http1Message> {
        // Inside also, buf still names the old array, so the new bytes land right after the old
        // ones: 10 buffered bytes plus len 5 gives 15 bytes, with the new ones at 10..14.
        if (len > 0) buf = buf.copyInto(ByteArray(buf.size + len), 0, 0, buf.size).also {
            bytes.copyInto(it, buf.size, 0, len)
        }
        val out = ArrayList<Http1Message>()
        // step returns false only when it needs more input, so one feed can emit several pipelined
        // messages.
        while (step(out)) { /* drain as much as buffered */ }
        compact()
        return out
    }

    // 이미 소비한 바이트를 버퍼에서 버린다. retainRaw이면 진행 중인 메시지의 원문은 남긴다.
    private fun compact() {
        // Mid-message with retainRaw, bytes from msgStart on are kept so emit can still copy the
        // raw message.
        val keep = if (retainRaw && state != State.START) minOf(msgStart, idx) else idx
        if (keep <= 0) return
        buf = buf.copyOfRange(keep, buf.size)
        idx -= keep
        msgStart = maxOf(0, msgStart - keep)
    }

    // 스트림 종료 시 지금까지 누적된 응답 본문을 내보낸다(close-delimited 응답).
    fun finish(): List<Http1Message> {
        val out = ArrayList<Http1Message>()
        if (state == State.EOF_BODY) emit(out)
        return out
    }

    private fun step(out: MutableList<Http1Message>): Boolean = when (state) {
        State.START -> stepStart()
        State.HEADERS -> stepHeaders(out)
        State.FIXED_BODY -> stepBody(out, chunked = false)
        State.CHUNK_SIZE -> stepChunkSize()
        State.CHUNK_DATA -> stepBody(out, chunked = true)
        State.CHUNK_TRAILER_CRLF -> stepChunkTrailerCrlf()
        State.CHUNKED_TRAILERS -> stepChunkedTrailers(out)
        State.EOF_BODY -> stepEofBody()
    }

    private fun stepStart(): Boolean {
        // Read before takeLine advances idx, so msgStart skips leading blank lines.
        val ls = idx
        val line = takeLine() ?: return false
        if (line.isEmpty()) return true // 메시지 사이 빈 줄 건너뜀
        msgStart = ls
        firstLine = line
        state = State.HEADERS
        return true
    }

    private fun stepHeaders(out: MutableList<Http1Message>): Boolean {
        val line = takeLine() ?: return false
        if (line.isEmpty()) { enterBody(out); return true } // 빈 줄 = 헤더 끝
        val colon = line.indexOf(':')
        // Lines without a colon, or starting with one, are ignored, and a repeated name keeps its
        // last value.
        if (colon > 0) {
            headers[line.substring(0, colon).trim().lowercase()] = line.substring(colon + 1).trim()
        }
        return true
    }

    private fun enterBody(out: MutableList<Http1Message>) {
        val transferEncoding = headers["transfer-encoding"]?.lowercase()
        val contentLength = headers["content-length"]?.trim()?.toLongOrNull()
        when {
            // chunked가 Content-Length보다 우선한다.
            transferEncoding != null && transferEncoding.contains("chunked") -> {
                state = State.CHUNK_SIZE
            }

            contentLength != null -> {
                // Zero or negative lengths end the message at once with an empty body.
                if (contentLength <= 0) {
                    emit(out)
                } else {
                    remaining = contentLength
                    state = State.FIXED_BODY
                }
            }

            isRequest -> {
                // 요청에는 CL/TE가 없으면 본문이 없다(Content-Length: 0와 동치).
                emit(out)
            }

            statusHasNoBody() -> {
                // 1xx/204/304 응답은 항상 메시지 종료(빈 본문).
                emit(out)
            }

            else -> {
                // 응답에 CL/TE가 없으면 연결 종료(close-delimited)까지 본문이다.
                // finish()에서 누적된 본문과 함께 내보낸다.
                state = State.EOF_BODY
            }
        }
    }

    private fun statusHasNoBody(): Boolean {
        val code = responseStatusCode() ?: return false
        return code in 100..199 || code == 204 || code == 304
    }

    /**
     * 'HTTP/1.1 204 No Content' gives 204, and a missing or non-numeric second token gives null.
     */
    private fun responseStatusCode(): Int? = firstLine.split(' ').getOrNull(1)?.toIntOrNull()

    private fun stepBody(out: MutableList<Http1Message>, chunked: Boolean): Boolean {
        val avail = buf.size - idx
        if (avail <= 0 && remaining > 0) return false
        // With remaining 100 and 40 bytes buffered, 40 are consumed and remaining becomes 60, and
        // the next call then returns false.
        val take = minOf(remaining, avail.toLong()).toInt()
        if (take > 0) {
            appendBody(idx, take)
            idx += take
            remaining -= take
        }
        if (remaining == 0L) {
            if (chunked) state = State.CHUNK_TRAILER_CRLF else emit(out)
            return true
        }
        return take > 0 // 본문 일부를 읽었으면 계속 진행
    }

    private fun stepChunkSize(): Boolean {
        val line = takeLine() ?: return false
        // Extensions after ';' are dropped and the size is hex, so '1a;x=y' gives 26, and an
        // unparsable line counts as 0, the last chunk.
        val size = line.substringBefore(';').trim().toLongOrNull(16) ?: 0L
        if (size == 0L) state = State.CHUNKED_TRAILERS else {
            remaining = size
            state = State.CHUNK_DATA
        }
        return true
    }

    // 각 chunk data 다음 CRLF를 소비한다.
    private fun stepChunkTrailerCrlf(): Boolean {
        takeLine() ?: return false
        state = State.CHUNK_SIZE
        return true
    }

    // 마지막 chunk 다음 trailer 헤더를 빈 줄까지 소비한다.
    private fun stepChunkedTrailers(out: MutableList<Http1Message>): Boolean {
        val line = takeLine() ?: return false
        // Trailer lines are discarded, not merged into headers.
        if (line.isEmpty()) emit(out)
        return true
    }

    private fun stepEofBody(): Boolean {
        val avail = buf.size - idx
        if (avail <= 0) return false
        appendBody(idx, avail)
        idx += avail
        return true
    }

    private fun appendBody(offset: Int, count: Int) {
        // Each buffer has its own cap: with 262,000 bytes logged and count 500, only 144 reach
        // logBody and logTruncated is set.
        val logRoom = BODY_LIMIT - logBody.size()
        if (logRoom > 0) {
            val n = minOf(logRoom, count)
            logBody.write(buf, offset, n)
            if (n < count) logTruncated = true
        } else if (count > 0) logTruncated = true

        val scriptRoom = SCRIPT_BODY_LIMIT - scriptBody.size()
        if (scriptRoom > 0) {
            val n = minOf(scriptRoom, count)
            scriptBody.write(buf, offset, n)
            if (n < count) scriptTooLarge = true
        } else if (count > 0) {
            scriptTooLarge = true
        }
    }

    private fun emit(out: MutableList<Http1Message>) {
        // 원문 바이트는 retainRaw일 때만 보관한다.
        val rawSlice = if (retainRaw) buf.copyOfRange(msgStart, idx) else null
        // Headers and bodies are copied here, so the reset below leaves the emitted message
        // intact.
        out += Http1Message(
            firstLine = firstLine,
            headers = LinkedHashMap(headers),
            body = logBody.toByteArray(),
            bodyTruncated = logTruncated,
            scriptBody = scriptBody.toByteArray(),
            scriptBodyTooLarge = scriptTooLarge,
            raw = rawSlice,
        )
        // The next message then starts at offset 0, hence msgStart is reset too.
        buf = buf.copyOfRange(idx, buf.size)
        idx = 0
        msgStart = 0
        firstLine = ""
        headers.clear()
        logBody.reset()
        logTruncated = false
        scriptBody.reset()
        scriptTooLarge = false
        remaining = 0
        state = State.START
    }

    private fun takeLine(): String? {
        var i = idx
        while (i < buf.size) {
            // One CR before LF is stripped, so CRLF and bare LF both end a line, and ISO-8859-1
            // decodes any byte.
            if (buf[i] == LF) {
                var end = i
                if (end > idx && buf[end - 1] == CR) end--
                val line = String(buf, idx, end - idx, Charsets.ISO_8859_1)
                idx = i + 1
                return line
            }
            i++
        }
        // Without an LF, idx stays put and the partial line is rescanned after the next feed.
        return null
    }

    private enum class State {
        START, HEADERS, FIXED_BODY, CHUNK_SIZE, CHUNK_DATA, CHUNK_TRAILER_CRLF, CHUNKED_TRAILERS, EOF_BODY
    }

    companion object {
        private const val CR = 13.toByte()
        private const val LF = 10.toByte()
        const val BODY_LIMIT = 256 * 1024
        // 스크립트용 캡처: 로그용(256 KB)과 분리해 1 MB까지만 따로 버퍼에 담는다.
        const val SCRIPT_BODY_LIMIT = 1024 * 1024
    }
}
