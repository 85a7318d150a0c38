package net.cybetec.devtools.capture.ip

import java.io.IOException

/**
 * Parsed information about an IP packet.
 *
 * @param version        IPv4 or IPv6.
 * @param l4Protocol     IP protocol next-header value (TCP=6, UDP=17, etc.), or null if unknown.
 * @param l4Offset       Byte offset into the original packet array where the transport header starts.
 * @param srcAddr        4 bytes (IPv4) or 16 bytes (IPv6) — raw network-order address.
 * @param dstAddr        4 bytes (IPv4) or 16 bytes (IPv6) — raw network-order address.
 */
data class IpHeader(
    val version: IpVersion,
    val l4Protocol: Int?,
    val l4Offset: Int,
    val srcAddr: ByteArray,
    val dstAddr: ByteArray,
) {
    /** Human-readable source address string. */
    val srcText: String
        /**
         * The getter throws if a V6 header's address is not 16 bytes, because Ipv6Address.format
         * rejects it.
         */
        @Throws(IOException::class) get() = IpPacketParser.formatAddress(version, srcAddr)
    /** Human-readable destination address string. */
    val dstText: String
        @Throws(IOException::class) get() = IpPacketParser.formatAddress(version, dstAddr)

    // Addresses are compared by content, not by array reference
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is IpHeader) return false
        return version == other.version &&
            l4Protocol == other.l4Protocol &&
            l4Offset == other.l4Offset &&
            srcAddr.contentEquals(other.srcAddr) &&
            dstAddr.contentEquals(other.dstAddr)
    }

    override fun hashCode(): Int {
        var result = version.hashCode()
        // A null protocol hashes as -1. Parsed protocols are 0..255, so they never share that
        // value.
        result = 31 * result + (l4Protocol ?: -1)
        result = 31 * result + l4Offset
        // Content hashes match the contentEquals checks in equals, so equal headers always get
        // equal hash codes.
        result = 31 * result + srcAddr.contentHashCode()
        result = 31 * result + dstAddr.contentHashCode()
        return result
    }
}
