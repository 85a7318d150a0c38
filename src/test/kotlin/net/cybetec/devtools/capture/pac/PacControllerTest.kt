/*
 * Checks that PacController writes the device's connection type into its settings_device row on
 * StandInBackend: vpn while capture is on, and pac once its probe arrives through an HTTP proxy.
 * The device is paired first so the controller's backend calls are authorised. The test then flips
 * CaptureSessionStore's mode and swaps the JVM-wide ProxySelector to reroute the probe. Between
 * steps it checks that writes are held back for 15 seconds and skipped when the value last written
 * is unchanged.
 */
package net.cybetec.devtools.capture.pac

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import java.io.IOException
import java.net.InetAddress
import java.net.Proxy
import java.net.ProxySelector
import java.net.ServerSocket
import java.net.SocketAddress
import java.net.URI
import java.time.Instant
import kotlin.concurrent.thread
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import net.cybetec.devtools.capture.CaptureMode
import net.cybetec.devtools.capture.CaptureSessionStore
import net.cybetec.devtools.control.net.ControlBackend
import net.cybetec.devtools.control.net.DeviceJwtStoreCredsProvider
import net.cybetec.devtools.control.settings.AndroidSettingsRepository
import net.cybetec.devtools.control.settings.RemoteSettingsRpc
import net.cybetec.devtools.data.DeviceCredentials
import net.cybetec.devtools.data.DeviceJwtStore
import net.cybetec.devtools.data.SupabaseRestClient
import net.cybetec.devtools.stubs.android.AndroidKeyStoreStandIn
import net.cybetec.devtools.stubs.backend.StandInBackend
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Connection type reporting as AppGraph joins it, against the stand-in backend's pac-probe. */
@RunWith(RobolectricTestRunner::class)
class PacControllerTest {
    /**
     * Cancelled in stop, so the controller's coroutines end with the test.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Saved so that stop can restore the default selector that forwardingProxy replaces.
     */
    private val systemProxy = ProxySelector.getDefault()

    @After fun stop() {
        scope.cancel()
        ProxySelector.setDefault(systemProxy)
    }

    @Test fun reportsVpnOrPacOnlyOnChangeAtMostEvery15s() = runBlocking {
        AndroidKeyStoreStandIn.install()
        StandInBackend.ensureStarted()
        val ctx = ApplicationProvider.getApplicationContext<Context>()
        val store = DeviceJwtStore(ctx)
        val uuid = store.deviceUuid
        // Pairs the device and stores its credentials with an expiry an hour ahead, so backend
        // calls during the test are authorised.
        store.write(DeviceCredentials(StandInBackend.pairDevice(uuid), "jti", uuid, Instant.now().plusSeconds(3600)))
        val settings = AndroidSettingsRepository(RemoteSettingsRpc(ControlBackend(DeviceJwtStoreCredsProvider(store))))
        val capture = CaptureSessionStore()
        // A new controller over the same store, settings and capture mode; building a second one
        // later plays a restart.
        fun controller() = PacController(settings, store, store, SupabaseRestClient(store), scope, capture.mode, ctx)
        // Reads connection_type from this device's settings_device row, or null while no such row
        // exists.
        fun type() = StandInBackend.rows("settings_device")
            .singleOrNull { it["device_uuid"]?.jsonPrimitive?.content == uuid }?.get("connection_type")?.jsonPrimitive?.content

        val pac = controller().also { it.observe() }
        capture.setMode(CaptureMode.CAPTURING)
        val deadline = System.currentTimeMillis() + 10_000
        // Polls every 50 ms for up to 10 s until the first write appears.
        while (type() != "vpn" && System.currentTimeMillis() < deadline) Thread.sleep(50)
        assertEquals("vpn", type())

        // Capture stops and the probe now comes through the PAC proxy: within 15 s it is not written.
        capture.setMode(CaptureMode.OFF)
        // From here the probe's HTTP goes through the forwarding proxy.
        ProxySelector.setDefault(forwardingProxy())
        // probe() returns a job, and join waits for it before the row is checked.
        pac.probe().join()
        assertEquals("vpn", type())
        // Waits out the 15-second spacing so that the next probe may write.
        Thread.sleep(15_000)
        pac.probe().join()
        assertEquals("pac", type())

        // After a restart the persisted marker still says pac, so the unchanged value is not rewritten.
        StandInBackend.upsert("settings_device", buildJsonObject { put("device_uuid", uuid); put("connection_type", "vpn") })
        controller().probe().join()
        assertEquals("vpn", type())
    }

    /** A one-thread HTTP proxy on loopback that forwards each request with a `Forwarded` header. */
    private fun forwardingProxy(): ProxySelector {
        val server = ServerSocket(0, 50, InetAddress.getLoopbackAddress())
        val direct = OkHttpClient.Builder().proxy(Proxy.NO_PROXY).build()
        // A daemon thread, because the accept loop never ends and a daemon thread does not keep
        // the JVM alive.
        thread(isDaemon = true) {
            while (true) server.accept().use { s ->
                val input = s.getInputStream().bufferedReader()
                // A request to an HTTP proxy carries the absolute URL in its request line, so the
                // second field is the target.
                val forward = Request.Builder().url(input.readLine().split(" ")[1]).header("Forwarded", "for=phone")
                // Reads headers up to the blank line and copies only apikey and authorization onto
                // the forwarded request.
                generateSequence { input.readLine() }.takeWhile { it.isNotEmpty() }
                    .map { it.split(": ", limit = 2) }.filter { it[0].lowercase() in setOf("apikey", "authorization") }
                    .forEach { forward.header(it[0], it[1]) }
                // Forwards through a client fixed to NO_PROXY, so the call does not loop back
                // through the ProxySelector this function installs.
                direct.newCall(forward.build()).execute().use { r ->
                    val body = r.body!!.bytes()
                    // Answers with the upstream status code, the fixed reason phrase X and a
                    // Content-Length body; only the request line and headers are read, so nothing
                    // is forwarded as a request body.
                    s.getOutputStream().write("HTTP/1.1 ${r.code} X\r\nContent-Length: ${body.size}\r\n\r\n".toByteArray() + body)
                }
            }
        }
        return object : ProxySelector() {
            override fun select(uri: URI) = listOf(Proxy(Proxy.Type.HTTP, server.localSocketAddress))
            override fun connectFailed(uri: URI?, sa: SocketAddress?, e: IOException?) {}
        }
    }
}
