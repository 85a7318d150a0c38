/*
 * Packets flow from the tun reader thread into onPacket. It hands UDP to DNS forwarding or the
 * UDP/443 counter and TCP to onTcp, which finds or creates a TcpFlow in the concurrent flows map
 * by the app-side address and port pair. Each TcpFlow keeps its sequence state under its own lock.
 * The tun thread, the upstream reader, proxy dial tasks and queued rule steps all take that lock,
 * and the flow removes itself from the map when it closes. start must run before any packet is
 * handled, because writer and dns are set there. Captured pairs go to the pipeline as wrapped by
 * rules.recording.
 */
package net.cybetec.devtools.capture.engine

import android.net.VpnService
import android.os.ParcelFileDescriptor
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.net.Socket
import java.time.Instant
import java.util.Base64
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger
import javax.net.ssl.SSLException
import kotlin.random.Random
import net.cybetec.devtools.capture.dns.DnsForwarder
import net.cybetec.devtools.capture.dns.Udp443DropCounter
import net.cybetec.devtools.capture.http.CaptureHostAssembly
import net.cybetec.devtools.capture.http.CapturedPairFactory
import net.cybetec.devtools.capture.http.ConnectEnvelope
import net.cybetec.devtools.capture.http.Http1Message
import net.cybetec.devtools.capture.http.Http1MessageParser
import net.cybetec.devtools.capture.http.PlaintextHttpSniffer
import net.cybetec.devtools.capture.ip.IpHeader
import net.cybetec.devtools.capture.ip.IpPacketParser
import net.cybetec.devtools.capture.ip.IpProto
import net.cybetec.devtools.capture.ip.IpVersion
import net.cybetec.devtools.capture.mitm.AlpnConfig
import net.cybetec.devtools.capture.mitm.CaMaterialStore
import net.cybetec.devtools.capture.mitm.CaptureEngineInstall
import net.cybetec.devtools.capture.mitm.CertPinnedHosts
import net.cybetec.devtools.capture.mitm.CertificateGenerator
import net.cybetec.devtools.capture.mitm.DecryptDecision
import net.cybetec.devtools.capture.mitm.DecryptEligibility
import net.cybetec.devtools.capture.mitm.EngineFailure
import net.cybetec.devtools.capture.mitm.InspectAllPlaceholder
import net.cybetec.devtools.capture.mitm.MitmCapability
import net.cybetec.devtools.capture.mitm.MitmOutcome
import net.cybetec.devtools.capture.mitm.MitmReason
import net.cybetec.devtools.capture.mitm.MitmSession
import net.cybetec.devtools.capture.mitm.MitmTls
import net.cybetec.devtools.capture.mitm.SslProxyMatcher
import net.cybetec.devtools.capture.mitm.TlsEngineChannel
import net.cybetec.devtools.capture.mitm.UpstreamConnectProxy
import net.cybetec.devtools.capture.tcp.Ipv4PacketBuilder
import net.cybetec.devtools.capture.tcp.Ipv4PacketBuilder.ACK
import net.cybetec.devtools.capture.tcp.Ipv4PacketBuilder.FIN
import net.cybetec.devtools.capture.tcp.Ipv4PacketBuilder.PSH
import net.cybetec.devtools.capture.tcp.Ipv4PacketBuilder.RST
import net.cybetec.devtools.capture.tcp.Ipv4PacketBuilder.SYN
import net.cybetec.devtools.capture.tcp.UpstreamConnection
import net.cybetec.devtools.capture.tls.ClientHelloParser
import net.cybetec.devtools.capture.tun.TunConfigurator
import net.cybetec.devtools.capture.tun.TunReadLoop
import net.cybetec.devtools.capture.tun.TunWriter
import net.cybetec.devtools.control.TrafficRules
import net.cybetec.devtools.core.pipeline.EntryPipeline
import net.cybetec.devtools.core.settings.SettingsRepository
import net.cybetec.devtools.data.Diag

/**
 * The VPN capture engine: establishes the tun with [TunConfigurator], reads its IPv4 packets
 * ([TunReadLoop]), answers DNS through [DnsForwarder], drops and counts UDP/443, and terminates
 * each TCP flow in a small user-space TCP whose other side is a real socket to the origin
 * ([UpstreamConnection], or [UpstreamConnectProxy] when the settings name an external proxy).
 * Plain HTTP is parsed both ways into captured pairs; TLS gets a CONNECT envelope and, when
 * eligible, is decrypted with a leaf minted from the app's CA ([MitmSession]).
 */
class VpnCaptureEngine(
    private val vpnService: VpnService,
    private val settings: SettingsRepository,
    pipeline: EntryPipeline,
    private val caStore: CaMaterialStore,
    private val rules: TrafficRules = TrafficRules(settings),
) {
    /**
     * The constructor's pipeline is used only through this wrapper, so every enqueued pair passes
     * through rules.recording.
     */
    private val pipeline = rules.recording(pipeline)
    /**
     * An unbounded pool shared by DNS forwarding, upstream connections, proxy dials and rule
     * steps. shutdownExecutors interrupts it.
     */
    private val executor: ExecutorService = Executors.newCachedThreadPool()
    /**
     * Keyed by the app side first, and close removes the entry.
     */
    private val flows = ConcurrentHashMap<FlowKey, TcpFlow>()
    /**
     * IPv4 identification counter shared by every packet the engine writes.
     */
    private val ipId = AtomicInteger()
    private val udp443 = Udp443DropCounter(onReport = { Diag.i("[vpn] $it") })

    @Volatile private var tun: ParcelFileDescriptor? = null
    @Volatile private var readLoop: TunReadLoop? = null
    @Volatile private var tunThread: Thread? = null
    @Volatile private var running = false
    /**
     * Until start runs, decryption counts as failed with NOT_NEEDED.
     */
    @Volatile private var install: CaptureEngineInstall = CaptureEngineInstall.Failed(EngineFailure.NOT_NEEDED)
    private lateinit var writer: TunWriter
    private lateinit var dns: DnsForwarder

    /** Builds the tun and starts reading it. */
    suspend fun start() {
        // Loaded before the tun exists, so the first ClientHello already sees either the generator
        // or the failure.
        install = installMitm()
        val pfd = TunConfigurator.configure(vpnService.Builder(), settings.current(), vpnService.packageName)
            .establish()
        // Without a tun, start returns with running false and writer and dns unset, and no reader
        // is started.
        if (pfd == null) {
            Diag.w("[vpn] establish() gave no tun (consent missing or revoked)")
            return
        }
        tun = pfd
        writer = TunWriter(pfd.fileDescriptor)
        dns = DnsForwarder({ vpnService.protect(it) }, writer, executor)
        // running is set before the reader starts, so onPacket's check doesn't drop the first
        // packet.
        running = true
        readLoop = TunReadLoop(pfd.fileDescriptor, ::onPacket).also { it.start() }
        rules.seed()
    }

    /** Stops reading, closes every flow and the tun, and flushes the pipeline. */
    suspend fun stop() {
        // A read already under way when the loop stops brings one more packet: it is dropped.
        running = false
        // The reader is stopped before the flows are reset, so no new flow is created while the
        // map is being emptied.
        readLoop?.stop()
        readLoop = null
        // reset writes a RST to each app and, through close, removes the flow from the map during
        // this iteration. ConcurrentHashMap's iterators tolerate that removal.
        flows.values.forEach { it.reset() }
        // runCatching keeps a failing close from skipping the pipeline flush.
        runCatching { tun?.close() }
        tun = null
        runCatching { pipeline.flushAll() }
    }

    fun shutdownExecutors() {
        // shutdownNow interrupts running tasks and discards queued ones, including pending rule
        // steps.
        executor.shutdownNow()
    }

    private fun installMitm(): CaptureEngineInstall {
        // Without CA material nothing is decrypted. A failure while creating the generator is
        // reported as KEYGEN instead of throwing out of start.
        val material = caStore.load() ?: return CaptureEngineInstall.Failed(EngineFailure.NO_CA)
        return runCatching<CaptureEngineInstall> { CaptureEngineInstall.Installed(CertificateGenerator.create(material)) }
            .getOrElse { CaptureEngineInstall.Failed(EngineFailure.KEYGEN) }
    }

    private fun onPacket(packet: ByteArray) {
        if (!running) return
        // Recorded on every packet, so toClient can tell when it runs on the reader thread.
        tunThread = Thread.currentThread()
        val h = IpPacketParser.parse(packet) ?: return
        // Only IPv4 is handled, and the size check makes sure the four bytes holding both ports
        // can be read.
        if (h.version != IpVersion.V4 || packet.size < h.l4Offset + 4) return
        when (h.l4Protocol) {
            // UDP that forwarding doesn't take and whose destination port, at bytes 2–3 of the UDP
            // header, is 443 is counted by destination address. No UDP other than forwarded DNS
            // goes anywhere.
            IpProto.UDP -> if (!dns.forward(packet) && u16(packet, h.l4Offset + 2) == 443) {
                udp443.record(int32(h.dstAddr))
            }
            IpProto.TCP -> onTcp(packet, h)
        }
    }

    private fun onTcp(p: ByteArray, h: IpHeader) {
        val o = h.l4Offset
        if (p.size < o + 20) return
        // The IPv4 total length at bytes 2–3 bounds the segment, so bytes past it are ignored, and
        // a shorter packet is cut at its real size.
        val end = minOf(u16(p, 2), p.size)
        // The low six bits of the TCP flags byte hold URG, ACK, PSH, RST, SYN and FIN.
        val flags = p[o + 13].toInt() and 0x3F
        val seq = u32(p, o + 4)
        // The data offset is the high nibble of byte 12, counted in 32-bit words, so 0x50 gives 5
        // words or 20 bytes. Capping at end keeps the range from being inverted.
        val payload = p.copyOfRange(minOf(o + (p[o + 12].toInt() ushr 4 and 0xF) * 4, end), end)
        // The source is the app and the destination is the origin.
        val key = FlowKey(int32(h.srcAddr), u16(p, o), int32(h.dstAddr), u16(p, o + 2))
        val flow = flows[key]
        if (flow != null) {
            flow.onSegment(seq, u32(p, o + 8), flags, u16(p, o + 14), payload)
        } else if (flags and SYN != 0 && flags and ACK == 0) {
            // Only a bare SYN opens a flow. Its SYN-ACK waits until open reaches the origin.
            TcpFlow(key, seq, u16(p, o + 14)).also { flows[key] = it }.open()
        } else if (flags and RST == 0 && (payload.isNotEmpty() || flags and FIN != 0)) {
            // A segment of a flow we don't hold is refused.
            val ackNo = seq + payload.size + (if (flags and FIN != 0) 1 else 0)
            // The RST takes its seq from the segment's ack field and acknowledges everything the
            // segment carried. For example, seq 1000 with 100 bytes and a FIN gives ack 1101.
            writer.write(
                Ipv4PacketBuilder.buildTcp(key.dstIp, key.srcIp, key.dstPort, key.srcPort, u32(p, o + 8),
                    ackNo and MASK, RST or ACK, 0, identification = ipId.getAndIncrement()),
            )
        }
    }

    /** Decrypt scope from the settings: bypass lists first, then decrypt-all, then the SSL list. */
    private fun decide(host: String): DecryptDecision {
        // Settings are read on every call, so a change applies from the next ClientHello.
        val s = settings.current()
        return when {
            // Pinned hosts and the ignore list win even when decrypt-all is on.
            CertPinnedHosts.isPinned(host) || SslProxyMatcher.matches(host, s.ignoreHosts) ->
                DecryptDecision(false, MitmReason.ALWAYS_BYPASS)
            s.mitmAllHosts -> DecryptDecision(true, MitmReason.MITM_ALL_HOSTS)
            SslProxyMatcher.matches(host, s.sslProxyDomains) -> DecryptDecision(true, MitmReason.IN_SSL_LIST)
            else -> DecryptDecision(false, MitmReason.NOT_IN_SSL_LIST)
        }
    }

    private data class FlowKey(val srcIp: Int, val srcPort: Int, val dstIp: Int, val dstPort: Int)

    /**
     * NEW lasts until the first bytes decide. TLS_HELLO gathers a ClientHello across segments,
     * HTTP parses plaintext, TLS_MITM decrypts, and PASS relays bytes unread.
     */
    private enum class Mode { NEW, TLS_HELLO, HTTP, TLS_MITM, PASS }

    /**
     * One TCP connection from an app, terminated here. Sequence numbers are kept mod 2^32;
     * segments out of order are not queued but answered with a duplicate ACK so the app
     * retransmits; our own data is paced by the app's advertised window and not retransmitted
     * (the tun does not lose packets).
     */
    private inner class TcpFlow(val key: FlowKey, clientIsn: Long, window: Int) {
        /**
         * Guards the mutable state below. toClient waits on it for the window, and ACK handling
         * and close notify it.
         */
        private val lock = Object()
        private val serverIpText = ipText(key.dstIp)
        /**
         * The app's SYN uses one sequence number, so its first data byte is ISN + 1.
         */
        private var rcvNxt = (clientIsn + 1) and MASK
        /**
         * Our initial sequence number is random and masked into the 32-bit range.
         */
        private val iss = Random.nextInt().toLong() and MASK
        private var sndNxt = iss
        private var sndUna = iss
        private var clientWindow = window
        private var connected = false
        private var finSent = false
        private var finReceived = false
        @Volatile private var closed = false
        /**
         * Payload bytes sent to the app. failMitm reads it to tell whether any data reached the
         * app.
         */
        private var sentToClient = 0L

        /**
         * No-ops until open wires them to the direct connection or the proxy socket.
         */
        private var upWrite: (ByteArray) -> Unit = {}
        private var upClose: () -> Unit = {}
        private var routedVia = ""

        private var mode = Mode.NEW
        private var host = serverIpText
        private val hello = ByteArrayOutputStream()
        // With a rule that may act, each message is held whole and passes the traffic rules in turn.
        private val ruled = rules.active()
        /**
         * retainRaw is on only when rules are active, because the rule steps send the parsed
         * message's raw bytes.
         */
        private val reqParser = Http1MessageParser(isRequest = true, retainRaw = ruled)
        private val respParser = Http1MessageParser(isRequest = false, retainRaw = ruled)
        /**
         * FIFO of parsed requests with their start time. Each parsed response is paired with the
         * oldest entry, so pairing assumes responses come back in request order.
         */
        private val pendingRequests = ArrayDeque<Pair<Http1Message, Instant>>()
        private val exchanges = ArrayDeque<TrafficRules.Exchange>()
        /**
         * Tail of the queued rule steps. Each new step is chained onto it, so held messages are
         * handled in arrival order.
         */
        private var chain: CompletableFuture<*> = CompletableFuture.completedFuture(null)
        private var envelope: ConnectEnvelope? = null
        /**
         * Outcome and placeholder body reported through the envelope when a TLS flow is relayed
         * without decryption.
         */
        private var passOutcome = MitmOutcome.OUT_OF_SCOPE
        private var passBody: String? = null
        private var session: MitmSession? = null
        private var accepted: TlsEngineChannel? = null
        private var upTls: TlsEngineChannel? = null
        /**
         * Plaintext for each side is held here until both handshakes finish, then flushMitm
         * encrypts it.
         */
        private val toUpstream = ByteArrayOutputStream()
        private val toApp = ByteArrayOutputStream()

        /** Dials the origin; the SYN-ACK goes out once it answers, a RST if it can't be reached. */
        fun open() {
            // Settings are read per flow. An enabled proxy with a blank host or a non-positive
            // port is treated as no proxy.
            val proxy = settings.current().externalProxy
            if (!proxy.enabled || proxy.host.isBlank() || proxy.port <= 0) {
                // protect keeps the upstream socket out of the VPN, so its traffic doesn't loop
                // back into the tun.
                val conn = UpstreamConnection(serverIpText, key.dstPort, { vpnService.protect(it) }, executor)
                upWrite = conn::write
                upClose = conn::close
                // Callbacks in order: ready sends the SYN-ACK, data goes to fromServer, end of
                // stream to serverClosed, and an error resets the flow.
                conn.connect(::onUpstreamReady, ::fromServer, ::serverClosed, ::reset)
                return
            }
            // Recorded on the plain-HTTP pairs that go through the proxy.
            routedVia = "${proxy.host}:${proxy.port}"
            // Basic credentials are "user:password" in base64, and a null password is sent as
            // empty, so user dev gives "dev:".
            val auth = proxy.username?.let {
                "Basic " + Base64.getEncoder().encodeToString("$it:${proxy.password.orEmpty()}".toByteArray())
            }
            // Dialing blocks, so it runs on the pool. This same task then reads upstream until the
            // flow closes or the origin ends.
            executor.execute {
                val socket: Socket = try {
                    UpstreamConnectProxy { vpnService.protect(it) }
                        .dial(proxy.host, proxy.port, serverIpText, key.dstPort, auth)
                } catch (_: IOException) {
                    reset()
                    return@execute
                }
                // A failed write closes the socket, so the reader below resets the flow.
                upWrite = { b -> runCatching { socket.getOutputStream().apply { write(b); flush() } }.onFailure { runCatching { socket.close() } } }
                upClose = { runCatching { socket.close() } }
                // Called before the read loop starts, so the SYN-ACK goes out as soon as the
                // tunnel is up.
                onUpstreamReady()
                try {
                    val buf = ByteArray(64 * 1024)
                    while (!closed) {
                        val n = socket.getInputStream().read(buf)
                        if (n < 0) break
                        if (n > 0) fromServer(buf.copyOf(n))
                    }
                    // End of stream from the origin closes our side with a FIN.
                    serverClosed()
                } catch (_: IOException) {
                    // An error after close or after our FIN is ignored, since closing the socket
                    // ends a pending read.
                    if (!closed && !finSent) reset()
                }
            }
        }

        /**
         * connected lets a retransmitted SYN be answered, and the SYN-ACK carries our MSS option.
         */
        private fun onUpstreamReady() = synchronized(lock) {
            connected = true
            sendSynAck()
        }

        private fun sendSynAck() {
            emit(SYN or ACK, iss, mss = MSS)
            // The SYN uses one sequence number, so our data starts at iss + 1.
            sndNxt = (iss + 1) and MASK
        }

        fun onSegment(seq: Long, ack: Long, flags: Int, window: Int, payload: ByteArray) {
            synchronized(lock) {
                if (closed) return
                // A RST from the app closes the flow without an answer.
                if (flags and RST != 0) return close()
                if (flags and SYN != 0) {
                    // A retransmitted SYN: answer again once the origin is connected.
                    if (connected && seq == ((rcvNxt - 1) and MASK)) sendSynAck()
                    return
                }
                if (flags and ACK != 0) {
                    // sndUna only moves forward and never past what was sent. With sndUna 100 and
                    // sndNxt 300, ack 250 is taken, but ack 350 and ack 50 are not.
                    if (seqDiff(ack, sndUna) > 0 && seqDiff(ack, sndNxt) <= 0) sndUna = ack
                    clientWindow = window
                    // Wakes any toClient waiting for room in the window.
                    lock.notifyAll()
                }
                val fin = flags and FIN != 0
                if (payload.isNotEmpty() || fin) {
                    // Only the next expected byte is taken; anything else gets a duplicate ACK.
                    if (seq != rcvNxt) return emit(ACK, sndNxt)
                    // A FIN uses one sequence number, so rcvNxt 500 with 10 bytes and a FIN
                    // becomes 511.
                    rcvNxt = (rcvNxt + payload.size + (if (fin) 1 else 0)) and MASK
                    if (fin) finReceived = true
                    emit(ACK, sndNxt)
                    if (payload.isNotEmpty()) fromApp(payload)
                    if (fin && !finSent) {
                        // The app is done: a TLS handshake it never finished is classified, else
                        // the origin side is closed too and our FIN answers.
                        if (mode == Mode.TLS_MITM && accepted?.handshakeFinished != true) return failMitm(null)
                        // With rules active, the close is queued behind pending rule steps, so
                        // held messages still go out before the FIN.
                        if (ruled) later { upClose(); serverClosed() } else { upClose(); serverClosed() }
                    }
                }
                // Both FINs are exchanged and all our data is acknowledged, so the flow is done.
                if (finSent && finReceived && sndUna == sndNxt) close()
            }
        }

        private fun fromApp(data: ByteArray) {
            when (mode) {
                Mode.NEW, Mode.TLS_HELLO -> {
                    // Bytes gather in hello until the protocol is known, so a ClientHello split
                    // across segments is parsed whole.
                    hello.write(data)
                    val buf = hello.toByteArray()
                    // Plain HTTP is checked only in NEW. After TLS_HELLO is chosen, later segments
                    // only extend the hello.
                    if (mode == Mode.NEW && PlaintextHttpSniffer.parse(buf).method != null) {
                        mode = Mode.HTTP
                        PlaintextHttpSniffer.parse(buf).host?.let { host = it }
                        return plainFromApp(buf)
                    }
                    // 0x16 is the TLS handshake record type, and any other first byte is relayed
                    // unread.
                    if (buf[0].toInt() != 0x16) {
                        mode = Mode.PASS
                        return upWrite(buf)
                    }
                    mode = Mode.TLS_HELLO
                    // Nothing goes upstream until the record is complete or the buffer reaches the
                    // SNI limit, which keeps hello from growing without bound.
                    if (ClientHelloParser.tlsRecordComplete(buf) || buf.size >= ClientHelloParser.SNI_BUFFER_LIMIT) {
                        onClientHello(buf)
                    }
                }
                Mode.HTTP -> plainFromApp(data)
                Mode.TLS_MITM -> mitmFromApp(data)
                Mode.PASS -> upWrite(data)
            }
        }

        private fun plainFromApp(data: ByteArray) {
            // With rules active, the app's bytes are not forwarded as they are: each parsed
            // request goes out only through the rule step.
            if (ruled) return reqParser.feed(data).forEach { ruledRequest(it, { b -> upWrite(b) }, ::toClient) }
            // Without rules, requests are parsed only for capture, and the original bytes go
            // upstream unchanged.
            reqParser.feed(data).forEach { pendingRequests.addLast(it to Instant.now()) }
            upWrite(data)
        }

        private fun onClientHello(buf: ByteArray) {
            val sni = ClientHelloParser.extractSni(buf)
            val alpn = ClientHelloParser.extractAlpnProtocols(buf)
            host = sni ?: serverIpText
            val decision = decide(host)
            val generator = (install as? CaptureEngineInstall.Installed)?.generator
            // An empty ALPN offer counts as HTTP/1.1, and an offer that includes HTTP_11 qualifies
            // even if it lists other protocols.
            val http11 = alpn.isEmpty() || AlpnConfig.HTTP_11 in alpn
            if (generator != null && DecryptEligibility.shouldPump(
                    MitmCapability.decryptPumpEnabled, decision.mitm, sni != null, true, http11,
                )
            ) {
                return startMitm(generator, buf)
            }
            // The else branch covers a host in scope with an engine and SNI that still wasn't
            // pumped, for example when the app offered only protocols other than HTTP_11.
            passOutcome = when {
                sni == null -> MitmOutcome.NO_SNI
                !decision.mitm -> MitmOutcome.OUT_OF_SCOPE
                !MitmCapability.decryptPumpEnabled || generator == null -> MitmOutcome.NO_ENGINE
                else -> MitmOutcome.OUT_OF_SCOPE
            }
            // A host in scope that can't be decrypted because HTTP/1.1 isn't offered gets the
            // h2-only placeholder body.
            passBody = if (decision.mitm && !http11) {
                InspectAllPlaceholder.h2OnlyBody(host)
            } else {
                InspectAllPlaceholder.bodyFor(host, passOutcome)
            }
            // The envelope records the relayed TLS connection as a pair, and close finalizes it.
            envelope = ConnectEnvelope(host, key.dstPort, pipeline, Instant::now).also { it.open() }
            mode = Mode.PASS
            // The buffered hello goes upstream unchanged, and the flow relays from here on.
            upWrite(buf)
        }

        private fun startMitm(generator: CertificateGenerator, hello: ByteArray) {
            // The session starts before the leaf is minted, so a mint failure can still be
            // finalized on it.
            val s = MitmSession(host, key.dstPort, generator, pipeline).also { session = it }
            s.start()
            val serverEngine = try {
                s.serverEngine()
            } catch (e: Exception) {
                Diag.w("[vpn] leaf for $host failed", e)
                s.finalizeLeafMintFailed()
                mode = Mode.PASS
                // The fallback relays the original hello unchanged, so the app talks to the origin
                // directly.
                return upWrite(hello)
            }
            mode = Mode.TLS_MITM
            // The origin-facing engine uses the SNI host and port and limits ALPN to HTTP/1.1.
            val clientEngine = MitmTls.clientContext().createSSLEngine(host, key.dstPort).apply {
                useClientMode = true
                sslParameters = sslParameters.also { AlpnConfig.applyHttp11(it) }
            }
            upTls = TlsEngineChannel(clientEngine).apply {
                // Starting the upstream handshake right away sends its ClientHello through upWrite
                // while the app-side handshake goes on.
                beginHandshake()
                pump(upWrite)
            }
            // Faces the app with the minted leaf, and the buffered ClientHello is replayed into it
            // next.
            accepted = TlsEngineChannel(serverEngine).apply { beginHandshake() }
            mitmFromApp(hello)
        }

        private fun mitmFromApp(data: ByteArray) {
            val acc = accepted ?: return
            acc.offerInbound(data)
            val plain = try {
                // pump writes handshake records back to the app and returns any decrypted
                // application data.
                acc.pump(::toClient)
            } catch (e: SSLException) {
                return failMitm(e)
            }
            if (plain.isNotEmpty() && ruled) {
                // Rule-forwarded requests are held for encryption to the origin, and rule answers
                // go to the app through mitmToApp.
                reqParser.feed(plain).forEach { ruledRequest(it, { b -> toUpstream.write(b); flushMitm() }, ::mitmToApp) }
            } else if (plain.isNotEmpty()) {
                reqParser.feed(plain).forEach { pendingRequests.addLast(it to Instant.now()) }
                toUpstream.write(plain)
            }
            // Called on every input, because a finished handshake may release held plaintext even
            // when no new data arrived.
            flushMitm()
        }

        private fun mitmFromServer(data: ByteArray) {
            val up = upTls ?: return
            up.offerInbound(data)
            val plain = try {
                // Handshake records for the origin go out through upWrite. Decrypted response data
                // comes back.
                up.pump(upWrite)
            } catch (e: SSLException) {
                return failMitm(e)
            }
            if (plain.isNotEmpty() && ruled) {
                respParser.feed(plain).forEach { ruledResponse(it, ::mitmToApp) }
            } else if (plain.isNotEmpty()) {
                respParser.feed(plain).forEach(::emitPair)
                toApp.write(plain)
            }
            flushMitm()
        }

        /** Passes held plaintext on once each side's handshake allows; finalizes the envelope as decrypted. */
        private fun flushMitm() {
            val acc = accepted ?: return
            val up = upTls ?: return
            if (!acc.handshakeFinished || !up.handshakeFinished) return
            session?.finalizeDecrypted()
            // Each held buffer is encrypted in one go and then cleared. For example, a request
            // decrypted before the origin handshake ends waits here.
            if (toUpstream.size() > 0) up.wrapApp(toUpstream.toByteArray(), upWrite).also { toUpstream.reset() }
            if (toApp.size() > 0) acc.wrapApp(toApp.toByteArray(), ::toClient).also { toApp.reset() }
        }

        private fun failMitm(e: Exception?) {
            e?.let { Diag.i("[vpn] TLS with $host failed: ${it.message}") }
            // Reports which handshakes completed and whether data reached the app, so the session
            // can classify the failure.
            session?.finalizeFailure(
                acceptedReady = accepted?.handshakeFinished == true,
                serverReady = upTls?.handshakeFinished == true,
                hasSentClientData = sentToClient > 0,
            )
            reset()
        }

        private fun fromServer(data: ByteArray) {
            synchronized(lock) {
                if (closed) return
                when (mode) {
                    Mode.HTTP -> {
                        // With rules active, origin bytes reach the app only through the response
                        // rule step.
                        if (ruled) return respParser.feed(data).forEach { ruledResponse(it, ::toClient) }
                        // Without rules, a pair is emitted for each complete response, and the raw
                        // bytes go to the app unchanged.
                        respParser.feed(data).forEach(::emitPair)
                        toClient(data)
                    }
                    Mode.TLS_MITM -> mitmFromServer(data)
                    else -> toClient(data)
                }
            }
        }

        private fun emitPair(response: Http1Message?) {
            // A response with no pending request still gives a pair, with a null request and the
            // current time as start.
            val (request, start) = pendingRequests.removeFirstOrNull() ?: (null to Instant.now())
            emitPair(request, response, start, exchanges.removeFirstOrNull())
        }

        private fun emitPair(request: Http1Message?, response: Http1Message?, start: Instant, ex: TrafficRules.Exchange?) {
            if (mode == Mode.TLS_MITM) {
                // Decrypted pairs go through the session, and rules.mark tags each pair with its
                // exchange.
                return session!!.emitDecryptedPair(request, response, start, Instant.now()) { rules.mark(it, ex) }
            }
            // A Host header wins over the SNI or address host, and the result is sanitized against
            // the origin IP.
            val candidate = request?.headers?.get("host") ?: host
            pipeline.enqueue(
                rules.mark(
                    CapturedPairFactory.build(
                        request, response, CaptureHostAssembly.sanitizedHost(candidate, serverIpText), key.dstPort,
                        isTls = false, startTime = start, endTime = Instant.now(), routedVia = routedVia,
                    ),
                    ex,
                ),
            )
        }

        /**
         * Runs [step] under the flow's lock on the executor, once [after] is done and after the flow's
         * earlier held messages; a step that fails resets the flow.
         */
        private fun later(after: CompletableFuture<*> = chain, step: () -> Unit) {
            // allOf waits for both the old tail and after. handleAsync runs whether either of them
            // failed, so one failed step does not stall later ones. The new future becomes the
            // tail.
            chain = CompletableFuture.allOf(chain, after).handleAsync({ _, _ ->
                synchronized(lock) {
                    // Steps that run after close are skipped.
                    if (!closed) runCatching(step).onFailure { Diag.w("[vpn] traffic rule failed", it); reset() }
                }
            }, executor)
        }

        /** Request point: the traffic rules pass [m] on through [send], answer it through [answer], or drop the flow. */
        private fun ruledRequest(m: Http1Message, send: (ByteArray) -> Unit, answer: (ByteArray) -> Unit) {
            val start = Instant.now()
            val ex = rules.exchange(m, host, key.dstPort, mode == Mode.TLS_MITM)
            // The rule call runs on the pool outside the lock, so several requests may be
            // evaluated at once while their results are applied in order.
            val step = CompletableFuture.supplyAsync({ rules.onRequest(ex, m) }, executor)
            later(step) {
                val s = step.join()
                val fwd = s.forward
                if (fwd != null) {
                    // The forwarded message and its exchange are queued for pairing before it is
                    // sent.
                    pendingRequests.addLast(fwd to start)
                    exchanges.addLast(ex)
                    send(fwd.raw!!)
                } else {
                    // A rule answer is recorded as the pair and sent to the app without contacting
                    // the origin. With no answer, the flow is reset.
                    emitPair(m, s.answer, start, ex)
                    s.answer?.raw?.let(answer) ?: reset()
                }
            }
        }

        /** Response point: the traffic rules hand [m] (maybe changed) to the app through [deliver], or drop the flow. */
        private fun ruledResponse(m: Http1Message, deliver: (ByteArray) -> Unit) {
            // The response rule runs after all earlier steps. It reads the oldest open exchange
            // under the lock, and emitPair removes that exchange later.
            val step = chain.thenApplyAsync({ rules.onResponse(synchronized(lock) { exchanges.firstOrNull() }, m) }, executor)
            later(step) {
                val fwd = step.join().forward
                // emitPair removes the oldest pending request and exchange, so the queues stay in
                // step.
                emitPair(fwd ?: m)
                fwd?.raw?.let(deliver) ?: reset()
            }
        }

        private fun mitmToApp(b: ByteArray) {
            // The MITM answer path: plaintext is held and encrypted to the app once both
            // handshakes allow.
            toApp.write(b)
            flushMitm()
        }

        /** Sends [data] to the app in MSS-sized segments, within the app's receive window. */
        private fun toClient(data: ByteArray) {
            // The tun reader never waits for the window: it is the thread that brings the ACKs.
            val mayWait = Thread.currentThread() !== tunThread
            var off = 0
            // Nothing follows our FIN: origin bytes read before the close came in are dropped.
            while (off < data.size && !closed && !finSent) {
                val n = minOf(MSS, data.size - off)
                // Waits only when data is already unacknowledged and the new segment would overrun
                // the advertised window. With 65000 bytes in flight and a window of 65535, a
                // 1000-byte segment waits. With nothing in flight, a segment is always sent.
                while (mayWait && !closed && seqDiff(sndNxt, sndUna) > 0 && seqDiff(sndNxt, sndUna) + n > clientWindow) {
                    // wait releases the lock so onSegment can apply ACKs, and the timeout makes
                    // the loop check again even without a notify.
                    lock.wait(WINDOW_WAIT_MS)
                }
                emit(ACK or PSH, sndNxt, data.copyOfRange(off, off + n))
                sndNxt = (sndNxt + n) and MASK
                sentToClient += n
                off += n
            }
        }

        private fun serverClosed() {
            synchronized(lock) {
                if (closed) return
                // Any response still buffered, such as one ended by the close, is handled before
                // the FIN.
                if (mode == Mode.HTTP) respParser.finish().forEach { if (ruled) ruledResponse(it, ::toClient) else emitPair(it) }
                // With rules active, the FIN waits behind queued rule steps.
                if (ruled) later { sendFin() } else sendFin()
            }
        }

        private fun sendFin() {
            if (!finSent) {
                emit(FIN or ACK, sndNxt)
                sndNxt = (sndNxt + 1) and MASK
                finSent = true
            }
            // If the app already sent its FIN and all our data is acknowledged, the flow is
            // complete.
            if (finReceived && sndUna == sndNxt) close()
        }

        /** Aborts the flow with a RST to the app. */
        fun reset() {
            synchronized(lock) {
                if (closed) return
                // The RST carries sndNxt as its sequence number.
                emit(RST or ACK, sndNxt)
                close()
            }
        }

        private fun close() {
            // closed is set first, so readers, waiters and queued steps stop. Because closed is
            // already set, the reset inside failMitm returns at once, and only finalizeFailure
            // takes effect.
            closed = true
            flows.remove(key)
            upClose()
            envelope?.finalize(passOutcome, 200, body = passBody)
            if (session != null) failMitm(null)
            lock.notifyAll()
        }

        private fun emit(flags: Int, seq: Long, payload: ByteArray = ByteArray(0), mss: Int? = null) {
            // Every packet we send acknowledges rcvNxt and advertises a fixed window of 65535.
            writer.write(
                Ipv4PacketBuilder.buildTcp(
                    key.dstIp, key.srcIp, key.dstPort, key.srcPort, seq, rcvNxt, flags, WINDOW, payload,
                    ipId.getAndIncrement(), mss,
                ),
            )
        }
    }

    private companion object {
        /**
         * Sequence numbers are Longs in [0, 2^32). seqDiff truncates the difference to Int, so a =
         * 5 and b = 0xFFFFFFFB give 10 across the wrap.
         */
        const val MASK = 0xFFFFFFFFL
        /**
         * 40 bytes are left for the IPv4 and TCP headers without options, so an MTU of 1500 would
         * give 1460.
         */
        const val MSS = TunConfigurator.MTU - 40
        const val WINDOW = 65535
        const val WINDOW_WAIT_MS = 100L

        /** Signed distance a - b on the 32-bit sequence circle. */
        fun seqDiff(a: Long, b: Long): Int = (a - b).toInt()

        /**
         * Big-endian unsigned 16-bit read, with each byte masked to drop its sign.
         */
        fun u16(p: ByteArray, o: Int): Int = ((p[o].toInt() and 0xFF) shl 8) or (p[o + 1].toInt() and 0xFF)

        /**
         * Kept as a Long, so values of 2^31 and above stay positive.
         */
        fun u32(p: ByteArray, o: Int): Long = (u16(p, o).toLong() shl 16) or u16(p, o + 2).toLong()

        /**
         * Packs a 4-byte address big-endian into an Int, which may be negative.
         */
        fun int32(a: ByteArray): Int = (u16(a, 0) shl 16) or u16(a, 2)

        fun ipText(ip: Int): String = "${ip ushr 24 and 0xFF}.${ip ushr 16 and 0xFF}.${ip ushr 8 and 0xFF}.${ip and 0xFF}"
    }
}
