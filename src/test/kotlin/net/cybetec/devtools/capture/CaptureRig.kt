package net.cybetec.devtools.capture

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import java.io.ByteArrayOutputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.time.Instant
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.serialization.json.jsonPrimitive
import net.cybetec.devtools.data.DefaultEntryPipeline
import net.cybetec.devtools.data.DeviceCredentials
import net.cybetec.devtools.data.DeviceJwtStore
import net.cybetec.devtools.data.LogStreamer
import net.cybetec.devtools.data.SupabaseRestClient
import net.cybetec.devtools.di.CapturePipeline
import net.cybetec.devtools.stubs.android.AndroidKeyStoreStandIn
import net.cybetec.devtools.stubs.backend.StandInBackend
import kotlinx.coroutines.flow.MutableStateFlow
import net.cybetec.devtools.capture.ip.IpPacketParser
import net.cybetec.devtools.capture.ip.IpProto
import net.cybetec.devtools.capture.tcp.Ipv4PacketBuilder
import net.cybetec.devtools.capture.tcp.Ipv4PacketBuilder.ACK
import net.cybetec.devtools.capture.tcp.Ipv4PacketBuilder.FIN
import net.cybetec.devtools.capture.tcp.Ipv4PacketBuilder.PSH
import net.cybetec.devtools.capture.tcp.Ipv4PacketBuilder.SYN
import net.cybetec.devtools.capture.tun.CaptureDependencies
import net.cybetec.devtools.capture.tun.CaptureServiceLocator
import net.cybetec.devtools.capture.tun.CybetecVpnService
import net.cybetec.devtools.capture.tun.TunConfigurator
import net.cybetec.devtools.core.capture.CapturedPair
import net.cybetec.devtools.core.pipeline.EntryPipeline
import net.cybetec.devtools.core.settings.AppSettings
import net.cybetec.devtools.core.settings.RemoteSettings
import net.cybetec.devtools.core.settings.SettingsRepository
import net.cybetec.devtools.stubs.android.StandInTun
import net.cybetec.devtools.stubs.android.StandInVpn
import org.robolectric.Robolectric
import org.robolectric.android.controller.ServiceController

/** Settings held in memory, as the repository would hand them out. */
class FixedSettings(settings: AppSettings) : SettingsRepository {
    /**
     * Holds the given settings unchanged: applyRemote reports no changes and refetch does nothing,
     * so only a test writing effective.value can alter them.
     */
    override val effective = MutableStateFlow(settings)
    override fun current(): AppSettings = effective.value
    override fun applyRemote(remote: RemoteSettings, nowEpochMs: Long): List<String> = emptyList()
    override suspend fun refetch(deviceUuid: String) {}
}

/** The capture pipeline as AppGraph joins it (CapturePipeline over DefaultEntryPipeline), for a device paired on the stand-in backend. */
class AppPipeline(app: Context = ApplicationProvider.getApplicationContext()) {
    init {
        AndroidKeyStoreStandIn.install()
        StandInBackend.ensureStarted()
    }

    /** Paired under the device's own identity, as pairing does. */
    val jwtStore = DeviceJwtStore(app)
    /**
     * Stores credentials made from the value pairDevice returns for this uuid, a jti built from
     * the uuid, the uuid itself and an expiry one hour from now.
     */
    val uuid = jwtStore.deviceUuid.also {
        jwtStore.write(DeviceCredentials(StandInBackend.pairDevice(it), "jti-$it", it, Instant.now().plusSeconds(3600)))
    }
    val rest = SupabaseRestClient(jwtStore)
    /**
     * SupervisorJob keeps one failed child from cancelling the others. The scope is never
     * cancelled here.
     */
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    val store = CaptureSessionStore()
    /**
     * LogStreamer is started at once on the shared scope. DefaultEntryPipeline wraps it, and
     * CapturePipeline feeds the session store as well.
     */
    val pipeline = CapturePipeline(DefaultEntryPipeline(LogStreamer(rest, jwtStore, scope).also { it.start() }, jwtStore), store)

    /** The backend's rows of [table] for this device. */
    fun rows(table: String) = StandInBackend.rows(table).filter { it["device_uuid"]?.jsonPrimitive?.content == uuid }
}

/** Records what the engine hands the pipeline. */
class RecordingPipeline : EntryPipeline {
    /**
     * One list per entry point, so a test can tell plain pairs from envelopes and updates.
     * CopyOnWriteArrayList lets engine threads add while the test thread reads.
     */
    val pairs = CopyOnWriteArrayList<CapturedPair>()
    val envelopes = CopyOnWriteArrayList<CapturedPair>()
    val updates = CopyOnWriteArrayList<CapturedPair>()
    override fun enqueue(pair: CapturedPair) { pairs += pair }
    /**
     * The tunnelId is dropped; only the pair is kept.
     */
    override fun enqueueEnvelope(pair: CapturedPair, tunnelId: String) { envelopes += pair }
    override fun update(pair: CapturedPair, tunnelId: String) { updates += pair }
    override suspend fun flush() {}
    override suspend fun flushAll() {}
}

/** Starts CybetecVpnService as the system would and hands back the phone's end of its tunnel. */
fun startCapture(settings: AppSettings, pipeline: EntryPipeline): Pair<ServiceController<CybetecVpnService>, StandInTun> {
    // Clears any phone end left from an earlier test before this service opens its own.
    StandInVpn.reset()
    val fixed = FixedSettings(settings)
    CaptureServiceLocator.dependencies = object : CaptureDependencies {
        override val settings: SettingsRepository = fixed
        override val pipeline: EntryPipeline = pipeline
    }
    val ctx = ApplicationProvider.getApplicationContext<Context>()
    // The service gets its start intent, is created and started with start id 1, as the system
    // would do it.
    val service = Robolectric.buildService(CybetecVpnService::class.java, CybetecVpnService.startIntent(ctx))
        .create().startCommand(0, 1)
    return service to waitFor { StandInVpn.phone }
}

/**
 * Calls probe every 20 ms until it returns non-null and hands that value back. If the deadline
 * passes first, it throws IllegalStateException("timed out"), and with a timeout of 0 it throws
 * without probing.
 */
fun <T : Any> waitFor(timeoutMs: Long = 10_000, probe: () -> T?): T {
    val end = System.currentTimeMillis() + timeoutMs
    while (System.currentTimeMillis() < end) {
        probe()?.let { return it }
        Thread.sleep(20)
    }
    error("timed out")
}

fun ip(text: String): Int = InetAddress.getByName(text).address.fold(0) { acc, b -> (acc shl 8) or (b.toInt() and 0xFF) }

/**
 * The tunnel's own address, used as the source of every packet PhoneTcp sends.
 */
val PHONE_IP = ip(TunConfigurator.TUN_ADDRESS)

/**
 * A big-endian unsigned 16-bit read: bytes 0x01, 0xBB give 443.
 */
fun u16(p: ByteArray, o: Int) = ((p[o].toInt() and 0xFF) shl 8) or (p[o + 1].toInt() and 0xFF)

/**
 * Built in Long, so sequence numbers at or above 2^31 stay positive.
 */
fun u32(p: ByteArray, o: Int) = (u16(p, o).toLong() shl 16) or u16(p, o + 2).toLong()

/** One TCP segment read back from the tunnel. */
class Segment(val seq: Long, val ack: Long, val flags: Int, val payload: ByteArray)

/** An app's TCP connection driven over the tunnel with real IPv4/TCP packets. */
class PhoneTcp(private val tun: StandInTun, private val dstPort: Int, private val dst: Int = ip("127.0.0.1"), isn: Long = 1000) {
    // Derived from the destination port so that connections to different ports differ: 8080 gives
    // 48080. The range stays within 40000 to 59999.
    private val srcPort = 40000 + (dstPort % 20000)
    // seq and ack are 32-bit TCP counters kept in Long. Every advance is masked with 0xFFFFFFFF so
    // they wrap like TCP.
    var seq = isn
    var ack = 0L

    // Every segment carries the current ack and a 65535 window. seqNo can be overridden without
    // moving seq.
    fun packet(flags: Int, payload: ByteArray = ByteArray(0), seqNo: Long = seq) =
        Ipv4PacketBuilder.buildTcp(PHONE_IP, dst, srcPort, dstPort, seqNo, ack, flags, 65535, payload)

    // Each receive waits only for the time left until the shared deadline and returns null once it
    // runs out.
    fun next(timeoutMs: Long = 10_000): Segment? {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            val p = tun.receive(end - System.currentTimeMillis()) ?: return null
            val h = IpPacketParser.parse(p) ?: continue
            val o = h.l4Offset
            // Packets that are not TCP, or whose ports are not the mirror of this connection, are
            // skipped.
            if (h.l4Protocol != IpProto.TCP || u16(p, o) != dstPort || u16(p, o + 2) != srcPort) continue
            // The payload starts after the TCP header, whose length is the data-offset nibble
            // times 4 (5 gives 20 bytes). It ends at the IPv4 total length, so only IPv4 replies
            // are read correctly.
            val data = p.copyOfRange(o + (p[o + 12].toInt() ushr 4 and 0xF) * 4, u16(p, 2))
            // Masking with 0x3F keeps the six classic flag bits from FIN to URG.
            return Segment(u32(p, o + 4), u32(p, o + 8), p[o + 13].toInt() and 0x3F, data)
        }
    }

    // Runs the three-way handshake. It throws if no segment arrives or if the reply is not exactly
    // SYN|ACK.
    fun connect(): Segment {
        tun.send(packet(SYN))
        val synAck = next()!!
        check(synAck.flags == SYN or ACK) { "expected SYN-ACK, got ${synAck.flags}" }
        // The SYN uses one sequence number on each side, so both counters step past it before the
        // final ACK.
        seq = (seq + 1) and 0xFFFFFFFFL
        ack = (synAck.seq + 1) and 0xFFFFFFFFL
        tun.send(packet(ACK))
        return synAck
    }

    // Sends one ACK|PSH segment and advances seq by its length, without waiting for an ACK and
    // without retransmitting.
    fun send(data: ByteArray) {
        tun.send(packet(ACK or PSH, data))
        seq = (seq + data.size) and 0xFFFFFFFFL
    }

    /** Takes in-order data (ACKing it) until [done] or the engine's FIN; returns null at FIN. */
    fun read(onData: (ByteArray) -> Unit = {}): Boolean {
        // Throws "no segment" if nothing arrives within the default ten seconds.
        val s = next() ?: error("no segment")
        // Only a segment starting exactly at the expected ack is taken. Out-of-order or repeated
        // data is dropped but still ACKed below, which re-sends the current ack.
        if (s.seq == ack && s.payload.isNotEmpty()) {
            ack = (ack + s.payload.size) and 0xFFFFFFFFL
            onData(s.payload)
        }
        // A FIN uses one sequence number, so ack steps past it before the ACK goes out.
        if (s.flags and FIN != 0) ack = (ack + 1) and 0xFFFFFFFFL
        if (s.payload.isNotEmpty() || s.flags and FIN != 0) tun.send(packet(ACK))
        return s.flags and FIN == 0
    }

    // Loops until read reports the FIN, so the result is everything the engine sent in order.
    fun readToEnd(): ByteArray = ByteArrayOutputStream().also { out -> while (read { out.write(it) }) Unit }.toByteArray()

    // Sends FIN|ACK and steps seq past it, without waiting for the engine's reply.
    fun finish() {
        tun.send(packet(FIN or ACK))
        seq = (seq + 1) and 0xFFFFFFFFL
    }
}

/**
 * An origin on 127.0.0.1 answering each request with "hello <path>" and closing; [requests] keeps the heads.
 * [beforeAnswer] runs on the connection between the request and the answer.
 */
class Origin(val server: ServerSocket = ServerSocket(0, 50, InetAddress.getByName("127.0.0.1")), beforeAnswer: (java.net.Socket) -> Unit = {}) {
    // Filled on the server thread, one full request head per accepted connection.
    val requests = CopyOnWriteArrayList<String>()
    val port get() = server.localPort

    init {
        // A daemon thread, so it never keeps the JVM alive. accept throws once the socket is
        // closed, which ends the loop.
        Thread {
            while (!server.isClosed) {
                val s = runCatching { server.accept() }.getOrNull() ?: break
                // Connections are served one after another on this thread. use closes each socket
                // after the answer, which matches the Connection: close header.
                s.use {
                    val head = readHead(it.getInputStream())
                    requests += head
                    beforeAnswer(it)
                    // The path is the second space-separated token of the head: "GET /first
                    // HTTP/1.1" gives "hello /first", and a head with no space gives "hello ".
                    val body = "hello ${head.split(' ').getOrElse(1) { "" }}"
                    it.getOutputStream().write(
                        "HTTP/1.1 200 OK\r\nContent-Type: text/plain\r\nContent-Length: ${body.length}\r\nConnection: close\r\n\r\n$body"
                            .toByteArray(),
                    )
                }
            }
        }.apply { isDaemon = true }.start()
    }

    companion object {
        fun readHead(input: java.io.InputStream): String {
            val sb = StringBuilder()
            // Reads byte by byte until CRLFCRLF or end of stream, so any request body stays
            // unread.
            while (!sb.endsWith("\r\n\r\n")) sb.append(input.read().takeIf { it >= 0 }?.toChar() ?: break)
            return sb.toString()
        }
    }
}

/**
 * A bodyless GET ending in the blank line that closes the head.
 */
fun httpGet(path: String, host: String) = "GET $path HTTP/1.1\r\nHost: $host\r\nUser-Agent: test\r\n\r\n".toByteArray()
