package net.cybetec.devtools.capture.ip

/**
 * RFC 1071 Internet Checksum (one's-complement 16-bit sum).
 *
 * Used to compute TCP and UDP checksums over a pseudo-header + segment.
 * The caller is responsible for zeroing the existing checksum field before calling.
 */
object InternetChecksum {
    /**
     * @param data   array containing the data range to sum
     * @param offset start of the range (inclusive)
     * @param len    number of bytes to sum (odd lengths are zero-padded)
     * @return 16-bit checksum value (already one's-complemented)
     */
    fun compute(data: ByteArray, offset: Int, len: Int): Int {
        var sum = 0L
        var i = offset
        val end = offset + len
        // Sums big-endian 16-bit words into a Long, which does not overflow for realistic lengths,
        // so carries are folded once at the end.
        while (i + 1 < end) {
            sum += ((data[i].toInt() and 0xFF) shl 8) or (data[i + 1].toInt() and 0xFF)
            i += 2
        }
        // An odd trailing byte becomes the high half of a word whose low byte is zero.
        if (i < end) {
            sum += (data[i].toInt() and 0xFF) shl 8
        }
        return fold(sum)
    }

    /**
     * Compute a TCP or UDP checksum including the IP pseudo-header.
     *
     * @param srcIp      raw source IP (4 bytes IPv4 or 16 bytes IPv6)
     * @param dstIp      raw destination IP
     * @param protocol   IP protocol number (6=TCP, 17=UDP)
     * @param l4         transport header + payload buffer (the full segment)
     * @param l4Offset   start of the segment within [l4]
     * @param l4Len      length of the segment
     * @return 16-bit checksum (already one's-complemented)
     */
    fun computeL4(
        srcIp: ByteArray,
        dstIp: ByteArray,
        protocol: Int,
        l4: ByteArray,
        l4Offset: Int,
        l4Len: Int,
    ): Int {
        var sum = 0L
        // Pseudo-header: source + destination + zero + protocol + length
        for (b in listOf(srcIp, dstIp)) {
            var i = 0
            // Address bytes are taken in pairs, so 4- and 16-byte addresses give 2 and 8 words.
            while (i + 1 < b.size) {
                sum += ((b[i].toInt() and 0xFF) shl 8) or (b[i + 1].toInt() and 0xFF)
                i += 2
            }
        }
        // The protocol is the low byte of the zero+protocol word, so it is added unshifted; only
        // the low 16 bits of the length are summed.
        sum += protocol.toLong() and 0xFF
        sum += l4Len.toLong() and 0xFFFF
        // L4 segment
        var i = l4Offset
        val end = l4Offset + l4Len
        while (i + 1 < end) {
            sum += ((l4[i].toInt() and 0xFF) shl 8) or (l4[i + 1].toInt() and 0xFF)
            i += 2
        }
        if (i < end) sum += (l4[i].toInt() and 0xFF) shl 8
        return fold(sum)
    }

    private fun fold(rawSum: Long): Int {
        var s = rawSum
        // Folds carries back in until 16 bits remain, e.g. 0x23456 becomes 0x3456 + 0x2 = 0x3458,
        // complemented to 0xCBA7.
        while (s shr 16 != 0L) {
            s = (s and 0xFFFF) + (s shr 16)
        }
        return (s.inv() and 0xFFFF).toInt()
    }
}
