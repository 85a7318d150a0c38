/*
 * Runs the capture service with a TrafficRules over an AndroidSettingsRepository that
 * SettingsMutator writes to, then sends plain HTTP from the phone side to see what block rules,
 * scripts, breakpoints, pauses and the decrypt scope do. start puts the repository,
 * RecordingPipeline and rules into CaptureServiceLocator and only then builds the service. Tests
 * that need the backend pair the device on StandInBackend first, so run counts and breakpoint
 * events land in its tables. The assertions cover the bytes returned to the phone, the requests
 * each origin saw and the pairs recorded with rule details.
 */
package net.cybetec.devtools.control

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import java.time.Instant
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import net.cybetec.devtools.capture.Origin
import net.cybetec.devtools.capture.PhoneTcp
import net.cybetec.devtools.capture.RecordingPipeline
import net.cybetec.devtools.capture.httpGet
import net.cybetec.devtools.capture.mitm.MitmCapability
import net.cybetec.devtools.core.settings.RemoteSettings
import net.cybetec.devtools.data.MitmOutcomes
import net.cybetec.devtools.capture.tcp.Ipv4PacketBuilder.RST
import net.cybetec.devtools.capture.tun.CaptureDependencies
import net.cybetec.devtools.capture.tun.CaptureServiceLocator
import net.cybetec.devtools.capture.tun.CybetecVpnService
import net.cybetec.devtools.capture.waitFor
import net.cybetec.devtools.control.block.BlockRuleRunCounter
import net.cybetec.devtools.control.block.RunCounterRpc
import net.cybetec.devtools.control.block.SettingsDeviceRunSeedSource
import net.cybetec.devtools.control.breakpoint.BreakpointController
import net.cybetec.devtools.control.breakpoint.BreakpointEventsRepo
import net.cybetec.devtools.control.net.ControlBackend
import net.cybetec.devtools.control.net.DeviceJwtStoreCredsProvider
import net.cybetec.devtools.control.settings.AndroidSettingsRepository
import net.cybetec.devtools.core.realtime.ControlEvent
import net.cybetec.devtools.core.settings.BlockRule
import net.cybetec.devtools.core.settings.BlockRuleAction
import net.cybetec.devtools.core.settings.ScriptRule
import net.cybetec.devtools.data.DeviceCredentials
import net.cybetec.devtools.data.DeviceJwtStore
import net.cybetec.devtools.stubs.android.AndroidKeyStoreStandIn
import net.cybetec.devtools.stubs.android.ShadowCaptureVpnService
import net.cybetec.devtools.stubs.backend.StandInBackend
import net.cybetec.devtools.stubs.android.ShadowVpnServiceBuilder
import net.cybetec.devtools.stubs.android.StandInTun
import net.cybetec.devtools.stubs.android.StandInVpn
import net.cybetec.devtools.ui.editors.SettingsMutator
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config

/** The traffic rules acting on captured plain HTTP, set through the editors' settings writes. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowVpnServiceBuilder::class, ShadowCaptureVpnService::class])
class CapturedTrafficRulesTest {
    private val ctx = ApplicationProvider.getApplicationContext<Context>()
    /**
     * The editor and TrafficRules share this repository, so settings written through the editor
     * reach the running engine, as setPaused after start shows.
     */
    private val repo = AndroidSettingsRepository({ null })
    private val editor = SettingsMutator(repo)
    private val pipeline = RecordingPipeline()
    private var service: ServiceController<CybetecVpnService>? = null
    /**
     * Runs the backend calls of the run counter and the breakpoint repository.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /** This device, paired on the stand-in backend, with its control backend. */
    private fun paired(): Pair<String, ControlBackend> {
        AndroidKeyStoreStandIn.install()
        StandInBackend.ensureStarted()
        val store = DeviceJwtStore(ctx)
        val uuid = store.deviceUuid
        // Pairing gives the device a JWT valid for an hour, which ControlBackend sends through
        // DeviceJwtStoreCredsProvider.
        store.write(DeviceCredentials(StandInBackend.pairDevice(uuid), "jti", uuid, Instant.now().plusSeconds(3600)))
        return uuid to ControlBackend(DeviceJwtStoreCredsProvider(store))
    }

    /**
     * Rows of a backend table that belong to this device, matched on device_uuid.
     */
    private fun rows(table: String, uuid: String) =
        StandInBackend.rows(table).filter { it["device_uuid"]?.jsonPrimitive?.content == uuid }

    @After fun stop() {
        service?.get()?.onStartCommand(CybetecVpnService.stopIntent(ctx), 0, 2)
        StandInVpn.reset()
        MitmCapability.resetForTest()
    }

    private fun start(rules: TrafficRules = TrafficRules(repo)): StandInTun {
        // Reset again so that waitFor below sees this service's phone end and not a leftover one.
        StandInVpn.reset()
        // Set before the service is built, so it runs with this test's settings, pipeline and
        // rules.
        CaptureServiceLocator.dependencies = object : CaptureDependencies {
            override val settings = repo
            override val pipeline = this@CapturedTrafficRulesTest.pipeline
            override val trafficRules = rules
        }
        // create then startCommand with startId 1 runs the start intent; stop later sends the stop
        // intent with startId 2.
        service = Robolectric.buildService(CybetecVpnService::class.java, CybetecVpnService.startIntent(ctx)).create().startCommand(0, 1)
        return waitFor { StandInVpn.phone }
    }

    /** Sends [path] on [tcp] and reads until [until] has come back. */
    private fun get(tcp: PhoneTcp, path: String, until: String, host: String = "example.test"): String {
        tcp.send(httpGet(path, host))
        val out = StringBuilder()
        // Stops as soon as until appears, or when read returns false at the end of the flow;
        // otherwise the connection stays open for further requests.
        while (until !in out && tcp.read { out.append(String(it, Charsets.UTF_8)) }) Unit
        return out.toString()
    }

    /**
     * Each rule's pattern covers only paths beginning with its id, so each request matches one
     * rule.
     */
    private fun rule(id: String, action: BlockRuleAction, maxRuns: Int? = null) =
        BlockRule(id = id, pattern = "example.test/$id*", action = action, maxRuns = maxRuns)

    /**
     * Waits for the recorded pair with this path; for a rewritten request that is the new path.
     */
    private fun pair(path: String) = waitFor { pipeline.pairs.firstOrNull { it.path == path } }

    /**
     * block, mock and script answer on one keep-alive connection; drop needs its own connection
     * because it ends it with an RST.
     */
    @Test
    fun blockRulesBlockDropMockAndScript() {
        editor.setBlockRules(listOf(
            rule("block", BlockRuleAction("block", status = 451, body = "nope")),
            rule("drop", BlockRuleAction("drop")),
            rule("mock", BlockRuleAction("mock", body = "{}", contentType = "application/json", headers = mapOf("X-Mock" to "1"))),
            rule("script", BlockRuleAction("script", code = "function onRequest(req) { return cybetec.block(418, 'tea') }")),
        ))
        val origin = Origin()
        val tun = start()
        val tcp = PhoneTcp(tun, origin.port).apply { connect() }
        // The block rule answers 451 with its text body, behind a status line and headers that the
        // engine builds.
        assertTrue(get(tcp, "/block", "nope").startsWith("HTTP/1.1 451 Unavailable For Legal Reasons\r\nContent-Type: text/plain\r\nContent-Length: 4\r\n"))
        // The mock answer carries the rule's content type and extra header and keeps the
        // connection alive for the next request.
        assertTrue(get(tcp, "/mock", "{}").contains("Content-Type: application/json\r\nContent-Length: 2\r\nX-Mock: 1\r\nConnection: keep-alive\r\n\r\n{}"))
        assertTrue(get(tcp, "/script", "tea").startsWith("HTTP/1.1 418 "))
        // A separate origin and connection for the dropped request.
        val dropped = PhoneTcp(tun, Origin().port).apply { connect() }
        dropped.send(httpGet("/drop", "example.test"))
        // Reads segments until one carries RST.
        while (dropped.next()!!.flags and RST == 0) Unit

        // Each pair records the rule's action and the status sent back; drop sends none and
        // records 0.
        assertEquals(listOf("block" to 451, "mock" to 200, "script" to 418, "drop" to 0),
            listOf("/block", "/mock", "/script", "/drop").map { pair(it).let { p -> p.blocked!!.action to p.statusCode } })
        assertEquals("example.test/block*", pair("/block").blocked!!.matchedPattern)
        // None of the blocked, mocked or scripted requests reached the first origin.
        assertTrue(origin.requests.isEmpty())
    }

    /**
     * maxRuns 1 lets the mock answer once; the second request goes through to the origin and gets
     * its real reply.
     */
    @Test
    fun runCapSwitchesTheRuleOffAndIsSeededBack() {
        val (uuid, backend) = paired()
        editor.setBlockRules(listOf(rule("cap", BlockRuleAction("mock", body = "mocked"), maxRuns = 1)))
        val origin = Origin()
        val counter = BlockRuleRunCounter(RunCounterRpc(backend, scope))
        val tcp = PhoneTcp(start(TrafficRules(repo, runCounter = counter, deviceUuid = { uuid })), origin.port).apply { connect() }
        assertTrue(get(tcp, "/cap", "mocked").endsWith("mocked"))
        assertTrue(get(tcp, "/cap", "hello /cap").endsWith("hello /cap"))
        // Waits until the counter has stored this rule's run count under data.blockRuleRuns in the
        // device's settings_device row.
        waitFor { rows("settings_device", uuid).singleOrNull()?.get("data")?.jsonObject?.get("blockRuleRuns")?.jsonObject?.get("cap") }

        // A new counter starts with no runs; seed() loads them from the backend row, which
        // disables cap again.
        val fresh = BlockRuleRunCounter()
        runBlocking { TrafficRules(repo, runCounter = fresh, deviceUuid = { uuid }, seeds = SettingsDeviceRunSeedSource(backend)).seed() }
        assertTrue(fresh.isDisabled(uuid, "cap"))
    }

    /**
     * The path script rewrites the URL and adds a header, the response script appends text, and
     * the bad script throws; its error is recorded while the request goes on.
     */
    @Test
    fun scriptsChangeTheRequestAndTheResponse() {
        editor.setScriptEngineEnabled(true)
        editor.setScripts(listOf(
            ScriptRule(id = "path", code = "function onRequest(req) { cybetec.log('saw ' + req.path); return { url: '/changed', headers: { 'x-added': 'yes' } } }"),
            ScriptRule(id = "body", phase = "response", code = "function onResponse(res) { return { body: res.body.text() + ' é✓' } }"),
            ScriptRule(id = "bad", pattern = "example.test/orig", code = "function onRequest(req) { throw new Error('boom') }"),
        ))
        val origin = Origin()
        val tcp = PhoneTcp(start(), origin.port).apply { connect() }
        // Reads until the last appended character has arrived.
        assertTrue(get(tcp, "/orig", "✓").endsWith("\r\n\r\nhello /changed é✓"))
        assertTrue(origin.requests.single().let { it.startsWith("GET /changed HTTP/1.1") && "x-added: yes" in it })

        val p = pair("/changed")
        assertEquals("hello /changed é✓", p.responseBody)
        // Request scripts ran in list order, then the response script; bad ran although path had
        // already rewritten the URL to /changed, so its pattern was matched against /orig.
        assertEquals(listOf("path", "bad", "body"), p.scriptRan)
        assertEquals("boom", p.scriptError)
        // The trace holds the cybetec.log line, which shows the original path.
        assertEquals(listOf("saw /orig"), p.scriptTrace)
    }

    /**
     * A matched request is held and recorded as a breakpoint event; continuing with an edited
     * request sends that instead, and aborting resets the app's connection.
     */
    @Test
    fun aBreakpointHoldsTheRequestUntilContinueOrAbort() {
        val (uuid, backend) = paired()
        // Breakpoint events are written to the backend, where the test reads each held request's
        // id.
        val bp = BreakpointController(BreakpointEventsRepo(backend, DeviceJwtStoreCredsProvider(DeviceJwtStore(ctx)), scope))
        editor.setBreakpointRequestPatterns(listOf("example.test/held*"))
        val origin = Origin()
        val tun = start(TrafficRules(repo, breakpoints = bp))
        val tcp = PhoneTcp(tun, origin.port).apply { connect() }
        tcp.send(httpGet("/held", "example.test"))
        // The row's request_id names the held request for resolve.
        val id = waitFor { rows("breakpoint_events", uuid).singleOrNull()?.get("request_id")?.jsonPrimitive?.content }
        assertEquals(1, bp.pendingCount())
        assertTrue(origin.requests.isEmpty())
        // Continues with an edited raw request, so the origin gets /edited instead of /held.
        bp.resolve(id, "GET /edited HTTP/1.1\r\nHost: example.test\r\n\r\n", abort = false)
        assertTrue(String(tcp.readToEnd()).endsWith("hello /edited"))
        assertEquals(listOf("GET /edited HTTP/1.1"), origin.requests.map { it.substringBefore("\r\n") })

        val aborted = PhoneTcp(tun, Origin().port).apply { connect() }
        aborted.send(httpGet("/held2", "example.test"))
        // Waits for a second event whose id differs from the first.
        val id2 = waitFor { rows("breakpoint_events", uuid).map { it["request_id"]!!.jsonPrimitive.content }.firstOrNull { it != id } }
        // Abort with no raw request, which the RST loop below expects to end the app's connection.
        bp.resolve(id2, null, abort = true)
        while (aborted.next()!!.flags and RST == 0) Unit
        assertEquals(0, bp.pendingCount())
    }

    /**
     * A paused domain holds requests until a realtime continue event arrives; pause-all still
     * delivers traffic but must add no pairs.
     */
    @Test
    fun aPausedDomainHoldsAndPauseAllRecordsNothing() {
        val events = CopyOnWriteArrayList<String>()
        // A writer that only collects ids, so this test needs no backend.
        val bp = BreakpointController(object : net.cybetec.devtools.control.breakpoint.BreakpointEventsWriter {
            override fun insertPaused(requestId: String, kind: String, rawHttpInitial: String) { events += requestId }
            override fun markResumed(requestId: String, resolution: net.cybetec.devtools.control.breakpoint.BreakpointResolution) {}
        })
        // Hosts under paused.test are held without any breakpoint pattern.
        editor.setPausedDomains(listOf("*.paused.test"))
        val origin = Origin()
        val tcp = PhoneTcp(start(TrafficRules(repo, breakpoints = bp)), origin.port).apply { connect() }
        tcp.send(httpGet("/p", "api.paused.test"))
        // The held request's id arrives through insertPaused.
        val id = waitFor { events.firstOrNull() }
        assertTrue(origin.requests.isEmpty())
        // Continue arrives as a realtime breakpoint-continue event.
        bp.onControlEvent(ControlEvent.BreakpointContinue(id))
        assertTrue(String(tcp.readToEnd()).endsWith("hello /p"))
        tcp.finish()
        pair("/p")

        // With setPaused(true) the request still reaches the origin and is answered.
        editor.setPaused(true)
        val other = Origin()
        val tcp2 = PhoneTcp(StandInVpn.phone!!, other.port).apply { connect() }
        tcp2.send(httpGet("/quiet", "example.test"))
        assertTrue(String(tcp2.readToEnd()).endsWith("hello /quiet"))
        // Leaves time for a late pair to be recorded before checking that only /p was.
        Thread.sleep(300)
        assertEquals(listOf("/p"), pipeline.pairs.map { it.path })
    }

    /**
     * Sends a bare ClientHello for two hosts and reads the MITM decision recorded for each.
     */
    @Test
    fun theDecryptScopeDecidesMitm() {
        MitmCapability.decryptPumpEnabled = true
        editor.setMitmAllHosts(true)
        // ignoreHosts from remote settings takes kept.test out of scope even though mitmAllHosts
        // is on.
        repo.applyRemote(RemoteSettings(ignoreHosts = listOf("kept.test")), 0)
        val tun = start()
        val outcomes = listOf("kept.test", "any.test").map { host ->
            val tcp = PhoneTcp(tun, Origin().port).apply { connect() }
            // The default JDK context builds a ClientHello naming the host in SNI; wrapping an
            // empty buffer yields just that first handshake record.
            val client = javax.net.ssl.SSLContext.getDefault().createSSLEngine(host, 443).apply { useClientMode = true }
            val hello = java.nio.ByteBuffer.allocate(client.session.packetBufferSize)
            client.wrap(java.nio.ByteBuffer.allocate(0), hello)
            // position() is the number of bytes that wrap produced.
            tcp.send(hello.array().copyOf(hello.position()))
            // Closes the phone side and reads to the end before the decision for this host is
            // awaited.
            tcp.finish()
            tcp.readToEnd()
            waitFor { pipeline.updates.firstOrNull { host in it.url } }.mitmDecision
        }
        // No CA is installed, so the in-scope host is left undecrypted for want of an engine.
        assertEquals(listOf(MitmOutcomes.OUT_OF_SCOPE, MitmOutcomes.NO_ENGINE), outcomes)
    }
}
