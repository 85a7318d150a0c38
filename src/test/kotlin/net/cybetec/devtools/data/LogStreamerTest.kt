/*
 * Checks how LogStreamer sends captured pairs to traffic_log_entries through SupabaseRestClient,
 * with DefaultEntryPipeline turning each CapturedPair into an entry and EntryBatchBuffer grouping
 * them two at a time. One test walks through each outcome in order on the same streamer: insert,
 * update patch, dropped duplicate batch, dead-lettered 4xx, retried 5xx and unpaired drop. Each
 * step depends on the state left by the steps before it.
 */
package net.cybetec.devtools.data

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import java.time.Instant
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import net.cybetec.devtools.core.capture.CapturedPair
import net.cybetec.devtools.stubs.android.AndroidKeyStoreStandIn
import net.cybetec.devtools.stubs.backend.StandInBackend
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LogStreamerTest {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    @After fun stop() = scope.cancel()

    /**
     * The keystore is installed and the backend started before the store is built and the pairing
     * token stored, valid for one hour.
     */
    private fun pairedStore(): DeviceJwtStore {
        AndroidKeyStoreStandIn.install()
        StandInBackend.ensureStarted()
        val store = DeviceJwtStore(ApplicationProvider.getApplicationContext<Context>())
        val token = StandInBackend.pairDevice(store.deviceUuid)
        store.write(DeviceCredentials(token, "jti", store.deviceUuid, Instant.now().plusSeconds(3600)))
        return store
    }

    /**
     * The id serves as both requestId and URL path. The status is what the update step later
     * patches.
     */
    private fun pair(id: String, status: Int) = CapturedPair(
        method = "GET", url = "https://example.com/$id", host = "example.com", path = "/$id", statusCode = status,
        responseSize = 10, bytesSent = 0, durationSeconds = 0.1, timestamp = Instant.now(), isSecure = true, requestId = id,
    )

    /**
     * null until the row with that request_id has been inserted.
     */
    private fun row(id: String) = StandInBackend.rows("traffic_log_entries").firstOrNull { it["request_id"]?.jsonPrimitive?.content == id }

    /**
     * Polls every 50 ms for up to 10_000 ms. cond is called bare, so the conditions here only read
     * rows already known to exist.
     */
    private fun waitFor(what: String, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!cond()) { if (System.currentTimeMillis() > end) fail("timed out: $what"); Thread.sleep(50) }
    }

    @Test
    fun capturedPairsStreamUpdateAndFailuresTakeTheirFate() = runBlocking {
        val store = pairedStore()
        // With batchSize = 2, the second enqueue fills a batch and triggers a send without a
        // flush.
        val streamer = LogStreamer(SupabaseRestClient(store), store, scope, EntryBatchBuffer(batchSize = 2))
        streamer.start()
        val pipeline = DefaultEntryPipeline(streamer, store)
        // nanoTime suffixes keep ids apart from rows left in the shared backend by earlier runs.
        val a = "a-" + System.nanoTime(); val b = "b-" + System.nanoTime()

        // Two pairs fill a batch and land as rows; the update patches the first one.
        pipeline.enqueue(pair(a, 0)); pipeline.enqueue(pair(b, 200))
        waitFor("batch inserted") { row(a) != null && row(b) != null }
        // device_uuid is taken from the store, not from the pair.
        assertEquals(store.deviceUuid, row(a)!!["device_uuid"]!!.jsonPrimitive.content)
        pipeline.update(pair(a, 204), a)
        // The patch replaces the payload, so statusCode now reads 204.
        waitFor("row patched") { row(a)!!["payload"]!!.jsonObject["statusCode"]!!.jsonPrimitive.content == "204" }

        // A duplicate batch (23505) is dropped, not dead-lettered; the stream goes on.
        val c = "c-" + System.nanoTime()
        pipeline.enqueue(pair(a, 200)); pipeline.enqueue(pair(c, 200))
        // A row another device may not write is a permanent 4xx: dead-lettered and counted.
        val d = "d-" + System.nanoTime(); val e = "e-" + System.nanoTime()
        // Calls send directly, skipping the pipeline and its buffer. Both rows are refused, and
        // each counts as one dead letter.
        streamer.send(listOf(d, e).map { EntryRow(it, "00000000-0000-0000-0000-000000000000", Instant.now(), "event", pair(it, 200).toEntry()) })
        // A 5xx is retried after a backoff, and the row lands.
        StandInBackend.failNext("/rest/v1/traffic_log_entries", 1, 503)
        val f = "f-" + System.nanoTime()
        // flush sends the one-entry batch without waiting for a second entry. The backend fails
        // its first insert with 503, and the retry stores f.
        pipeline.enqueue(pair(f, 200)); pipeline.flush()
        waitFor("retried row") { row(f) != null }
        assertNull(row(c))
        // The 2 dead letters are d and e. The dropped duplicate batch adds nothing.
        assertEquals(2L, streamer.deadLetteredEntries)

        // Unpaired: nothing is sent, the rows are only counted.
        store.clear()
        val g = "g-" + System.nanoTime()
        pipeline.enqueue(pair(g, 200)); pipeline.flush()
        // With the store cleared, the entry is counted in droppedUnpaired and never reaches the
        // backend.
        waitFor("unpaired drop") { streamer.droppedUnpaired == 1L }
        assertNull(row(g))
    }
}
