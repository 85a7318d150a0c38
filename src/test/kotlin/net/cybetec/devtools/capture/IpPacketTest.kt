/*
 * Checks IpPacketParser and InternetChecksum on hand-built packets. The tests parse an IPv4
 * header, reject short or malformed packets, walk an IPv6 hop-by-hop header to UDP, and format
 * IPv6 addresses with zero-run compression. Checksums are verified by writing the computed value
 * into its field and recomputing to zero.
 */
package net.cybetec.devtools.capture

import net.cybetec.devtools.capture.ip.InternetChecksum
import net.cybetec.devtools.capture.ip.IpPacketParser
import net.cybetec.devtools.capture.ip.IpProto
import net.cybetec.devtools.capture.ip.IpVersion
import net.cybetec.devtools.capture.ip.Ipv6Address
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class IpPacketTest {
    private fun bytes(vararg v: Int) = ByteArray(v.size) { v[it].toByte() }

    // A real IPv4/TCP header: 10.0.0.2 -> 93.184.216.34, protocol 6, IHL 5.
    private val v4 = bytes(
        0x45, 0, 0, 40, 0x1c, 0x46, 0x40, 0, 0x40, 6, 0, 0, 10, 0, 0, 2, 93, 184, 216, 34,
    )

    @Test fun ipv4HeaderParsesAndItsChecksumVerifies() {
        val h = IpPacketParser.parse(v4)!!
        assertEquals(IpVersion.V4, h.version)
        assertEquals(IpProto.TCP, h.l4Protocol)
        assertEquals(20, h.l4Offset)
        assertEquals("10.0.0.2", h.srcText)
        assertEquals("93.184.216.34", h.dstText)
        // Computed with the checksum field zero, then stored high byte first. A header holding its
        // own correct checksum sums to 0.
        val sum = InternetChecksum.compute(v4, 0, 20)
        v4[10] = (sum shr 8).toByte(); v4[11] = sum.toByte()
        assertEquals(0, InternetChecksum.compute(v4, 0, 20))
    }

    @Test fun shortOrBadPacketsGiveNull() {
        // A 19-byte limit is below the 20-byte minimum IPv4 header.
        assertNull(IpPacketParser.parse(v4, 19))
        // A header length field below five words is rejected.
        assertNull(IpPacketParser.parse(bytes(0x44) + ByteArray(19)))
        // An unknown version nibble is rejected.
        assertNull(IpPacketParser.parse(bytes(0x50) + ByteArray(39)))
    }

    @Test fun ipv6WalksExtensionHeadersToTransport() {
        // A 40-byte IPv6 header, an 8-byte hop-by-hop header and an 8-byte UDP header.
        val p = ByteArray(40 + 8 + 8)
        p[0] = 0x60; p[6] = IpProto.HOP_BY_HOP.toByte()
        p[8] = 0x20; p[9] = 0x01; p[10] = 0x0d; p[11] = 0xb8.toByte(); p[23] = 1
        // A hop-by-hop length of 0 means 8 bytes, so the transport starts at 40 + 8 = 48.
        p[40] = IpProto.UDP.toByte() // hop-by-hop: next = UDP, length 0 -> 8 bytes
        val h = IpPacketParser.parse(p)!!
        assertEquals(IpProto.UDP, h.l4Protocol)
        assertEquals(48, h.l4Offset)
        assertEquals("2001:db8::1", h.srcText)
    }

    @Test fun ipv6FormatCompressesLongestZeroRunOnly() {
        // The trailing run of four zero groups is compressed rather than the earlier run of two.
        val a = ByteArray(16); a[1] = 1; a[7] = 1 // 1:0:0:1:0:0:0:0
        assertEquals("1:0:0:1::", Ipv6Address.format(a))
        // The four-group run wins over the single zero group, which stays written out.
        val one = ByteArray(16); one[1] = 1; one[5] = 1; one[15] = 1 // 1:0:1:0:0:0:0:1
        assertEquals("1:0:1::1", Ipv6Address.format(one))
        assertEquals("::", Ipv6Address.format(ByteArray(16)))
    }

    @Test fun l4ChecksumOverPseudoHeaderVerifiesToZero() {
        val src = bytes(10, 0, 0, 2); val dst = bytes(10, 0, 0, 1)
        // A UDP header with length 11 and a zero checksum field, followed by three payload bytes.
        val udp = bytes(0x30, 0x39, 0, 53, 0, 11, 0, 0, 'a'.code, 'b'.code, 'c'.code)
        // The sum covers a pseudo-header built from the addresses and protocol as well as the UDP
        // bytes. Stored at bytes 6 and 7, it makes a recomputation give 0.
        val sum = InternetChecksum.computeL4(src, dst, IpProto.UDP, udp, 0, udp.size)
        udp[6] = (sum shr 8).toByte(); udp[7] = sum.toByte()
        assertEquals(0, InternetChecksum.computeL4(src, dst, IpProto.UDP, udp, 0, udp.size))
    }
}
