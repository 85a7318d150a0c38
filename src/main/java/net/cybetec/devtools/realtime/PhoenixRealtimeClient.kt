/*
 * Runs a realtime client over a Phoenix-style socket. connect registers three channels by topic,
 * launches collectors for frames, socket state, closes and heartbeats, then opens the socket. Each
 * time the state collector sees OPEN, it sends a join for every registered channel. A join's ok
 * reply marks the channel joined, and on the device channel it moves the connection to CONNECTED.
 * A close seen under the current generation starts a single retry loop. The generation counter,
 * bumped by both connect and disconnect, makes stale collectors and retries stand down.
 */
package net.cybetec.devtools.realtime

import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

import net.cybetec.devtools.core.realtime.ControlEvent
import net.cybetec.devtools.core.realtime.PresencePayload
import net.cybetec.devtools.core.realtime.RealtimeClient
import net.cybetec.devtools.core.realtime.RealtimeConnectionState
import net.cybetec.devtools.realtime.channel.ChannelRole
import net.cybetec.devtools.realtime.channel.PhoenixChannel
import net.cybetec.devtools.realtime.channel.RealtimeChannels
import net.cybetec.devtools.realtime.channel.RealtimeTopics
import net.cybetec.devtools.realtime.decode.ControlEventDecoder
import net.cybetec.devtools.realtime.presence.PresencePayloadCodec
import net.cybetec.devtools.realtime.recovery.ControlChannelEmitThrottle
import net.cybetec.devtools.realtime.recovery.ControlChannelHealth
import net.cybetec.devtools.realtime.recovery.RealtimeRecoveryConfig
import net.cybetec.devtools.realtime.recovery.RealtimeRecoveryPolicy
import net.cybetec.devtools.realtime.transport.NoopPhoenixLogBridge
import net.cybetec.devtools.realtime.transport.PhoenixLogBridge
import net.cybetec.devtools.realtime.transport.PhoenixSocket
import net.cybetec.devtools.realtime.transport.RealtimeConfig
import net.cybetec.devtools.realtime.transport.SocketState
import net.cybetec.devtools.realtime.wire.PhoenixMessage
import net.cybetec.devtools.realtime.wire.RefGenerator

/**
 * [RealtimeClient] built on [PhoenixSocket] and the channel module. Lifecycle:
 *
 *  - [connect] starts the collectors and opens the socket; on each OPEN it
 *    joins all registered channels; on the ok reply to its join a channel is JOINED and
 *    the `devices:all` presence is auto-tracked.
 *  - heartbeat every [HEARTBEAT_INTERVAL_MS].
 *  - on [PhoenixSocket.closed] with a current generation → recover via
 *    [RealtimeRecoveryPolicy.Decision], re-joins after each reconnect.
 *  - [disconnect] untracks → leaves → flushes → closes and cancels the
 *    tracked jobs.
 *
 * Socket, join and server signals feed [controlVerdict] for the throttled
 * control-health emit.
 */
class PhoenixRealtimeClient(
    private val config: RealtimeConfig,
    private val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.IO),
    private val recoveryConfigProvider: () -> RealtimeRecoveryConfig = { RealtimeRecoveryConfig.DEFAULT },
    logBridge: PhoenixLogBridge = NoopPhoenixLogBridge,
    private val socket: PhoenixSocket = PhoenixSocket(config, logBridge = logBridge),
) : RealtimeClient {

    // onFrame publishes with tryEmit, which never suspends; if a slow collector leaves all 64
    // extra slots full, tryEmit returns false and the event is dropped unnoticed.
    private val _controlEvents = MutableSharedFlow<ControlEvent>(extraBufferCapacity = 64)
    override val controlEvents: SharedFlow<ControlEvent> = _controlEvents.asSharedFlow()

    // Moves to CONNECTING in connect, CONNECTED on the device channel's join ok, DEGRADED on a
    // current-generation close, and DISCONNECTED at the end of disconnect.
    private val _connection = MutableStateFlow(RealtimeConnectionState.DISCONNECTED)
    override val connection: StateFlow<RealtimeConnectionState> = _connection.asStateFlow()

    private val refGen = RefGenerator()
    private val health = ControlChannelHealth()
    private val emitThrottle = ControlChannelEmitThrottle()

    // Example: connect sets it to 1 and the close collector captures 1; disconnect raises it to 2,
    // so a later close carrying 1 is ignored and any retry loop holding 1 stops.
    private val generation = AtomicLong(0)
    // Lets only one retry loop run at a time; it is cleared in that loop's finally block.
    private val recovering = AtomicBoolean(false)

    // Keyed by topic with insertion order kept, so joins go out in registration order; putting an
    // existing topic again replaces the channel but keeps its place.
    private val channels = LinkedHashMap<String, PhoenixChannel>()
    private var deviceUuid: String? = null
    private var presencePayload: PresencePayload? = null
    private val jobs = mutableListOf<Job>()

    override suspend fun connect(deviceUuid: String) {
        // Rebind to a fresh generation so a prior connect's in-flight retry dies.
        teardownJobs()
        this.deviceUuid = deviceUuid
        // The stored presence keeps the uuid lowercased, while the channels below get the uuid as
        // passed.
        presencePayload = PresencePayload(deviceUuid = deviceUuid.lowercase(), source = config.source)
        val gen = generation.incrementAndGet()

        // Clearing also drops channels added through joinProfile and the other join helpers, so
        // they must be added again after each connect.
        channels.clear()
        RealtimeChannels.device(deviceUuid).let { channels[it.topic] = it }
        RealtimeChannels.settingsGlobal().let { channels[it.topic] = it }
        // trackPresence, disconnect and the presence lookups find this channel by the literal key
        // "devices:all", not through a topic helper.
        RealtimeChannels.devicesAll(deviceUuid).let { channels[it.topic] = it }

        _connection.value = RealtimeConnectionState.CONNECTING
        health.noteConnecting()
        // The collectors receive this generation before the socket is asked to open.
        launchCollectors(gen)
        socket.connect()
    }

    override suspend fun disconnect() {
        generation.incrementAndGet() // invalidate any in-flight recovery
        // untrack presence then leave every channel, then flush before close.
        channels["devices:all"]?.let { c ->
            socket.send(c.presenceTrackMessage(refGen.next(), PresencePayloadCodec.untrackPayload()))
        }
        // Each leave takes a fresh ref, and every channel is marked closed whether or not its
        // leave was delivered.
        channels.values.forEach { c ->
            socket.send(c.leaveMessage(refGen.next()))
            c.markClosed()
        }
        // Waits 1.5 s so the untrack and leave frames can go out before the socket closes.
        delay(CLOSE_FLUSH_MS)
        socket.close()
        health.noteStopped()
        teardownJobs()
        channels.clear()
        _connection.value = RealtimeConnectionState.DISCONNECTED
    }

    override suspend fun trackPresence(payload: PresencePayload) {
        // The payload is stored even when no presence channel exists, so the next ok reply to the
        // devices-all join tracks it.
        presencePayload = payload
        // Returns silently before connect or after disconnect, when no presence channel is
        // registered.
        val c = channels["devices:all"] ?: return
        socket.send(c.presenceTrackMessage(refGen.next(), PresencePayloadCodec.trackPayload(payload)))
    }

    /** Join an extra channel (e.g. per-user profile, proxy control, i18n). */
    fun joinProfile(userId: String) = addAndJoin(RealtimeChannels.profile(userId))
    fun joinProxyControl() = addAndJoin(RealtimeChannels.proxyControl())
    fun joinI18nCatalog() = addAndJoin(RealtimeChannels.i18nCatalog())

    private fun addAndJoin(channel: PhoenixChannel) {
        channels[channel.topic] = channel
        // When the socket is not open, the channel waits in the map and is joined by onSocketOpen
        // on the next OPEN.
        if (socket.state.value == SocketState.OPEN) sendJoin(channel)
    }

    /** Broadcasts the app state snapshot on this device's own channel. */
    fun broadcastAppState(snapshot: Map<String, String>) {
        broadcastOnDevice("app-state", snapshot)
    }

    /** Broadcasts the sheet state snapshot on this device's own channel. */
    fun broadcastSheetState(snapshot: Map<String, String>) {
        broadcastOnDevice("sheet-state", snapshot)
    }

    private fun broadcastOnDevice(event: String, snapshot: Map<String, String>) {
        // Three silent exits: no connect has happened yet, RealtimeTopics.device returned null, or
        // the device channel is not registered.
        val uuid = deviceUuid ?: return
        val topic = RealtimeTopics.device(uuid) ?: return
        val c = channels[topic] ?: return
        // Every value is sent as a JSON string, e.g. mapOf("mode" to "1") becomes {"mode":"1"}.
        val payload = JsonObject(snapshot.mapValues { JsonPrimitive(it.value) })
        socket.send(c.broadcastMessage(refGen.next(), event, payload))
    }

    /** Current control-channel verdict (feeds the throttled emit). */
    fun controlVerdict(nowMs: Long = System.currentTimeMillis()) = health.verdict(nowMs)

    /** Throttle gate for control-health emission. */
    fun shouldEmitControlHealth(force: Boolean, nowMs: Long = System.currentTimeMillis()): Boolean =
        emitThrottle.shouldEmit(nowMs, health.state, force)

    // --- internals ---

    private fun launchCollectors(gen: Long) {
        // Each connect adds four jobs; only the close collector is bound to the generation.
        jobs += scope.launch { socket.incoming.collect { onFrame(it) } }
        jobs += scope.launch {
            socket.state.collect { state ->
                if (state == SocketState.OPEN) onSocketOpen()
            }
        }
        // Closes from a socket that was already replaced are filtered in onSocketClosed by
        // comparing generations.
        jobs += scope.launch { socket.closed.collect { onSocketClosed(gen) } }
        jobs += scope.launch { heartbeatLoop() }
    }

    private fun onSocketOpen() {
        channels.values.forEach { sendJoin(it) }
    }

    private fun sendJoin(channel: PhoenixChannel) {
        // The token is fetched for every join, so rejoins after a reconnect use whatever the
        // provider returns at that moment.
        val token = config.accessTokenProvider()
        socket.send(channel.joinMessage(refGen.next(), token))
    }

    private fun onSocketClosed(gen: Long) {
        if (generation.get() != gen) return // stale close from a torn-down generation
        // Does not tear down channels; after a reconnect, onSocketOpen rejoins them from the map.
        _connection.value = RealtimeConnectionState.DEGRADED
        health.noteFailed()
        startRecoveryIfIdle(gen)
    }

    private fun startRecoveryIfIdle(gen: Long) {
        if (!recovering.compareAndSet(false, true)) return
        // Example: attempt 1 gets Retry, waits its delay, reconnects, and waits up to 10 s for
        // OPEN. If OPEN comes and the generation is unchanged, the loop ends; otherwise attempt 2
        // asks the policy again, until it answers Stop.
        jobs += scope.launch {
            try {
                var attempt = 1
                while (scope.isActive) {
                    val decision =
                        RealtimeRecoveryPolicy.decide(attempt, generation.get(), gen, recoveryConfigProvider())
                    when (decision) {
                        is RealtimeRecoveryPolicy.Decision.Stop -> return@launch
                        is RealtimeRecoveryPolicy.Decision.Retry -> {
                            delay(decision.delayMs)
                            // Checked again after the sleep, because connect or disconnect may
                            // have run during the delay.
                            if (generation.get() != gen) return@launch
                            socket.connect()
                            // wait for OPEN (onSocketOpen re-joins); give up if not.
                            val opened = withTimeoutOrNull(CONNECT_WAIT_MS) {
                                socket.state.first { it == SocketState.OPEN }
                            }
                            // If OPEN came but the generation changed meanwhile, the loop goes on
                            // and the next decide call receives the mismatched values.
                            if (opened != null && generation.get() == gen) return@launch
                            attempt += 1
                        }
                    }
                }
            } finally {
                // Also runs when teardownJobs cancels this job, so a later close can start a new
                // loop.
                recovering.set(false)
            }
        }
    }

    // Ends through cancellation of its job inside delay, because scope.isActive stays true after
    // teardownJobs.
    private suspend fun heartbeatLoop() {
        while (scope.isActive) {
            delay(HEARTBEAT_INTERVAL_MS)
            if (socket.state.value == SocketState.OPEN) {
                // The server's reply on topic "phoenix" is counted as a server signal in onReply.
                socket.send(PhoenixMessage(topic = "phoenix", ref = refGen.next(), event = "heartbeat", payload = JsonObject(emptyMap())))
            }
        }
    }

    internal fun onFrame(message: PhoenixMessage) {
        // Replies, presence frames and channel close or error frames are handled first and return,
        // so they never reach the control decoder.
        when (message.event) {
            "phx_reply" -> { onReply(message); return }
            "presence_state", "presence_diff" -> {
                health.noteServerSignal(System.currentTimeMillis())
                return
            }
            "phx_close", "phx_error" -> {
                channels[message.topic]?.markErrored()
                return
            }
        }
        val channel = channels[message.topic] ?: return
        // Frames on channels without a role are dropped.
        val role = channel.role ?: return
        val control = ControlEventDecoder.decode(role, message) ?: return
        // Only frames that decode to a control event count as a server signal on this path.
        health.noteServerSignal(System.currentTimeMillis())
        _controlEvents.tryEmit(control)
    }

    private fun onReply(message: PhoenixMessage) {
        if (message.topic == "phoenix") {
            health.noteServerSignal(System.currentTimeMillis())
            return
        }
        // A missing or non-primitive status gives null, which goes to the error branch below.
        val status = (message.payload[STATUS] as? JsonPrimitive)?.contentOrNull
        val channel = channels[message.topic] ?: return
        if (status == "ok") {
            // Only the reply to the channel's own join counts; ok replies to presence and other
            // pushes carry their own ref and change nothing.
            if (message.ref != channel.joinRef) return
            channel.markJoined()
            health.noteSubscribed(System.currentTimeMillis())
            // Only the device channel's join drives CONNECTED; other channels joining leave the
            // connection state unchanged.
            if (channel.role == ChannelRole.DEVICE) {
                _connection.value = RealtimeConnectionState.CONNECTED
            }
            if (channel.role == ChannelRole.DEVICES_ALL) {
                // Runs after each successful devices-all join, so presence is restored after every
                // reconnect.
                presencePayload?.let { socket.send(channel.presenceTrackMessage(refGen.next(), PresencePayloadCodec.trackPayload(it))) }
            }
        } else {
            // No ref check applies here, so a non-ok reply to any push on this topic, presence
            // included, marks the channel errored.
            channel.markErrored()
        }
    }

    private fun teardownJobs() {
        // Cancelling the retry job runs its finally block, which clears the recovering flag.
        jobs.forEach { it.cancel() }
        jobs.clear()
    }

    companion object {
        private const val HEARTBEAT_INTERVAL_MS = 30_000L
        /**
         * Upper bound on how long each retry attempt waits for OPEN.
         */
        private const val CONNECT_WAIT_MS = 10_000L
        private const val CLOSE_FLUSH_MS = 1_500L
        private const val STATUS = "status"
    }
}
