/*
 * Checks the raw bytes of packets from Ipv4PacketBuilder at fixed offsets, reading header fields
 * back through IpPacketParser and a local big-endian 16-bit reader.
 */
package net.cybetec.devtools.capture.tcp

import net.cybetec.devtools.capture.ip.IpPacketParser
import org.junit.Assert.assertEquals
import org.junit.Test

class Ipv4PacketBuilderTest {
    private val phone = (198 shl 24) or (18 shl 16) or 2
    private val local = (127 shl 24) or 1

    private fun u16(p: ByteArray, o: Int) = ((p[o].toInt() and 0xFF) shl 8) or (p[o + 1].toInt() and 0xFF)

    @Test
    fun tcpSegmentCarriesHeaderFieldsAndChecksumsComputedIndependently() {
        val p = Ipv4PacketBuilder.buildTcp(
            phone, local, 40000, 80, seq = 1, ack = 2, flags = Ipv4PacketBuilder.ACK or Ipv4PacketBuilder.PSH,
            window = 65535, payload = "hi".toByteArray(), identification = 0x1234,
        )
        val h = IpPacketParser.parse(p)!!
        assertEquals(6, h.l4Protocol)
        // Total length 42 is the 20-byte IP header, the 20-byte TCP header and two payload bytes;
        // offset 10 is the IP checksum and 36 the TCP checksum.
        assertEquals(42, u16(p, 2))
        assertEquals(0xE384, u16(p, 10))
        assertEquals(0x65B8, u16(p, 20 + 16))
        assertEquals("hi", String(p, 40, 2))
    }

    @Test
    fun synAckCarriesTheMssOptionAndHighSequenceNumbers() {
        // 0x12 is SYN with ACK; the sequence and ack values above 2^31 check that the top bit is
        // written as unsigned.
        val p = Ipv4PacketBuilder.buildTcp(local, phone, 80, 40000, 0xFFFFFFFEL, 0x80000000L, 0x12, 65535, mss = 1460)
        // Data offset of 6 words: the MSS option grows the TCP header to 24 bytes.
        assertEquals(6 shl 4, p[32].toInt() and 0xF0)
        // Option kind 2, length 4, value 0x05B4, which is 1460.
        assertEquals(listOf(2, 4, 0x05, 0xB4), (40..43).map { p[it].toInt() and 0xFF })
        assertEquals(listOf(0xFF, 0xFF, 0xFF, 0xFE, 0x80, 0, 0, 0), (24..31).map { p[it].toInt() and 0xFF })
    }

    @Test
    fun udpDatagramHasLengthAndChecksum() {
        val p = Ipv4PacketBuilder.buildUdp(local, phone, 53, 5353, "abc".toByteArray())
        // UDP length 11 is the 8-byte header plus three payload bytes; offset 26 is the UDP
        // checksum.
        assertEquals(11, u16(p, 24))
        assertEquals(0xE141, u16(p, 26))
        assertEquals(17, IpPacketParser.parse(p)!!.l4Protocol)
    }
}
