/*
 * Drives the capture service end to end under Robolectric: each test starts CybetecVpnService
 * through startCapture, then plays the phone's side of a flow by writing hand-built IPv4 packets
 * into StandInVpn's tun and reading the engine's replies back from it. Loopback sockets play the
 * origins, a DNS resolver and an upstream proxy. The assertions check both the bytes the phone
 * gets back and what the pipeline recorded. TLS tests run a client SSLEngine over the flow through
 * TlsEngineChannel, so interception is judged by which CA signed the leaf the phone was shown.
 */
package net.cybetec.devtools.capture

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.net.DatagramPacket
import java.security.KeyStore
import java.security.Security
import java.security.cert.X509Certificate
import javax.net.ssl.SNIHostName
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLEngine
import javax.net.ssl.SSLSocket
import javax.net.ssl.TrustManagerFactory
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.ServerSocket
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import net.cybetec.devtools.capture.ip.IpPacketParser
import net.cybetec.devtools.capture.mitm.CaMaterial
import net.cybetec.devtools.capture.mitm.CaMaterialStore
import net.cybetec.devtools.capture.mitm.CaProvisioner
import net.cybetec.devtools.capture.mitm.CertificateGenerator
import net.cybetec.devtools.capture.mitm.InspectAllPlaceholder
import net.cybetec.devtools.capture.mitm.MitmCapability
import net.cybetec.devtools.capture.mitm.MitmTls
import net.cybetec.devtools.capture.mitm.TlsEngineChannel
import net.cybetec.devtools.capture.mitm.TlsHandshakeFailureClassifier
import net.cybetec.devtools.capture.tcp.Ipv4PacketBuilder
import net.cybetec.devtools.capture.tcp.Ipv4PacketBuilder.ACK
import net.cybetec.devtools.capture.tcp.Ipv4PacketBuilder.FIN
import net.cybetec.devtools.capture.tcp.Ipv4PacketBuilder.PSH
import net.cybetec.devtools.capture.tcp.Ipv4PacketBuilder.RST
import net.cybetec.devtools.capture.tun.CybetecVpnService
import net.cybetec.devtools.core.settings.AppSettings
import net.cybetec.devtools.core.settings.ExternalProxyConfig
import net.cybetec.devtools.data.MitmOutcomes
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
    /**
     * Collects what the engine reports; tests read its pairs (request and response exchanges),
     * updates (rows carrying a MITM decision) and envelopes (CONNECT records) through waitFor.
     */
    private val pipeline = RecordingPipeline()
    /**
     * Set whenever a test starts capture, so tearDown can stop that service; it stays null if a
     * test fails before starting.
     */
    private var service: org.robolectric.android.controller.ServiceController<CybetecVpnService>? = null

    @After
    fun tearDown() {
        // Stops the service the test started by handing it its own stop intent, so capture does
        // not carry over into the next test.
        service?.let {
            it.get().onStartCommand(CybetecVpnService.stopIntent(ApplicationProvider.getApplicationContext<Context>()), 0, 2)
        }
        StandInVpn.reset()
        // Several tests switch decryptPumpEnabled on, and resetting here keeps that from leaking
        // into later tests.
        MitmCapability.resetForTest()
    }

    /**
     * startCapture returns the service controller and the tun as a pair; the controller is kept
     * for tearDown and the tun is returned.
     */
    private fun start(settings: AppSettings = AppSettings()) = startCapture(settings, pipeline).also { service = it.first }.second

    /**
     * Uses AppPipeline instead of the shared RecordingPipeline, so the plain request is checked
     * where the app keeps it (feed entries and stats) and as a traffic_log_entries row on the
     * backend.
     */
    @Test
    fun plainHttpThroughTheTunnelReachesTheFeedAndTheBackend() {
        val origin = Origin()
        val app = AppPipeline()
        // origin.port is the destination port in the phone's packets, while the Host header still
        // names example.test.
        val tcp = PhoneTcp(startCapture(AppSettings(), app.pipeline).also { service = it.first }.second, origin.port)
        tcp.connect()
        tcp.send(httpGet("/items?id=7", "example.test"))
        assertTrue(String(tcp.readToEnd()).endsWith("hello /items?id=7"))
        tcp.finish()

        val request = waitFor { app.store.entries.value.firstOrNull() }
        // The recorded URL takes its host from the Host header and its port from the TCP
        // destination, for example example.test joined to the origin's ephemeral port.
        assertEquals("http://example.test:${origin.port}/items?id=7", request.url)
        assertEquals(200, request.status)
        assertEquals("hello /items?id=7", request.responseBody)
        assertEquals(1, app.store.stats.value.total)
        // single() also proves that the origin saw exactly one request.
        assertTrue(origin.requests.single().startsWith("GET /items?id=7 HTTP/1.1"))
        // LogStreamer inserted it on the backend.
        val row = waitFor { app.rows("traffic_log_entries").firstOrNull() }
        assertEquals(request.url, row["payload"]!!.jsonObject["url"]!!.jsonPrimitive.content)
    }

    /**
     * Checks two UDP paths: port 53 is relayed to the resolver named in the settings, and port 443
     * is dropped without a reply and counted in a log summary.
     */
    @Test
    fun dnsGoesToTheResolverOfTheSettingsAndUdp443IsDroppedAndCounted() {
        val resolverIp = "127.0.53.1"
        val resolver = DatagramSocket(53, InetAddress.getByName(resolverIp))
        // The resolver answers one datagram by sending the query back with four bytes appended, so
        // the phone's reply can be matched byte for byte and told apart from its own query.
        Thread {
            val buf = ByteArray(512)
            val q = DatagramPacket(buf, buf.size).also(resolver::receive)
            resolver.send(DatagramPacket(buf.copyOf(q.length) + byteArrayOf(1, 2, 3, 4), q.length + 4, q.socketAddress))
        }.start()
        val tun = start(AppSettings(dnsServers = listOf(resolverIp)))
        // The VPN builder received the DNS servers from the settings.
        assertEquals(listOf(resolverIp), StandInVpn.dnsServers)
        // Clears earlier log lines so the UDP/443 summary found below comes from this test.
        ShadowLog.clear()

        tun.send(Ipv4PacketBuilder.buildUdp(PHONE_IP, ip("127.0.0.9"), 5000, 443, ByteArray(30)))
        val query = byteArrayOf(0x12, 0x34, 1, 0, 0, 1, 0, 0, 0, 0, 0, 0, 1, 'a'.code.toByte(), 0, 0, 1, 0, 1)
        // The query goes from phone port 5353 to the resolver's port 53; the answer must come back
        // to the phone as an IP packet on the tun.
        tun.send(Ipv4PacketBuilder.buildUdp(PHONE_IP, ip(resolverIp), 5353, 53, query))

        val reply = tun.receive()!!
        val h = IpPacketParser.parse(reply)!!
        // The reply must look as if it came straight from the resolver: source address the
        // resolver, source port 53, destination port 5353.
        assertEquals(resolverIp, InetAddress.getByAddress(h.srcAddr).hostAddress)
        assertEquals(53, u16(reply, h.l4Offset))
        assertEquals(5353, u16(reply, h.l4Offset + 2))
        // l4Offset + 8 skips the 8-byte UDP header, which leaves the query plus the resolver's
        // four extra bytes.
        assertEquals((query + byteArrayOf(1, 2, 3, 4)).toList(), reply.copyOfRange(h.l4Offset + 8, reply.size).toList())
        // receive(300) waits 300 ms; null means nothing came back for the dropped datagram.
        assertNull("UDP/443 gets no answer", tun.receive(300))
        assertTrue(ShadowLog.getLogs().any { it.msg.contains("UDP/443 dropped: 1 total, top: 127.0.0.9=1") })
        resolver.close()
    }

    /**
     * With ISN 0xFFFFFFFD the SYN takes that number and data starts at 0xFFFFFFFE, so the nine
     * bytes of ping-wrap cross 2^32 and the next sequence number is 7.
     */
    @Test
    fun tcpTakesOnlyInOrderBytesAcrossTheSequenceWrap() {
        val echo = ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"))
        // Echo origin: whatever the engine forwards comes straight back, so duplicated or skipped
        // bytes would show in the reply.
        Thread { echo.accept().use { s -> s.getInputStream().copyTo(s.getOutputStream()) } }.start()
        val tcp = PhoneTcp(start(), echo.localPort, isn = 0xFFFFFFFDL)
        tcp.connect()
        // The sequence number wraps inside the first data segment; a segment past a gap is refused.
        tun().send(tcp.packet(ACK or PSH, "late".toByteArray(), seqNo = (tcp.seq + 10) and 0xFFFFFFFFL))
        // The engine answers the segment past the gap with an ACK still at tcp.seq, so none of its
        // four bytes were taken.
        assertEquals(tcp.seq, tcp.next()!!.ack)
        tcp.send("ping-wrap".toByteArray())
        val back = StringBuilder()
        // The echo can arrive split over several segments, so reading goes on until all nine
        // characters are in.
        while (back.length < 9) tcp.read { back.append(String(it)) }
        assertEquals("ping-wrap", back.toString())
        // A retransmission of bytes already taken is ACKed again and not passed on twice.
        tun().send(tcp.packet(ACK or PSH, "ping".toByteArray(), seqNo = (tcp.seq - 9) and 0xFFFFFFFFL))
        // seq - 9, masked to 32 bits, points back at the start of ping-wrap: from 7 it becomes
        // 0xFFFFFFFE. The engine must ACK tcp.seq again.
        assertEquals(tcp.seq, tcp.next()!!.ack)
        // No segment arrives within 300 ms, so the echo did not return ping again and the resent
        // bytes were not forwarded.
        assertNull(tcp.next(300))
    }

    /**
     * The flow must leave through the configured HTTP proxy as a CONNECT tunnel and still carry
     * the plain request and response.
     */
    @Test
    fun upstreamProxyCarriesTheFlow() {
        val origin = Origin()
        // The proxy reads the CONNECT head, dials the origin, answers 200 and then copies bytes in
        // both directions.
        val proxy = ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"))
        // Written by the proxy thread and checked after the pair has been recorded.
        var connectLine = ""
        Thread {
            proxy.accept().use { client ->
                connectLine = Origin.readHead(client.getInputStream()).substringBefore("\r\n")
                java.net.Socket("127.0.0.1", origin.port).use { up ->
                    client.getOutputStream().write("HTTP/1.1 200 Connection Established\r\n\r\n".toByteArray())
                    // Phone-to-origin copying runs on its own thread while this thread copies
                    // origin-to-phone; runCatching absorbs any failure of that copy, such as when
                    // the other side closes the sockets.
                    Thread { runCatching { client.getInputStream().copyTo(up.getOutputStream()) } }.start()
                    up.getInputStream().copyTo(client.getOutputStream())
                }
            }
        }.start()
        // ExternalProxyConfig enabled with the proxy's loopback address and port.
        val settings = AppSettings(externalProxy = ExternalProxyConfig(true, "127.0.0.1", proxy.localPort))
        val tcp = PhoneTcp(start(settings), origin.port)
        tcp.connect()
        tcp.send(httpGet("/via-proxy", "example.test"))
        assertTrue(String(tcp.readToEnd()).endsWith("hello /via-proxy"))

        val pair = waitFor { pipeline.pairs.firstOrNull() }
        // The CONNECT target is the IP and port the phone dialed, not the Host header's
        // example.test.
        assertEquals("CONNECT 127.0.0.1:${origin.port} HTTP/1.1", connectLine)
        // routedVia records the proxy the flow went through as host:port.
        assertEquals("127.0.0.1:${proxy.localPort}", pair.routedVia)
        assertEquals(200, pair.statusCode)
    }

    /**
     * Default settings put no host in decrypt scope, so the TLS bytes are relayed as they are: the
     * phone trusts only the origin's CA and still completes its handshake.
     */
    @Test
    fun tlsFlowOutOfScopeGetsAConnectEnvelopeNamedBySni() {
        val origin = tlsOrigin()
        val tcp = PhoneTcp(start(), origin.port)
        tcp.connect()
        assertTrue(tcp.tlsGet(phoneEngine(originCa.cert), httpGet("/plain-tls", "origin.test")).endsWith("hello /plain-tls"))
        tcp.finish()

        val row = waitFor { pipeline.updates.firstOrNull() }
        // One CONNECT envelope is recorded, and the update's URL is built from the SNI name
        // origin.test and the dialed port, with no path because nothing was decrypted.
        assertEquals("CONNECT", pipeline.envelopes.single().method)
        assertEquals("https://origin.test:${origin.port}", row.url)
        assertEquals(MitmOutcomes.OUT_OF_SCOPE, row.mitmDecision)
        assertEquals(InspectAllPlaceholder.outOfScopeBody("origin.test"), row.responseBody)
        // No pair is recorded, since the request inside TLS was never read.
        assertTrue(pipeline.pairs.isEmpty())
    }

    /**
     * sslProxyDomains *.test puts origin.test in scope, and decryptPumpEnabled switches decryption
     * on in MitmCapability.
     */
    @Test
    fun decryptsAnInScopeHostWithALeafFromTheAppCa() {
        val origin = tlsOrigin()
        val ctx = ApplicationProvider.getApplicationContext<Context>()
        // Creates or loads the app's CA under filesDir/ca before capture starts.
        val appCa = CaProvisioner(CaMaterialStore(File(ctx.filesDir, "ca"))).ensureLocalDevCa()
        MitmCapability.decryptPumpEnabled = true
        val tcp = PhoneTcp(start(AppSettings(sslProxyDomains = listOf("*.test"))), origin.port)
        tcp.connect()
        // This phone trusts only the app CA, so its handshake passes only if the engine presents a
        // leaf that CA signed.
        val phone = phoneEngine(appCa.cert)
        assertTrue(tcp.tlsGet(phone, httpGet("/secret", "origin.test")).endsWith("hello /secret"))
        // The leaf's issuer matching the app CA's subject shows that the engine, not the origin,
        // answered the phone's handshake.
        assertEquals(appCa.cert.subjectX500Principal, (phone.session.peerCertificates[0] as X509Certificate).issuerX500Principal)

        val pair = waitFor { pipeline.pairs.firstOrNull() }
        assertEquals("https://origin.test:${origin.port}/secret", pair.url)
        assertEquals("hello /secret", pair.responseBody)
        assertEquals(MitmOutcomes.DECRYPTED, pair.mitmDecision)
        // tunnelId ties the decrypted pair to the CONNECT envelope of the same flow.
        assertEquals(pipeline.envelopes.single().tunnelId, pair.tunnelId)
        assertEquals(MitmOutcomes.DECRYPTED, waitFor { pipeline.updates.firstOrNull() }.mitmDecision)
        assertTrue(origin.requests.single().startsWith("GET /secret HTTP/1.1"))
    }

    /**
     * mitmAllHosts puts every host in scope, and the CA is provisioned so that a leaf can be
     * minted.
     */
    @Test
    fun aClientThatRejectsTheLeafIsReportedCaUntrusted() {
        val origin = tlsOrigin()
        val ctx = ApplicationProvider.getApplicationContext<Context>()
        CaProvisioner(CaMaterialStore(File(ctx.filesDir, "ca"))).ensureLocalDevCa()
        MitmCapability.decryptPumpEnabled = true
        val tcp = PhoneTcp(start(AppSettings(mitmAllHosts = true)), origin.port)
        tcp.connect()
        // The phone trusts only the origin's CA, so it refuses the minted leaf.
        runCatching { tcp.tlsGet(phoneEngine(originCa.cert), httpGet("/x", "origin.test")) }
        // Closes the phone side after the handshake error that runCatching caught.
        tcp.finish()

        val row = waitFor { pipeline.updates.firstOrNull() }
        // The refused leaf is reported as CA_UNTRUSTED with status 502, the classifier's
        // leaf-rejected body and pinning set to true.
        assertEquals(MitmOutcomes.CA_UNTRUSTED, row.mitmDecision)
        assertEquals(502, row.statusCode)
        assertEquals(TlsHandshakeFailureClassifier.LEAF_REJECTED_BODY, row.responseBody)
        assertEquals(true, row.pinning)
    }

    /**
     * Checks that a leaf minted for a flow addressed by bare IP passes a client's hostname check
     * for that IP.
     */
    @Test
    fun aClientCheckingAnIpHostAcceptsTheLeafMintedForIt() {
        jdkTls() // Conscrypt sends no IP as a server name
        val origin = tlsOrigin()
        val appCa = appCa()
        MitmCapability.decryptPumpEnabled = true
        val tcp = PhoneTcp(start(AppSettings(mitmAllHosts = true)), origin.port)
        tcp.connect()
        // The phone names the bare IP as its server and checks the leaf against it.
        val phone = phoneEngine(appCa.cert, "127.0.0.1").apply {
            sslParameters = sslParameters.apply { endpointIdentificationAlgorithm = "HTTPS"; serverNames = listOf(SNIHostName("127.0.0.1")) }
        }
        assertTrue(tcp.tlsGet(phone, httpGet("/by-ip", "127.0.0.1")).endsWith("hello /by-ip"))
    }

    /**
     * Checks that decryption survives a TLS 1.3 KeyUpdate from the origin after the handshake.
     */
    @Test
    fun anOriginsKeyUpdateAfterTheHandshakeStillLetsTheResponseThrough() {
        jdkTls() // Conscrypt answers a key update within its next wrap and never asks for one
        // Beginning again after a TLS 1.3 handshake sends a KeyUpdate, which the engine's side must answer.
        val origin = tlsOrigin { (it as SSLSocket).startHandshake() }
        val appCa = appCa()
        MitmCapability.decryptPumpEnabled = true
        val tcp = PhoneTcp(start(AppSettings(sslProxyDomains = listOf("*.test"))), origin.port)
        tcp.connect()
        // The full body arriving shows that the engine kept decrypting the origin's records after
        // the update.
        assertTrue(tcp.tlsGet(phoneEngine(appCa.cert), httpGet("/updated", "origin.test")).endsWith("hello /updated"))
    }

    /**
     * Checks that an upstream reset is carried back to the app as an RST, and not as a FIN, when
     * the engine meets it while writing.
     */
    @Test
    fun anOriginResetMetByAWriteResetsTheAppsFlow() {
        val server = ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"))
        // The origin writes 100,000 bytes, waits for one byte from the engine, then closes with
        // SO_LINGER 0, which makes the close send an RST instead of a FIN.
        Thread { server.accept().apply { getOutputStream().write(ByteArray(100_000)); getInputStream().read(); setSoLinger(true, 0); close() } }.start()
        val tcp = PhoneTcp(start(), server.localPort)
        tcp.connect()
        // Unacknowledged, the origin's bytes fill the app's window, so the engine's reader waits to send them.
        var unacked = 0L
        // Counts the payload without ACKing any of it and stops once at least 60,000 bytes are
        // outstanding.
        while (unacked < 60_000) unacked += tcp.next()!!.payload.size
        tcp.send("a".toByteArray()) // the origin resets on it
        // Gives the origin's RST time to reach the engine's upstream socket before the next write.
        Thread.sleep(300)
        tcp.send("b".toByteArray()) // this write meets the reset
        // Acknowledges everything read so far in one step, masked to 32 bits, so the engine can
        // send the data it held back.
        tcp.ack = (tcp.ack + unacked) and 0xFFFFFFFFL
        var s: Segment
        // Each ACK lets the engine send its next segment, and the loop follows the data until a
        // segment carries RST or FIN.
        do {
            tun().send(tcp.packet(ACK))
            s = tcp.next()!!
            tcp.ack = (tcp.ack + s.payload.size) and 0xFFFFFFFFL
        } while (s.flags and (RST or FIN) == 0)
        // The flow must end with RST, not FIN, after the failed upstream write.
        assertEquals(RST, s.flags and (RST or FIN))
    }

    /** The JDK's TLS for the rest of this test; Robolectric puts Conscrypt first again before the next one. */
    private fun jdkTls() = Security.removeProvider("Conscrypt")

    /**
     * Uses the same filesDir/ca location as the decrypt tests and creates the CA there on first
     * use.
     */
    private fun appCa() = CaProvisioner(CaMaterialStore(File(ApplicationProvider.getApplicationContext<Context>().filesDir, "ca"))).ensureLocalDevCa()

    /** A TLS origin on 127.0.0.1 for origin.test, with a leaf from [originCa]. */
    private fun tlsOrigin(beforeAnswer: (java.net.Socket) -> Unit = {}): Origin {
        // A chain for origin.test signed by originCa, so a phone that trusts originCa accepts the
        // real origin.
        val chain = CertificateGenerator.create(originCa).identityFor("origin.test")
        // Served on an ephemeral loopback port with a backlog of 50; beforeAnswer is handed to
        // Origin along with the server socket.
        return Origin(MitmTls.serverContext(chain).serverSocketFactory.createServerSocket(0, 50, InetAddress.getByName("127.0.0.1")), beforeAnswer)
    }

    companion object {
        /** The origins' CA, trusted through the javax.net.ssl.trustStore setting that surefire gives the JVM. */
        val originCa: CaMaterial = CaMaterialStore(File("src/test/resources/origin-ca")).load()!!
    }

    /**
     * host becomes the SNI name and the name checked when endpoint identification is on; 443 is
     * only the port hint.
     */
    private fun phoneEngine(trusted: X509Certificate, host: String = "origin.test"): SSLEngine {
        // An empty in-memory PKCS12 store with one trusted entry, so the TrustManagerFactory
        // trusts that certificate alone and not the platform defaults.
        val ks = KeyStore.getInstance("PKCS12").apply { load(null, null); setCertificateEntry("ca", trusted) }
        val tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm()).apply { init(ks) }
        return SSLContext.getInstance("TLS").apply { init(null, tmf.trustManagers, null) }
            .createSSLEngine(host, 443).apply { useClientMode = true }
    }

    /** TLS over the phone's TCP flow: handshake, one request, everything read until the FIN. */
    private fun PhoneTcp.tlsGet(engine: SSLEngine, request: ByteArray): String {
        // pump sends every pending TLS record out through send and returns any decrypted
        // application bytes.
        val ch = TlsEngineChannel(engine)
        ch.beginHandshake()
        // Flushes the ClientHello onto the flow.
        ch.pump(::send)
        val out = StringBuilder()
        var sent = false
        // read hands each inbound chunk to the channel and returns false at the FIN, which ends
        // the loop; decrypted bytes collect in out.
        while (read { ch.offerInbound(it); out.append(String(ch.pump(::send))) }) {
            // The request is wrapped once, on the first pass after the handshake has finished.
            if (ch.handshakeFinished && !sent) {
                ch.wrapApp(request, ::send)
                sent = true
            }
        }
        return out.toString()
    }

    /**
     * The phone end of the tun, non-null only after start has run.
     */
    private fun tun() = StandInVpn.phone!!
}
