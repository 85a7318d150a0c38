/*
 * Pins the pure rules behind the realtime client, each tested without a socket.
 * RealtimeRecoveryPolicy supplies the backoff and the stop-or-retry decision, and
 * ControlEventDecoder maps Phoenix messages to ControlEvents per channel role.
 * ControlChannelEmitThrottle rate-limits health reports. ControlChannelHealth gives a verdict from
 * subscribe, server signals, failures and stop. Times are plain millisecond numbers passed in, so
 * every expectation can be traced by hand.
 */
package net.cybetec.devtools.realtime

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject
import net.cybetec.devtools.core.realtime.ControlEvent
import net.cybetec.devtools.realtime.channel.ChannelRole
import net.cybetec.devtools.realtime.decode.ControlEventDecoder
import net.cybetec.devtools.realtime.recovery.ControlChannelEmitThrottle
import net.cybetec.devtools.realtime.recovery.ControlChannelHealth
import net.cybetec.devtools.realtime.recovery.ControlChannelHealth.State
import net.cybetec.devtools.realtime.recovery.ControlChannelHealth.Verdict
import net.cybetec.devtools.realtime.recovery.RealtimeRecoveryConfig
import net.cybetec.devtools.realtime.recovery.RealtimeRecoveryPolicy
import net.cybetec.devtools.realtime.recovery.RealtimeRecoveryPolicy.Decision
import net.cybetec.devtools.realtime.recovery.RealtimeRecoveryPolicy.StopReason
import net.cybetec.devtools.realtime.wire.PhoenixMessage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class RealtimeRulesTest {
    /**
     * Default recovery settings, shared by the tests that don't build their own.
     */
    private val cfg = RealtimeRecoveryConfig()

    /**
     * With the defaults and zero jitter, attempt 0 gives 2 s, attempt 3 gives 8 s, and attempt 8
     * is held at the 120 s cap; full jitter (1.0) takes a quarter off that cap, 120 000 → 90 000.
     */
    @Test fun backoffGrowsIsCappedJitteredDownAndFloored() {
        assertEquals(2_000, RealtimeRecoveryPolicy.backoffMs(0, cfg, 0.0))
        assertEquals(8_000, RealtimeRecoveryPolicy.backoffMs(3, cfg, 0.0))
        assertEquals(120_000, RealtimeRecoveryPolicy.backoffMs(8, cfg, 0.0))
        assertEquals(90_000, RealtimeRecoveryPolicy.backoffMs(8, cfg, 1.0))
        // 1 s less 90 % jitter is raised to the 1 s floor; a 0.5 s base and 0.2 s cap both clamp to 1 s.
        assertEquals(1_000, RealtimeRecoveryPolicy.backoffMs(1, RealtimeRecoveryConfig(baseDelay = 1.0, jitterFraction = 0.9), 1.0))
        assertEquals(1_000, RealtimeRecoveryPolicy.backoffMs(6, RealtimeRecoveryConfig(baseDelay = 0.5, maxDelay = 0.2), 0.0))
    }

    /**
     * DISABLED wins when recovery is off; with the second and third arguments unequal the result
     * is SUPERSEDED; with them equal and zero jitter, attempt 2 becomes a Retry of 4 s.
     */
    @Test fun recoveryStopsWhenDisabledOrSuperseded() {
        assertEquals(Decision.Stop(StopReason.DISABLED), RealtimeRecoveryPolicy.decide(1, 1, 1, cfg.copy(enabled = false)))
        assertEquals(Decision.Stop(StopReason.SUPERSEDED), RealtimeRecoveryPolicy.decide(1, 2, 1, cfg))
        assertEquals(Decision.Retry(2, 4_000), RealtimeRecoveryPolicy.decide(2, 1, 1, cfg, jitter = 0.0))
    }

    /**
     * Builds the message from its parts and parses the payload text, so each case is written as a
     * JSON literal.
     */
    private fun decode(role: ChannelRole, topic: String, event: String, payload: String) =
        ControlEventDecoder.decode(role, PhoenixMessage(topic = topic, event = event, payload = Json.parseToJsonElement(payload).jsonObject))

    /**
     * Wraps name and inner as a broadcast on a device topic.
     */
    private fun device(name: String, inner: String = "{}") =
        decode(ChannelRole.DEVICE, "device:d1", "broadcast", """{"type":"broadcast","event":"$name","payload":$inner}""")

    /**
     * Decoding is lenient: open and abort are read from strings, with FALSE as false and yes or
     * true as true; requestId wins over request_id when both are given; UPDATE without a record
     * still yields DeviceRenamed with no name; a broadcast with no event, or one the device role
     * does not handle, decodes to null.
     */
    @Test fun deviceBroadcastsDecodeToEvents() {
        assertEquals(ControlEvent.VpnOn, device("vpn-on"))
        assertEquals(ControlEvent.VpnOff, device("vpn-off"))
        assertEquals(ControlEvent.Unpair, device("unpair"))
        assertEquals(ControlEvent.DeviceRenamed(), device("UPDATE"))
        assertEquals(ControlEvent.DeviceRenamed("Lab phone"), device("UPDATE", """{"record":{"name":"Lab phone"}}"""))
        assertEquals(ControlEvent.RequestAppState, device("request-app-state"))
        assertEquals(ControlEvent.SettingsChanged(device = false), device("settings-updated"))
        assertEquals(ControlEvent.OpenSheet("rules", open = false), device("open-sheet", """{"sheet":"rules","open":"FALSE"}"""))
        assertEquals(ControlEvent.OpenSheet("rules", open = true), device("open-sheet", """{"sheet":"rules","open":"yes"}"""))
        assertEquals(ControlEvent.BreakpointContinue("a", "GET / HTTP/1.1", abort = true),
            device("breakpoint-continue", """{"requestId":"a","request_id":"b","rawHttp":"GET / HTTP/1.1","abort":"true"}"""))
        // resend-request keeps the request element as raw JSON, here the number 5.
        assertEquals(ControlEvent.ResendRequest("b", JsonPrimitive(5)), device("resend-request", """{"request_id":"b","request":5}"""))
        assertEquals(ControlEvent.LiveActivityMessage("hi"), device("live-activity-message", """{"record":{"message":"hi"}}"""))
        assertNull(device("settings-invalidated"))
        assertNull(decode(ChannelRole.DEVICE, "device:d1", "broadcast", """{"payload":{}}"""))
    }

    /**
     * The same event name means different things per role: settings-invalidated is a global
     * settings change only on SETTINGS_GLOBAL, and vpn-on is dropped on the settings,
     * proxy-control and all-devices roles.
     */
    @Test fun otherRolesAndTableChanges() {
        // Unlike device, no type field is sent; the decoder still finds the event.
        fun bc(role: ChannelRole, topic: String, name: String, inner: String = "{}") =
            decode(role, topic, "broadcast", """{"event":"$name","payload":$inner}""")
        assertEquals(ControlEvent.SettingsChanged(device = false), bc(ChannelRole.SETTINGS_GLOBAL, "settings:global", "settings-invalidated"))
        assertNull(bc(ChannelRole.SETTINGS_GLOBAL, "settings:global", "vpn-on"))
        // The profile user id comes from the topic suffix, and from record.user_id when that
        // suffix is empty.
        assertEquals(ControlEvent.ProfileChanged("u1"), bc(ChannelRole.PROFILE, "profile:u1", "UPDATE"))
        assertEquals(ControlEvent.ProfileChanged("u2"), bc(ChannelRole.PROFILE, "profile:", "UPDATE", """{"record":{"user_id":"u2"}}"""))
        // On proxy-control a breakpoint-continue without abort or raw HTTP yields abort false and
        // a null body.
        assertEquals(ControlEvent.BreakpointContinue("r", null, false), bc(ChannelRole.PROXY_CONTROL, "proxy-control", "breakpoint-continue", """{"request_id":"r"}"""))
        assertNull(bc(ChannelRole.PROXY_CONTROL, "proxy-control", "vpn-on"))
        assertNull(bc(ChannelRole.DEVICES_ALL, "devices:all", "vpn-on"))
        // postgres_changes is routed by data.table: settings_device means a device-level change,
        // settings_global a global one, devices nothing.
        fun pg(table: String) = decode(ChannelRole.DEVICE, "device:d1", "postgres_changes", """{"data":{"table":"$table","type":"UPDATE"}}""")
        assertEquals(ControlEvent.SettingsChanged(device = true), pg("settings_device"))
        assertEquals(ControlEvent.SettingsChanged(device = false), pg("settings_global"))
        assertNull(pg("devices"))
        // Replies are not control events.
        assertNull(decode(ChannelRole.DEVICE, "device:d1", "phx_reply", """{"status":"ok"}"""))
    }

    /**
     * With a 1 000 ms interval, 999 is held and 1 000 passes, so the bound is inclusive; the
     * FAILED line passes at once; the forced emit at 1 500 restarts the window, so 2 499 is held
     * and 2 500 passes.
     */
    @Test fun subscribedRefreshesAreThrottledOtherLinesPass() {
        val t = ControlChannelEmitThrottle(intervalMs = 1_000)
        assertTrue(t.shouldEmit(0, State.SUBSCRIBED, force = false))
        assertFalse(t.shouldEmit(999, State.SUBSCRIBED, force = false))
        assertTrue(t.shouldEmit(1_000, State.SUBSCRIBED, force = false))
        assertTrue(t.shouldEmit(1_001, State.FAILED, force = false))
        assertTrue(t.shouldEmit(1_500, State.SUBSCRIBED, force = true))
        assertFalse(t.shouldEmit(2_499, State.SUBSCRIBED, force = false))
        assertTrue(t.shouldEmit(2_500, State.SUBSCRIBED, force = false))
    }

    /**
     * With 100 ms tolerance counted from the last evidence, subscribed at 10 reads LIVE at 110 and
     * DEAF at 111, and a signal at 200 keeps it LIVE at 300. Two failures make it DEAF even at
     * 201, 1 ms after a signal, with a count of 2; stop overrides everything.
     */
    @Test fun healthVerdictFollowsEvidenceAndFailures() {
        val h = ControlChannelHealth(silenceToleranceMs = 100)
        assertEquals(Verdict.UNKNOWN, h.verdict(0))
        h.noteServerSignal(5) // ignored before subscribe
        h.noteSubscribed(10)
        assertEquals(Verdict.LIVE, h.verdict(110))
        assertEquals(Verdict.DEAF, h.verdict(111))
        h.noteServerSignal(200)
        assertEquals(Verdict.LIVE, h.verdict(300))
        h.noteFailed(); h.noteFailed()
        assertEquals(Verdict.DEAF to 2, h.verdict(201) to h.consecutiveFailures)
        h.noteStopped()
        assertEquals(Verdict.STOPPED, h.verdict(201))
    }
}
