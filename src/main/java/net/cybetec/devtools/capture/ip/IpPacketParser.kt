package net.cybetec.devtools.capture.ip

import java.io.IOException
import kotlin.collections.copyOfRange

/** Stateless parser for raw IPv4 / IPv6 byte arrays. */
object IpPacketParser {

    /**
     * Determine the IP version by inspecting the high nibble of the first byte.
     * Returns null if the packet is too short or the version is not 4 or 6.
     */
    fun version(packet: ByteArray, len: Int = packet.size): IpVersion? {
        if (len < 1) return null
        // Infix and and ushr share precedence and apply left to right, so the byte is masked and
        // then shifted: 0x45 gives 4, 0x60 gives 6.
        return when (packet[0].toInt() and 0xFF ushr 4) {
            4 -> IpVersion.V4
            6 -> IpVersion.V6
            else -> null
        }
    }

    /**
     * Parse [packet] (first [len] bytes) and return an [IpHeader], or null if it is not
     * a usable IPv4 / IPv6 header.
     *
     * IPv6 packets with extension headers are walked to find the transport-layer offset
     * and protocol; the returned [IpHeader.l4Offset] saves the caller from re-walking.
     */
    fun parse(packet: ByteArray, len: Int = packet.size): IpHeader? {
        return when (version(packet, len)) {
            IpVersion.V4 -> parseV4(packet, len)
            IpVersion.V6 -> parseV6(packet, len)
            null -> null
        }
    }

    // ------------------------------------------------------------------ IPv4

    private fun parseV4(b: ByteArray, len: Int): IpHeader? {
        if (len < 20) return null
        // IHL counts 32-bit words, so 0x45 gives 5 * 4 = 20 bytes, which is also the transport
        // header offset.
        val ihl = (b[0].toInt() and 0x0F) * 4
        // An IHL below 5 is invalid, and any options must lie within the first len bytes.
        if (ihl < 20 || len < ihl) return null
        val protocol = b[9].toInt() and 0xFF
        // Source is bytes 12..15 and destination is 16..19. Both are copied, so the header does
        // not share the packet buffer.
        val src = b.copyOfRange(12, 16)
        val dst = b.copyOfRange(16, 20)
        return IpHeader(IpVersion.V4, protocol, ihl, src, dst)
    }

    // ------------------------------------------------------------------ IPv6

    /**
     * Walk the IPv6 extension-header chain until we reach a transport protocol
     * (TCP=6, UDP=17, ICMPv6=58) or an unknown / terminal header.
     *
     * Extension header types we follow:
     *   0  = Hop-by-Hop Options
     *   43 = Routing
     *   60 = Destination Options
     */
    private fun parseV6(b: ByteArray, len: Int): IpHeader? {
        if (len < 40) return null
        // The fixed 40-byte header has next header at byte 6, source at 8..23 and destination at
        // 24..39.
        val src = b.copyOfRange(8, 24)
        val dst = b.copyOfRange(24, 40)
        var nextHeader = b[6].toInt() and 0xFF
        var offset = 40

        // Guard against malformed / circular next-header chains
        repeat(8) {
            when (nextHeader) {
                IpProto.HOP_BY_HOP,
                IpProto.ROUTING,
                IpProto.DESTINATION_OPTIONS -> {
                    // The next-header and length bytes must be present. A truncated chain reports
                    // no protocol at the extension's offset.
                    if (offset + 2 > len) return IpHeader(IpVersion.V6, null, offset, src, dst)
                    // The length field counts 8-byte units beyond the first 8: 0 gives 8 bytes, 1
                    // gives 16.
                    val extLen = ((b[offset + 1].toInt() and 0xFF) + 1) * 8
                    nextHeader = b[offset].toInt() and 0xFF
                    offset += extLen
                    // The returned offset can exceed len here, so callers must bounds-check
                    // l4Offset.
                    if (offset > len) return IpHeader(IpVersion.V6, null, offset, src, dst)
                }
                // Fragment, No Next Header and any other value stop the walk with a null protocol.
                IpProto.TCP,
                IpProto.UDP,
                IpProto.ICMPV6 -> return IpHeader(IpVersion.V6, nextHeader, offset, src, dst)
                else -> return IpHeader(IpVersion.V6, null, offset, src, dst)
            }
        }
        // After eight extension headers the walk gives up without a protocol.
        return IpHeader(IpVersion.V6, null, offset, src, dst)
    }

    // -------------------------------------------------------------------- Util

    /**
     * Format a raw address byte array as a human-readable string.
     * IPv4 → "a.b.c.d"
     * IPv6 → per RFC 5952 (zero-compression, lowercase hex)
     */
    @Throws(IOException::class)
    fun formatAddress(version: IpVersion, addr: ByteArray): String {
        return when (version) {
            IpVersion.V4 -> addr.joinToString(".") { (it.toInt() and 0xFF).toString() }
            IpVersion.V6 -> Ipv6Address.format(addr)
        }
    }
}
