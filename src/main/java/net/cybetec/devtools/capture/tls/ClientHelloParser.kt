package net.cybetec.devtools.capture.tls

/**
 * TLS ClientHello tools, read straight from the raw TCP stream. No third-party TLS library involved.
 *
 * - [extractSni]: pulls the SNI hostname.
 * - [extractAlpnProtocols]: pulls the protocol list from the `application_layer_protocol_negotiation`
 *   extension.
 * - [tlsRecordComplete]: tells whether the TLS handshake record in the buffer is fully in.
 *
 * Both extractors walk the extensions block once, reading by position, and are bounded by `len`:
 * a broken input returns null / an empty list instead of an IndexOutOfBounds exception.
 */
object ClientHelloParser {

    /** Buffer cap for accumulating a ClientHello before parsing it. */
    const val SNI_BUFFER_LIMIT = 8192

    /** The `application_layer_protocol_negotiation` extension type. */
    private const val EXT_ALPN = 0x0010

    /** Returns the SNI hostname, or null if it's not a complete, wellformed-enough ClientHello. */
    fun extractSni(b: ByteArray, len: Int = b.size): String? {
        // 22 is a TLS handshake record. Byte 5 is the handshake type, where 1 means ClientHello.
        if (len < 6 || b[0].toInt() and 0xFF != 22) return null // not a TLS handshake record
        if (b[5].toInt() and 0xFF != 1) return null // wrong handshake type
        // Offset 43: a 5-byte record header, 4-byte handshake header, 2-byte version and 32-byte
        // random. With a 32-byte session id, the cipher-suite length is at 76.
        var p = 5 + 4 + 2 + 32 // record header + handshake header + client version + random
        if (p + 1 > len) return null
        p += 1 + (b[p].toInt() and 0xFF) // session id
        if (p + 2 > len) return null
        p += 2 + ((b[p].toInt() and 0xFF) shl 8 or (b[p + 1].toInt() and 0xFF)) // cipher suites
        if (p + 1 > len) return null
        p += 1 + (b[p].toInt() and 0xFF) // compression
        if (p + 2 > len) return null
        var ePos = p + 2
        // Capped at len, so a declared length longer than the buffer only ends the walk early.
        val eEnd = minOf(ePos + ((b[p].toInt() and 0xFF) shl 8 or (b[p + 1].toInt() and 0xFF)), len)
        while (ePos + 4 <= eEnd) {
            val et = (b[ePos].toInt() and 0xFF shl 8) or (b[ePos + 1].toInt() and 0xFF)
            val el = (b[ePos + 2].toInt() and 0xFF shl 8) or (b[ePos + 3].toInt() and 0xFF)
            val eData = ePos + 4
            // An extension that runs past the buffer gives null rather than skipping on to the
            // next one.
            if (eData + el > len) return null
            if (et == 0) { // server_name
                if (eData + 2 > len) return null
                val pos = eData + 2
                if (pos + 3 > len) return null
                // Skips the 2-byte server_name_list length and the 1-byte name type. Only the
                // first name is read.
                val nl = (b[pos + 1].toInt() and 0xFF shl 8) or (b[pos + 2].toInt() and 0xFF) // 1 name type + 2 name_length
                if (pos + 3 + nl > len) return null
                // Stops at the first server_name extension; later extensions are never read.
                return String(b, pos + 3, nl, Charsets.UTF_8)
            }
            ePos = eData + el
        }
        return null
    }

    /**
     * Returns the protocol names (e.g. ["h2", "http/1.1"]) from the `application_layer_protocol_negotiation`
     * extension in a wellformed-enough ClientHello, or an empty list if the extension isn't present or the
     * input can't be parsed. Same extensions-block walk as [extractSni]; a name running past the list end
     * stops the walk and the names read so far are returned.
     */
    fun extractAlpnProtocols(b: ByteArray, len: Int = b.size): List<String> {
        if (len < 6 || b[0].toInt() and 0xFF != 22) return emptyList()
        if (b[5].toInt() and 0xFF != 1) return emptyList() // wrong handshake type
        var p = 5 + 4 + 2 + 32 // record header + handshake header + client version + random
        if (p + 1 > len) return emptyList()
        p += 1 + (b[p].toInt() and 0xFF) // session id
        if (p + 2 > len) return emptyList()
        p += 2 + ((b[p].toInt() and 0xFF) shl 8 or (b[p + 1].toInt() and 0xFF)) // cipher suites
        if (p + 1 > len) return emptyList()
        p += 1 + (b[p].toInt() and 0xFF) // compression
        if (p + 2 > len) return emptyList()
        var ePos = p + 2
        // Same bounds as in extractSni. Every length is unsigned, big-endian and checked before it
        // is used.
        val eEnd = minOf(ePos + ((b[p].toInt() and 0xFF shl 8) or (b[p + 1].toInt() and 0xFF)), len)
        while (ePos + 4 <= eEnd) {
            val et = (b[ePos].toInt() and 0xFF shl 8) or (b[ePos + 1].toInt() and 0xFF)
            val el = (b[ePos + 2].toInt() and 0xFF shl 8) or (b[ePos + 3].toInt() and 0xFF)
            val eData = ePos + 4
            if (eData + el > len) return emptyList()
            if (et == EXT_ALPN) {
                // ProtocolNameList: a 2-byte total length, then (length-prefixed name)* strings.
                if (eData + 2 > len) return emptyList()
                val listLen = (b[eData].toInt() and 0xFF shl 8) or (b[eData + 1].toInt() and 0xFF)
                var pos = eData + 2
                // Bounded by the list's own length, the extension length and the buffer, whichever
                // ends first.
                val listEnd = minOf(pos + listLen, eData + el, len)
                val protocols = mutableListOf<String>()
                while (pos + 1 <= listEnd) {
                    val nl = b[pos].toInt() and 0xFF
                    // A truncated name stops the walk; the names already read are kept.
                    if (pos + 1 + nl > listEnd) break
                    protocols.add(String(b, pos + 1, nl, Charsets.US_ASCII))
                    pos += 1 + nl
                }
                return protocols
            }
            ePos = eData + el
        }
        return emptyList()
    }

    /**
     * "Has the whole handshake record come in?" Returns false for an empty buffer or an incomplete
     * handshake record, and true for a complete one or for anything that isn't a TLS handshake record,
     * so the caller can stop buffering and go on to [extractSni] / pass the data through.
     */
    fun tlsRecordComplete(b: ByteArray, len: Int = b.size): Boolean {
        if (len < 1) return false
        val type = b[0].toInt() and 0xFF
        // Other record types count as complete so the caller stops buffering at once.
        if (type != 0x16) return true // not a TLS handshake → extractSni gives null, then passthrough
        if (len < 5) return false
        // Bytes 3–4 hold the record body length. For 0x02 0x00 that is 512, so the record is
        // complete once len >= 517.
        return len >= 5 + ((b[3].toInt() and 0xFF) shl 8 or (b[4].toInt() and 0xFF))
    }
}
