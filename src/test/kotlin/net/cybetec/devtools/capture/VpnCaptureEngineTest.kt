package net.cybetec.devtools.capture

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.ServerSocket
import net.cybetec.devtools.capture.ip.IpPacketParser
import net.cybetec.devtools.capture.tcp.Ipv4PacketBuilder
import net.cybetec.devtools.capture.tcp.Ipv4PacketBuilder.ACK
import net.cybetec.devtools.capture.tcp.Ipv4PacketBuilder.PSH
import net.cybetec.devtools.capture.tun.CybetecVpnService
import net.cybetec.devtools.core.settings.AppSettings
import net.cybetec.devtools.core.settings.ExternalProxyConfig
import net.cybetec.devtools.stubs.android.ShadowCaptureVpnService
import net.cybetec.devtools.stubs.android.ShadowVpnServiceBuilder
import net.cybetec.devtools.stubs.android.StandInVpn
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowVpnServiceBuilder::class, ShadowCaptureVpnService::class])
class VpnCaptureEngineTest {
    private val pipeline = RecordingPipeline()
    private var service: org.robolectric.android.controller.ServiceController<CybetecVpnService>? = null

    @After
    fun tearDown() {
        service?.let {
            it.get().onStartCommand(CybetecVpnService.stopIntent(ApplicationProvider.getApplicationContext<Context>()), 0, 2)
        }
        StandInVpn.reset()
    }

    private fun start(settings: AppSettings = AppSettings()) = startCapture(settings, pipeline).also { service = it.first }.second

    @Test
    fun plainHttpThroughTheTunnelBecomesACapturedPair() {
        val origin = Origin()
        val tcp = PhoneTcp(start(), origin.port)
        tcp.connect()
        tcp.send(httpGet("/items?id=7", "example.test"))
        assertTrue(String(tcp.readToEnd()).endsWith("hello /items?id=7"))
        tcp.finish()

        val pair = waitFor { pipeline.pairs.firstOrNull() }
        assertEquals("http://example.test:${origin.port}/items?id=7", pair.url)
        assertEquals(200, pair.statusCode)
        assertEquals("hello /items?id=7", pair.responseBody)
        assertEquals("text/plain", pair.contentType)
        assertTrue(origin.requests.single().startsWith("GET /items?id=7 HTTP/1.1"))
    }

    @Test
    fun dnsGoesToTheResolverOfTheSettingsAndUdp443IsDroppedAndCounted() {
        val resolverIp = "127.0.53.1"
        val resolver = DatagramSocket(53, InetAddress.getByName(resolverIp))
        Thread {
            val buf = ByteArray(512)
            val q = DatagramPacket(buf, buf.size).also(resolver::receive)
            resolver.send(DatagramPacket(buf.copyOf(q.length) + byteArrayOf(1, 2, 3, 4), q.length + 4, q.socketAddress))
        }.start()
        val tun = start(AppSettings(dnsServers = listOf(resolverIp)))
        assertEquals(listOf(resolverIp), StandInVpn.dnsServers)
        ShadowLog.clear()

        tun.send(Ipv4PacketBuilder.buildUdp(PHONE_IP, ip("127.0.0.9"), 5000, 443, ByteArray(30)))
        val query = byteArrayOf(0x12, 0x34, 1, 0, 0, 1, 0, 0, 0, 0, 0, 0, 1, 'a'.code.toByte(), 0, 0, 1, 0, 1)
        tun.send(Ipv4PacketBuilder.buildUdp(PHONE_IP, ip(resolverIp), 5353, 53, query))

        val reply = tun.receive()!!
        val h = IpPacketParser.parse(reply)!!
        assertEquals(resolverIp, InetAddress.getByAddress(h.srcAddr).hostAddress)
        assertEquals(53, u16(reply, h.l4Offset))
        assertEquals(5353, u16(reply, h.l4Offset + 2))
        assertEquals((query + byteArrayOf(1, 2, 3, 4)).toList(), reply.copyOfRange(h.l4Offset + 8, reply.size).toList())
        assertNull("UDP/443 gets no answer", tun.receive(300))
        assertTrue(ShadowLog.getLogs().any { it.msg.contains("UDP/443 dropped: 1 total, top: 127.0.0.9=1") })
        resolver.close()
    }

    @Test
    fun tcpTakesOnlyInOrderBytesAcrossTheSequenceWrap() {
        val echo = ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"))
        Thread { echo.accept().use { s -> s.getInputStream().copyTo(s.getOutputStream()) } }.start()
        val tcp = PhoneTcp(start(), echo.localPort, isn = 0xFFFFFFFDL)
        tcp.connect()
        // The sequence number wraps inside the first data segment; a segment past a gap is refused.
        tun().send(tcp.packet(ACK or PSH, "late".toByteArray(), seqNo = (tcp.seq + 10) and 0xFFFFFFFFL))
        assertEquals(tcp.seq, tcp.next()!!.ack)
        tcp.send("ping-wrap".toByteArray())
        val back = StringBuilder()
        while (back.length < 9) tcp.read { back.append(String(it)) }
        assertEquals("ping-wrap", back.toString())
        // A retransmission of bytes already taken is ACKed again and not passed on twice.
        tun().send(tcp.packet(ACK or PSH, "ping".toByteArray(), seqNo = (tcp.seq - 9) and 0xFFFFFFFFL))
        assertEquals(tcp.seq, tcp.next()!!.ack)
        assertNull(tcp.next(300))
    }

    @Test
    fun upstreamProxyCarriesTheFlow() {
        val origin = Origin()
        val proxy = ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"))
        var connectLine = ""
        Thread {
            proxy.accept().use { client ->
                connectLine = Origin.readHead(client.getInputStream()).substringBefore("\r\n")
                java.net.Socket("127.0.0.1", origin.port).use { up ->
                    client.getOutputStream().write("HTTP/1.1 200 Connection Established\r\n\r\n".toByteArray())
                    Thread { runCatching { client.getInputStream().copyTo(up.getOutputStream()) } }.start()
                    up.getInputStream().copyTo(client.getOutputStream())
                }
            }
        }.start()
        val settings = AppSettings(externalProxy = ExternalProxyConfig(true, "127.0.0.1", proxy.localPort))
        val tcp = PhoneTcp(start(settings), origin.port)
        tcp.connect()
        tcp.send(httpGet("/via-proxy", "example.test"))
        assertTrue(String(tcp.readToEnd()).endsWith("hello /via-proxy"))

        val pair = waitFor { pipeline.pairs.firstOrNull() }
        assertEquals("CONNECT 127.0.0.1:${origin.port} HTTP/1.1", connectLine)
        assertEquals("127.0.0.1:${proxy.localPort}", pair.routedVia)
        assertEquals(200, pair.statusCode)
    }

    private fun tun() = StandInVpn.phone!!
}
