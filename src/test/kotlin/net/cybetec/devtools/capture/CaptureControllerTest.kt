package net.cybetec.devtools.capture

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.jsonPrimitive
import net.cybetec.devtools.capture.tcp.Ipv4PacketBuilder
import net.cybetec.devtools.capture.tun.CaptureDependencies
import net.cybetec.devtools.capture.tun.CaptureServiceLocator
import net.cybetec.devtools.capture.tun.CybetecVpnService
import net.cybetec.devtools.core.pipeline.EntryPipeline
import net.cybetec.devtools.core.realtime.ControlEvent
import net.cybetec.devtools.core.realtime.PresencePayload
import net.cybetec.devtools.core.realtime.RealtimeClient
import net.cybetec.devtools.core.realtime.RealtimeConnectionState
import net.cybetec.devtools.core.settings.AppSettings
import net.cybetec.devtools.core.settings.SettingsRepository
import net.cybetec.devtools.stubs.android.ShadowCaptureVpnService
import net.cybetec.devtools.stubs.android.ShadowVpnServiceBuilder
import net.cybetec.devtools.stubs.android.StandInVpn
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowVpnServiceBuilder::class, ShadowCaptureVpnService::class])
class CaptureControllerTest {
    /**
     * The Robolectric application context, used both by the controller and for reading the
     * started-service intents.
     */
    private val app = ApplicationProvider.getApplicationContext<Application>()

    /** The realtime side is not under test: it stays disconnected. */
    private val realtime = object : RealtimeClient {
        // The connection stays DISCONNECTED and controlEvents never emits. The suspend methods
        // return at once, so any calls the controller makes into realtime have no effect.
        override val connection = MutableStateFlow(RealtimeConnectionState.DISCONNECTED)
        override val controlEvents = MutableSharedFlow<ControlEvent>()
        override suspend fun connect(deviceUuid: String) {}
        override suspend fun disconnect() {}
        override suspend fun trackPresence(payload: PresencePayload) {}
    }

    /**
     * StandInVpn holds the tunnel's phone end globally, so it is cleared after each test.
     */
    @After
    fun tearDown() = StandInVpn.reset()

    @Test
    fun startRunsTheVpnServiceAndTheFirstPairPromotesToCapturingStopTearsDown() {
        val kit = AppPipeline()
        // The same DeviceJwtStore fills two constructor parameters, and the controller shares the
        // kit's scope, store and REST client.
        val controller = CaptureController(app, kit.store, kit.rest, kit.jwtStore, kit.jwtStore, realtime, kit.scope)
        // CaptureServiceLocator is a global slot. It is filled before the service is built below,
        // with default settings and the kit's pipeline.
        CaptureServiceLocator.dependencies = object : CaptureDependencies {
            override val settings: SettingsRepository = FixedSettings(AppSettings())
            override val pipeline: EntryPipeline = kit.pipeline
        }

        controller.start()
        // start() only requests the service, so the mode is still CONNECTING before any traffic.
        assertEquals(CaptureMode.CONNECTING, controller.mode.value)
        // The system starts the service the controller asked for.
        val started = shadowOf(app).nextStartedService
        // The intent the controller passed to the system is replayed into a real service instance,
        // with start id 1.
        val service = Robolectric.buildService(CybetecVpnService::class.java, started).create().startCommand(0, 1)
        val origin = Origin()
        val tcp = PhoneTcp(waitFor { StandInVpn.phone }, origin.port)
        tcp.connect()
        tcp.send(httpGet("/first", "example.test"))
        tcp.readToEnd()
        // CAPTURING must be reached within one second of the answer being read, otherwise waitFor
        // throws "timed out".
        waitFor(1_000) { controller.mode.value.takeIf { it == CaptureMode.CAPTURING } }
        // Exactly one pair has been counted: the single GET.
        assertEquals(1, controller.entriesCaptured.value)
        // The heartbeat reported the device on the backend while capture started.
        assertEquals(true, waitFor { kit.rows("device_status").firstOrNull() }["online"]?.jsonPrimitive?.boolean)

        controller.stop()
        assertEquals(CaptureMode.OFF, controller.mode.value)
        // stop() sends a second intent to the service, which must carry ACTION_STOP.
        val stop = shadowOf(app).nextStartedService
        assertEquals(CybetecVpnService.ACTION_STOP, stop.action)
        // The stop intent is delivered with start id 2.
        service.withIntent(stop).startCommand(0, 2)
        // The engine is gone: its tunnel end is closed, or a new connection gets no answer (the RST of
        // the open flow aside).
        while (StandInVpn.phone!!.receive(300) != null) Unit
        // The SYN goes to a different port, which gives a new source port too. runCatching absorbs
        // a send on an already closed tunnel end.
        runCatching { StandInVpn.phone!!.send(PhoneTcp(StandInVpn.phone!!, origin.port + 1).packet(Ipv4PacketBuilder.SYN)) }
        assertEquals(null, StandInVpn.phone!!.receive(500))
        // One last row reports the device offline.
        waitFor { kit.rows("device_status").singleOrNull()?.takeIf { it["online"]?.jsonPrimitive?.boolean == false } }
    }
}
