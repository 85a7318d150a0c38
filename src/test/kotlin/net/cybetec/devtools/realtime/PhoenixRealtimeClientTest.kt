/*
 * Drives PhoenixRealtimeClient against the live Phoenix socket of StandInBackend, with the
 * client's coroutines on a StandardTestDispatcher. Heartbeats, reconnect delays and the disconnect
 * wait therefore move only when the test advances virtual time. Frames records every frame the
 * client sends or receives through its log bridge. pumpUntil alternates running due coroutines
 * with real sleeps until socket replies arrive. Each test calls StandInBackend.ensureStarted,
 * pairs a fresh random device to get its JWT, and lets connect launch the client and wait for
 * CONNECTED before any assertion.
 */
package net.cybetec.devtools.realtime

import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.test.StandardTestDispatcher
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import net.cybetec.devtools.core.realtime.ControlEvent
import net.cybetec.devtools.core.realtime.RealtimeConnectionState
import net.cybetec.devtools.data.cybetecJson
import net.cybetec.devtools.realtime.recovery.ControlChannelHealth.Verdict
import net.cybetec.devtools.realtime.transport.PhoenixLogBridge
import net.cybetec.devtools.realtime.transport.RealtimeConfig
import net.cybetec.devtools.realtime.wire.PhoenixMessage
import net.cybetec.devtools.stubs.backend.StandInBackend
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The client against the stand-in's Phoenix socket; coroutine time is virtual, the socket is real.
 * Robolectric only so the stand-in is the one the sandboxed tests in this JVM started.
 */
@RunWith(RobolectricTestRunner::class)
class PhoenixRealtimeClientTest {
    /**
     * One virtual clock for every coroutine in scope; nothing scheduled on it runs unless
     * runCurrent or advanceTimeBy is called.
     */
    private val dispatcher = StandardTestDispatcher()
    private val scope = CoroutineScope(dispatcher)

    /**
     * Keeps each raw frame decoded as a PhoenixMessage so tests can count joins, tracks,
     * heartbeats and leaves by event; CopyOnWriteArrayList lets the test iterate while frames are
     * still being appended.
     */
    private class Frames : PhoenixLogBridge {
        val sent = CopyOnWriteArrayList<PhoenixMessage>()
        val received = CopyOnWriteArrayList<PhoenixMessage>()
        override fun frameSent(text: String) { sent += parse(text) }
        override fun frameReceived(text: String) { received += parse(text) }
        private fun parse(text: String) = cybetecJson.decodeFromString(PhoenixMessage.serializer(), text)
        fun sent(event: String) = sent.filter { it.event == event }
        // True once any received frame on topic is a phx_reply whose payload status is the string
        // ok.
        fun okReply(topic: String) = received.any { it.topic == topic && it.event == "phx_reply" && it.payload["status"] == JsonPrimitive("ok") }
    }

    /**
     * Socket I/O runs in real time while client coroutines wait on the virtual scheduler, so each
     * turn runs what is due, checks cond, and otherwise sleeps 10 ms; after 15 s of wall-clock
     * time check throws with what in the message.
     */
    private fun pumpUntil(what: String, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 15_000
        while (true) {
            dispatcher.scheduler.runCurrent()
            if (cond()) return
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            Thread.sleep(10)
        }
    }

    /**
     * token becomes the client's access token; source main is the value later matched in the
     * presence row.
     */
    private fun connect(uuid: String, token: String, frames: Frames): PhoenixRealtimeClient {
        val client = PhoenixRealtimeClient(RealtimeConfig(source = "main", accessTokenProvider = { token }), scope, logBridge = frames)
        // connect suspends, so it is launched here and only makes progress as pumpUntil runs the
        // scheduler.
        scope.launch { client.connect(uuid) }
        pumpUntil("connected") { client.connection.value == RealtimeConnectionState.CONNECTED }
        return client
    }

    /**
     * The device_status row for uuid, or null until presence has been written.
     */
    private fun status(uuid: String) = StandInBackend.rows("device_status").firstOrNull { it["device_uuid"] == JsonPrimitive(uuid) }

    @Test fun connectJoinsHeartbeatsTracksPresenceOnceAndRecovers() {
        StandInBackend.ensureStarted()
        val uuid = UUID.randomUUID().toString()
        val frames = Frames()
        val client = connect(uuid, pairedDeviceJwt(uuid), frames)
        // A plain connect joins in this fixed order: the device's own topic, then global settings,
        // then all devices.
        assertEquals(listOf("device:$uuid", "settings:global", "devices:all"), frames.sent("phx_join").map { it.topic })
        pumpUntil("presence online") { status(uuid)?.get("source") == JsonPrimitive("main") }
        // The server's ok to the track must not set off another track.
        Thread.sleep(200); dispatcher.scheduler.runCurrent()
        // The 200 ms wall-clock pause plus one more runCurrent gives that reply time to be
        // handled, so a second track would show up in this count.
        assertEquals(1, frames.sent("presence").size)

        // No heartbeat is due before virtual time moves; advancing exactly 30 s yields a single
        // one, sent on the phoenix topic rather than a channel topic.
        assertTrue(frames.sent("heartbeat").isEmpty())
        dispatcher.scheduler.advanceTimeBy(30_000); dispatcher.scheduler.runCurrent()
        assertEquals("phoenix", frames.sent("heartbeat").single().topic)
        pumpUntil("heartbeat reply") { frames.okReply("phoenix") }

        // Closing the sockets from the server side must move the client to DEGRADED, not
        // DISCONNECTED; the 2 s virtual advance lets the scheduled reconnect run.
        StandInBackend.dropRealtimeSockets()
        pumpUntil("degraded") { client.connection.value == RealtimeConnectionState.DEGRADED }
        dispatcher.scheduler.advanceTimeBy(2_000); dispatcher.scheduler.runCurrent()
        pumpUntil("reconnected") { client.connection.value == RealtimeConnectionState.CONNECTED }
        pumpUntil("presence tracked again") { frames.sent("presence").size == 2 }
        // Recovery tracks presence exactly once more and rejoins the three channels, so joins
        // total 3 + 3 = 6.
        assertEquals(6, frames.sent("phx_join").size)
    }

    @Test fun serverEventsBecomeControlEvents() {
        StandInBackend.ensureStarted()
        val uuid = UUID.randomUUID().toString()
        val client = connect(uuid, pairedDeviceJwt(uuid), Frames())
        val events = CopyOnWriteArrayList<ControlEvent>()
        // The collector is launched and run once before the server acts, so it is already
        // collecting when the first event arrives.
        scope.launch { client.controlEvents.collect { events += it } }
        dispatcher.scheduler.runCurrent()
        // Events are asserted by index, so this relies on arrival in send order: VpnOn, then the
        // breakpoint with requestId r1, abort true and no raw HTTP, then a device-level settings
        // change from the settings_device upsert.
        StandInBackend.broadcast("device:$uuid", "vpn-on")
        StandInBackend.broadcast("device:$uuid", "breakpoint-continue", buildJsonObject { put("requestId", "r1"); put("abort", true) })
        StandInBackend.upsert("settings_device", buildJsonObject { put("device_uuid", uuid); put("data", JsonObject(emptyMap())) })
        StandInBackend.upsert("settings_device", buildJsonObject { put("device_uuid", uuid); put("data", buildJsonObject { put("paused", true) }) })
        // At least three because two upserts are made; only the first three events are checked.
        pumpUntil("three events") { events.size >= 3 }
        assertEquals(ControlEvent.VpnOn, events[0])
        assertEquals(ControlEvent.BreakpointContinue("r1", null, abort = true), events[1])
        assertEquals(ControlEvent.SettingsChanged(device = true), events[2])
    }

    @Test fun extraChannelsBroadcastsHealthAndDisconnect() {
        StandInBackend.ensureStarted()
        val uuid = UUID.randomUUID().toString()
        val frames = Frames()
        val client = connect(uuid, pairedDeviceJwt(uuid), frames)
        // The owner's user id is read from the devices row that pairing wrote; it names the
        // profile topic.
        val owner = (StandInBackend.rows("devices").first { it["uuid"] == JsonPrimitive(uuid) }["owner_user_id"] as JsonPrimitive).content
        client.joinProfile(owner); client.joinProxyControl(); client.joinI18nCatalog()
        // Each extra join counts only once the server answers ok on its topic.
        pumpUntil("extra joins") { listOf("profile:$owner", "proxy-control", "i18n:catalog").all(frames::okReply) }

        val watcher = Frames()
        // A second client on the same device uuid, signed in with the service token, joins the
        // same topics and so receives what the first client broadcasts.
        connect(uuid, StandInBackend.serviceToken(), watcher)
        client.broadcastAppState(mapOf("mode" to "vpn"))
        client.broadcastSheetState(mapOf("sheet" to "rules"))
        // Exactly two broadcast frames must reach the watcher, the app-state one first.
        pumpUntil("broadcasts relayed") { watcher.received.count { it.event == "broadcast" } == 2 }
        assertEquals(JsonPrimitive("app-state"), watcher.received.first { it.event == "broadcast" }.payload["event"])

        // After subscribing and hearing from the server the control channel reads LIVE; a second
        // shouldEmitControlHealth call right after the first is throttled.
        assertEquals(Verdict.LIVE, client.controlVerdict())
        assertTrue(client.shouldEmitControlHealth(force = false))
        assertFalse(client.shouldEmitControlHealth(force = false))

        scope.launch { client.disconnect() }
        // The 1.5 s virtual advance lets any timed step inside disconnect complete before waiting
        // for DISCONNECTED.
        dispatcher.scheduler.runCurrent(); dispatcher.scheduler.advanceTimeBy(1_500); dispatcher.scheduler.runCurrent()
        pumpUntil("disconnected") { client.connection.value == RealtimeConnectionState.DISCONNECTED }
        // Disconnect untracks presence once and leaves all six channels: the three from connect
        // and the three joined above.
        assertEquals(1, frames.sent.count { it.event == "presence" && it.payload["event"] == JsonPrimitive("untrack") })
        assertEquals(6, frames.sent("phx_leave").size)
        assertEquals(Verdict.STOPPED, client.controlVerdict())
    }
}
