/*
 * Drives the control-plane jobs end to end against the local HTTP backend in StandInBackend:
 * remote settings fetch and merge, block-rule run caps, breakpoint pause and resume,
 * connection-type and device-status upserts, and owner-side device management. Before each test,
 * pair sets up a keystore, starts the backend, pairs the store's device uuid and stores a JWT
 * valid for one hour, so every test starts paired. ControlBackend takes its bearer from that store
 * through DeviceJwtStoreCredsProvider. Background writers share one IO scope that is cancelled
 * after each test, and the test sees their effects by polling backend rows with waitFor. Backend
 * rows persist from test to test, so the settings test resets settings_global itself.
 */
package net.cybetec.devtools.control

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import java.time.Instant
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject
import net.cybetec.devtools.control.block.BlockRuleRunCounter
import net.cybetec.devtools.control.block.RunCounterRpc
import net.cybetec.devtools.control.block.SettingsDeviceRunSeedSource
import net.cybetec.devtools.control.breakpoint.BreakpointController
import net.cybetec.devtools.control.breakpoint.BreakpointEventsRepo
import net.cybetec.devtools.control.connection.BackendConnTypeUpserter
import net.cybetec.devtools.control.connection.ConnectionTypeReporter
import net.cybetec.devtools.control.connection.PrefsConnTypeMarkerStore
import net.cybetec.devtools.control.net.ControlBackend
import net.cybetec.devtools.control.net.ControlHttpResult
import net.cybetec.devtools.control.net.DeviceCredsProvider
import net.cybetec.devtools.control.net.DeviceJwtStoreCredsProvider
import net.cybetec.devtools.control.settings.AndroidSettingsRepository
import net.cybetec.devtools.control.settings.RemoteSettingsRpc
import net.cybetec.devtools.core.settings.BlockRule
import net.cybetec.devtools.core.settings.BlockRuleAction
import net.cybetec.devtools.data.BackendSettings
import net.cybetec.devtools.data.DeviceCredentials
import net.cybetec.devtools.data.DeviceJwtRejectedException
import net.cybetec.devtools.data.DeviceJwtStore
import net.cybetec.devtools.data.DeviceStatusRow
import net.cybetec.devtools.data.SupabaseRestClient
import net.cybetec.devtools.data.cybetecJson
import net.cybetec.devtools.stubs.android.AndroidKeyStoreStandIn
import net.cybetec.devtools.stubs.backend.StandInBackend
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The control-plane jobs through the app's own classes, joined as AppGraph joins them, against the stand-in backend. */
@RunWith(RobolectricTestRunner::class)
class ControlJobsTest {
    /**
     * Passed to RunCounterRpc and BreakpointEventsRepo for their background writes. SupervisorJob
     * keeps one failed child from cancelling its siblings.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private lateinit var store: DeviceJwtStore
    private lateinit var uuid: String
    private lateinit var backend: ControlBackend

    /**
     * Order matters: the keystore is installed before DeviceJwtStore is built, and the backend is
     * started before pairDevice issues the token that is then stored with an expiry one hour away.
     */
    @Before fun pair() {
        AndroidKeyStoreStandIn.install()
        StandInBackend.ensureStarted()
        store = DeviceJwtStore(ApplicationProvider.getApplicationContext<Context>())
        // The uuid belongs to the store, not to the credentials. DeviceJwtStoreTest shows it
        // survives clear().
        uuid = store.deviceUuid
        store.write(DeviceCredentials(StandInBackend.pairDevice(uuid), "jti", uuid, Instant.now().plusSeconds(3600)))
        backend = ControlBackend(DeviceJwtStoreCredsProvider(store))
    }

    /**
     * Cancels pending background writes so they cannot land while the next test runs.
     */
    @After fun stop() = scope.cancel()

    /**
     * Reads a field's primitive content as a string, so JSON true and 2 compare as "true" and "2".
     * getValue throws if the key is missing.
     */
    private fun JsonObject.s(k: String) = getValue(k).jsonPrimitive.content
    /**
     * Scans every row of table t. A row without column col yields null and is left out.
     */
    private fun rows(t: String, col: String, v: String) = StandInBackend.rows(t).filter { it[col]?.jsonPrimitive?.content == v }
    /**
     * single() throws unless exactly one settings_device row exists for this uuid.
     */
    private fun deviceData() = rows("settings_device", "device_uuid", uuid).single()["data"]!!.jsonObject
    /**
     * Polls every 50 ms for up to 10_000 ms, about 200 tries. runCatching counts an exception in
     * cond, such as a !! on a field not yet written, as not yet true.
     */
    private fun waitFor(what: String, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!runCatching(cond).getOrDefault(false)) { if (System.currentTimeMillis() > end) fail("timed out: $what"); Thread.sleep(50) }
    }
    /**
     * An enabled block rule for *.ads.test. maxRuns stays null unless a cap is given.
     */
    private fun rule(id: String, maxRuns: Int? = null) = BlockRule(id = id, pattern = "*.ads.test", enabled = true, action = BlockRuleAction(type = "block"), maxRuns = maxRuns)

    @Test
    fun remoteSettingsRefetchAppliesEffectiveSettingsAndTheFallbackMerges() = runBlocking {
        StandInBackend.upsert("settings_global", buildJsonObject {
            put("id", 1); putJsonObject("data") { put("mitmAllHosts", true); putJsonArray("ignoreHosts") { add("g.test") } }
        })
        StandInBackend.upsert("settings_device", buildJsonObject {
            put("device_uuid", uuid); putJsonObject("data") { putJsonArray("ignoreHosts") { add("d.test") }; put("unknownKey", 1) }
        })
        try {
            val rpc = RemoteSettingsRpc(backend)
            val repo = AndroidSettingsRepository(rpc, ioDispatcher = Dispatchers.IO)
            repo.refetch(uuid)
            assertEquals(true, repo.current().mitmAllHosts)
            assertEquals(listOf("d.test"), repo.current().ignoreHosts)
            // The client-side fallback reads both tables directly and merges them, and it must
            // match the server's effective view field for field.
            val merged = rpc.fetchByDirectReadAndMerge(uuid)!!
            assertEquals(true, merged.mitmAllHosts)
            assertEquals(listOf("d.test"), merged.ignoreHosts)
        } finally {
            // Runs even when an assertion fails, so later tests do not inherit mitmAllHosts = true
            // from the shared backend.
            StandInBackend.upsert("settings_global", buildJsonObject { put("id", 1); putJsonObject("data") {} })
        }
        // Without a bearer nothing is sent and the local settings stay.
        assertNull(RemoteSettingsRpc(ControlBackend(object : DeviceCredsProvider {
            // A null bearer is the unpaired case, and fetchEffective yields null rather than
            // throwing.
            override fun bearerToken(): String? = null
            override val deviceUuid = uuid
        })).fetchEffective(uuid))
    }

    @Test
    fun runCapsPersistAndSeedBack() = runBlocking {
        // RunCounterRpc persists each counted run in the background through scope.
        val counter = BlockRuleRunCounter(RunCounterRpc(backend, scope))
        val r = rule("cap-1", maxRuns = 2)
        // With maxRuns = 2, the first run is allowed with the second flag false. The second run is
        // allowed and flips the flag to true as it uses the last run. The third run is refused.
        assertEquals(BlockRuleRunCounter.ConsumeResult(true, false), counter.consume(uuid, r))
        assertEquals(BlockRuleRunCounter.ConsumeResult(true, true), counter.consume(uuid, r))
        assertFalse(counter.consume(uuid, r).allowed)
        // The count reaches settings_device asynchronously under data.blockRuleRuns keyed by rule
        // id, so it is polled.
        waitFor("run recorded") { deviceData()["blockRuleRuns"]!!.jsonObject["cap-1"]!!.jsonPrimitive.content == "2" }

        // A fresh process seeds its counter from settings_device and keeps the rule off.
        val seed = SettingsDeviceRunSeedSource(backend).fetch(uuid)!!
        // seed.runs maps a rule id to its recorded count.
        assertEquals(2, seed.runs["cap-1"])
        // A counter with no RPC and no recorded runs. applySeed alone is enough for isDisabled to
        // report cap-1 off, with no consume call.
        val fresh = BlockRuleRunCounter()
        fresh.applySeed(uuid, seed)
        assertTrue(fresh.isDisabled(uuid, "cap-1"))
    }

    @Test
    fun breakpointPauseIsRecordedAndItsResolutionPatched() = runBlocking {
        // The controller records each pause and its outcome through BreakpointEventsRepo on the
        // shared scope.
        val controller = BreakpointController(BreakpointEventsRepo(backend, DeviceJwtStoreCredsProvider(store), scope))
        // pause suspends until resolve is called, so it runs in async on IO while this coroutine
        // waits for the backend row.
        val held = async(Dispatchers.IO) { controller.pause(BreakpointController.Kind.REQUEST, "https://a.test/", "a.test", "GET / HTTP/1.1\r\n\r\n") }
        waitFor("paused row") { rows("breakpoint_events", "device_uuid", uuid).isNotEmpty() }
        // The request id is created inside the controller and can only be learned from the stored
        // row.
        val requestId = rows("breakpoint_events", "device_uuid", uuid).single().s("request_id")
        // abort = false forwards the edited raw request, and the held pause returns exactly that
        // text.
        controller.resolve(requestId, "GET /edited HTTP/1.1\r\n\r\n", abort = false)
        assertEquals("GET /edited HTTP/1.1\r\n\r\n", held.await().forwardedRawHttp)
        // The outcome is patched onto the same row asynchronously, once the pause has returned.
        waitFor("resumed row") { rows("breakpoint_events", "request_id", requestId).single().s("outcome") == "edited" }
    }

    @Test
    fun deviceRowsAreUpsertedAndManagedByTheOwner() {
        StandInBackend.upsert("settings_device", buildJsonObject { put("device_uuid", uuid); putJsonObject("data") { put("paused", true) } })
        // The reporter writes the active mode once (delta-only), through the upserter.
        val reporter = ConnectionTypeReporter(BackendConnTypeUpserter(backend, uuid), PrefsConnTypeMarkerStore(ApplicationProvider.getApplicationContext()))
        // With no VPN and PAC routing through the app, the mode is "pac". The repeat returns null
        // because PrefsConnTypeMarkerStore already holds "pac", so nothing is written.
        assertEquals("pac", reporter.report(vpnConnected = false, pacRoutingThroughUs = true))
        assertNull(reporter.report(vpnConnected = false, pacRoutingThroughUs = true))
        val sd = rows("settings_device", "device_uuid", uuid).single()
        assertEquals("pac", sd.s("connection_type"))
        assertEquals("true", sd["data"]!!.jsonObject.s("paused"))

        // SupabaseRestClient authenticates with the device JWT held in store.
        val rest = SupabaseRestClient(store)
        // Both upserts share the device uuid, so the second replaces the first, and only one row
        // with source "off" remains.
        rest.upsertDeviceStatus(DeviceStatusRow(uuid, true, "2026-01-01T00:00:00Z", "connected", "vpn"))
        rest.upsertDeviceStatus(DeviceStatusRow(uuid, false, "2026-01-01T00:01:00Z", "disconnected", "off"))
        assertEquals("off", rows("device_status", "device_uuid", uuid).single().s("source"))
        rest.updateDevicePlatform(uuid)
        assertEquals("android", rows("devices", "uuid", uuid).single().s("platform"))

        // Gets an access token for the backend's demo account through the password grant, sending
        // the anon key as apikey.
        val userToken = OkHttpClient().newCall(Request.Builder()
            .url("${BackendSettings.baseUrl}/auth/v1/token?grant_type=password").header("apikey", BackendSettings.anonKey)
            .post("""{"email":"${StandInBackend.DEMO_EMAIL}","password":"${StandInBackend.DEMO_PASSWORD}"}""".toRequestBody())
            .build()).execute().use { cybetecJson.parseToJsonElement(it.body!!.string()).jsonObject.s("access_token") }
        // The owner (user token) lists, checks a name, renames and deletes, as DeviceDirectoryImpl does.
        val user = ControlBackend(object : DeviceCredsProvider {
            // The bearer is the owner's user token, not the device JWT.
            override fun bearerToken() = userToken
            override val deviceUuid = uuid
        })
        // Embeds each device's device_status and orders by last_seen_at descending with nulls
        // last, then by uuid.
        val list = user.select("devices?select=uuid,name,device_status(online,source)&order=last_seen_at.desc.nullslast,uuid.asc")
        val mine = cybetecList(list).single { it.s("uuid") == uuid }
        assertEquals("off", mine["device_status"]!!.jsonObject.s("source"))
        // Before the rename "Lab phone" is free. After it, "lab phone" is reported taken, so the
        // name check ignores case.
        assertEquals("true", (user.rpc("device_name_available", """{"p_name":"Lab phone"}""") as ControlHttpResult.Ok).body.trim())
        assertTrue(user.patch("devices?uuid=eq.$uuid", """{"name":"Lab phone"}""") is ControlHttpResult.Ok)
        assertEquals("false", (user.rpc("device_name_available", """{"p_name":"lab phone"}""") as ControlHttpResult.Ok).body.trim())
        assertTrue(user.rpc("delete_device", """{"p_uuid":"$uuid"}""") is ControlHttpResult.Ok)
        assertTrue(rows("devices", "uuid", uuid).isEmpty())

        // The deleted device's JWT is now rejected: 401 clears the stored credentials.
        try { rest.updateDevicePlatform(uuid); fail("expected 401") } catch (e: DeviceJwtRejectedException) { }
        // The stored credentials are gone after the rejected call.
        assertNull(store.read())
    }

    /**
     * Casts to Ok, so any other result throws, then parses the body as a JSON array of objects.
     */
    private fun cybetecList(r: ControlHttpResult) =
        cybetecJson.parseToJsonElement((r as ControlHttpResult.Ok).body).jsonArray.map { it.jsonObject }
}
