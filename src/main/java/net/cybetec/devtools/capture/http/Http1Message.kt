/*
 * Holds one parsed HTTP/1.x message as the parser emits it: the first line, a header map, a body
 * copy capped for logging with its truncation flag, a second body copy with its own overflow flag,
 * and optionally the raw bytes. Equality and hashing are overridden because data class defaults
 * would compare the byte arrays by identity.
 */
package net.cybetec.devtools.capture.http

// HTTP/1.x 메시지 하나. 헤더는 소문자 키로 저장한다.
data class Http1Message(
    val firstLine: String,
    val headers: Map<String, String>,
    val body: ByteArray,
    val bodyTruncated: Boolean,
    val scriptBody: ByteArray,
    val scriptBodyTooLarge: Boolean,
    val raw: ByteArray?,
) {
    // 배열은 내용으로 비교한다. raw가 있으면 상대의 null은 빈 배열로 본다.
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is Http1Message) return false
        if (firstLine == other.firstLine && headers == other.headers &&
            body.contentEquals(other.body) && bodyTruncated == other.bodyTruncated &&
            scriptBody.contentEquals(other.scriptBody) && scriptBodyTooLarge == other.scriptBodyTooLarge
        ) {
            return if (raw != null) raw.contentEquals(other.raw ?: ByteArray(0)) else other.raw == null
        }
        return false
    }

    // scriptBodyTooLarge와 raw는 해시에 넣지 않는다.
    override fun hashCode(): Int {
        // Hashing a subset of the fields that equals compares keeps equal messages hashing
        // equally.
        var result = firstLine.hashCode()
        result = 31 * result + headers.hashCode()
        result = 31 * result + body.contentHashCode()
        result = 31 * result + bodyTruncated.hashCode()
        result = 31 * result + scriptBody.contentHashCode()
        return result
    }
}
