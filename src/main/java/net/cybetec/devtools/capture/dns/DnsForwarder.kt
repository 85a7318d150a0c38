package net.cybetec.devtools.capture.dns

import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.util.concurrent.Executor
import java.util.concurrent.atomic.AtomicInteger
import net.cybetec.devtools.capture.ip.IpPacketParser
import net.cybetec.devtools.capture.ip.IpProto
import net.cybetec.devtools.capture.ip.IpVersion
import net.cybetec.devtools.capture.tcp.Ipv4PacketBuilder
import net.cybetec.devtools.capture.tun.TunWriter

/**
 * VPN 내부 DNS interception.
 *
 * IPv4 UDP queries to port 53 are relayed to their destination resolver over
 * plain UDP — a per-query socket PROTECTed so it cannot loop in the VPN,
 * responses synthesized back out the TUN. Anything else (including TCP DNS)
 * returns false.
 */
class DnsForwarder(
    private val protect: (DatagramSocket) -> Unit,
    private val writer: TunWriter,
    private val executor: Executor,
    private val timeoutMs: Int = 5000,
) {
    private val ipId = AtomicInteger(0)

    /** @return true if the packet is a UDP DNS query handed off to the relay. */
    fun forward(packet: ByteArray): Boolean {
        val h = IpPacketParser.parse(packet) ?: return false
        // Only IPv4 UDP is relayed. TCP DNS and IPv6 fall through to the caller.
        if (h.version != IpVersion.V4 || h.l4Protocol != IpProto.UDP) return false
        val base = h.l4Offset
        // Needs the full 8-byte UDP header.
        if (packet.size < base + 8) return false
        // Destination port is at UDP offset 2.
        if (u16(packet, base + 2) != 53) return false // not our DNS port
        val dstIp = h.dstAddr.toInt()
        val srcIp = h.srcAddr.toInt()
        val srcPort = u16(packet, base)
        val udpLen = u16(packet, base + 4)
        val dnsOff = base + 8
        // UDP length includes its 8-byte header, so 40 gives a 32-byte query. Lengths under 8 give
        // an empty query.
        val dnsLen = (udpLen - 8).coerceAtLeast(0)
        // Rejects a UDP length that runs past the captured bytes.
        if (dnsOff + dnsLen > packet.size) return false
        // Copied so the relay never reads the caller's buffer after forward returns.
        val query = packet.copyOfRange(dnsOff, dnsOff + dnsLen)

        // The blocking send and receive run on the executor, off the caller's thread.
        executor.execute { relay(srcIp, dstIp, srcPort, query) }
        return true
    }

    private fun relay(srcIp: Int, dstIp: Int, srcPort: Int, query: ByteArray) {
        val socket = DatagramSocket()
        try {
            // Protect runs before send, so the query leaves outside the VPN.
            protect(socket) // raw socket to the resolver — must bypass the VPN
            // Bounds receive. A timeout throws and the query is dropped.
            socket.soTimeout = timeoutMs
            val upstream = InetAddress.getByAddress(dstIp.toBytes())
            socket.send(DatagramPacket(query, query.size, upstream, 53))
            // 64 KiB holds any UDP datagram.
            val buf = ByteArray(64 * 1024)
            val resp = DatagramPacket(buf, buf.size)
            socket.receive(resp)
            // Reply swaps directions: response src port = 53.
            val reply = Ipv4PacketBuilder.buildUdp(
                srcIp = dstIp,
                dstIp = srcIp,
                srcPort = 53,
                dstPort = srcPort,
                payload = buf.copyOf(resp.length),
                identification = ipId.getAndIncrement() and 0xFFFF,
            )
            writer.write(reply)
        } catch (e: Exception) {
            // fail → drop
        } finally {
            runCatching { socket.close() }
        }
    }

    private fun u16(p: ByteArray, o: Int): Int =
        ((p[o].toInt() and 0xFF) shl 8) or (p[o + 1].toInt() and 0xFF)

    /**
     * Big-endian, matching the byte order of the parsed addresses.
     */
    private fun Int.toBytes() = byteArrayOf(
        (this ushr 24 and 0xFF).toByte(), (this ushr 16 and 0xFF).toByte(),
        (this ushr 8 and 0xFF).toByte(), (this and 0xFF).toByte(),
    )

    private fun ByteArray.toInt() =
        ((this[0].toInt() and 0xFF) shl 24) or ((this[1].toInt() and 0xFF) shl 16) or
                ((this[2].toInt() and 0xFF) shl 8) or (this[3].toInt() and 0xFF)
}
