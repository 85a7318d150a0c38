/*
 * Tests resending captured requests. In the first test, AppGraph's own pipeline takes a captured
 * POST, a realtime ResendRequest names its id, and a new session entry must hold the origin's
 * answer. In the second, a BreakpointController and a RequestResender are joined by hand: a PUT is
 * paused at a breakpoint, resent by the id the controller assigned, and must stay held until it is
 * resolved.
 */
package net.cybetec.devtools.capture

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import java.time.Instant
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import net.cybetec.devtools.control.breakpoint.BreakpointController
import net.cybetec.devtools.control.breakpoint.BreakpointEventsWriter
import net.cybetec.devtools.control.breakpoint.BreakpointResolution
import net.cybetec.devtools.core.capture.CapturedPair
import net.cybetec.devtools.core.realtime.ControlEvent
import net.cybetec.devtools.di.AppGraph
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Resend as AppGraph joins it: a realtime resend-request sends the captured request again and captures the answer. */
@RunWith(RobolectricTestRunner::class)
class RequestResendTest {
    @Test fun aResendRequestSendsTheCapturedRequestAgain() {
        // AppGraph.get returns the graph built on the application context, so the pipeline,
        // controller and session used here are joined the same way.
        val graph = AppGraph.get(ApplicationProvider.getApplicationContext<Application>())
        val origin = Origin()
        val url = "http://127.0.0.1:${origin.port}/orders?id=3"
        // The captured pair records status 500 and an empty response. The resend must produce a
        // fresh answer from the origin.
        graph.capturePipeline.enqueue(
            CapturedPair(
                method = "POST", url = url, host = "127.0.0.1", path = "/orders?id=3", statusCode = 500,
                responseSize = 0, bytesSent = 5, durationSeconds = 0.1, timestamp = Instant.now(), isSecure = false,
                requestHeaders = mapOf("Host" to "127.0.0.1", "X-Trace" to "t1", "Content-Length" to "5"),
                requestBody = "order", requestId = "captured-1",
            ),
        )

        graph.breakpointController.onControlEvent(ControlEvent.ResendRequest("captured-1"))

        // The resend is recognized as any entry whose id is not the captured one's.
        val again = waitFor { graph.captureSession.entries.value.firstOrNull { it.id != "captured-1" } }
        assertEquals(url, again.url)
        assertEquals(200, again.status)
        assertEquals("hello /orders?id=3", again.responseBody)
        // single requires exactly one request at the origin: enqueueing the captured pair
        // contacted nothing, and only the resend did.
        val head = origin.requests.single()
        // The resent head keeps the method, the path with its query and the custom X-Trace header.
        assertTrue(head.startsWith("POST /orders?id=3 HTTP/1.1") && head.contains("X-Trace: t1"))
    }

    @Test fun resendOfAHeldRequestSendsItsRawHttpAndLeavesItHeld() = runBlocking {
        val origin = Origin()
        val heldId = CompletableDeferred<String>()
        // lateinit breaks the cycle: onResend needs the resender, which needs
        // breakpoints::heldRequest. The lambda reads resender only when it is called.
        lateinit var resender: RequestResender
        val breakpoints = BreakpointController(object : BreakpointEventsWriter {
            // The controller chooses the request id, and this writer callback is how the test
            // learns it.
            override fun insertPaused(requestId: String, kind: String, rawHttpInitial: String) { heldId.complete(requestId) }
            override fun markResumed(requestId: String, resolution: BreakpointResolution) {}
        }, onResend = { resender.resend(it) })
        val kit = RecordingPipeline()
        // The recording pipeline lets the test read the resent pair directly.
        resender = RequestResender(CaptureSessionStore(), kit, CoroutineScope(Dispatchers.IO), breakpoints::heldRequest)
        val url = "http://127.0.0.1:${origin.port}/held"
        // pause suspends until the request is resolved, so it runs in its own coroutine while the
        // test continues.
        val pause = async(Dispatchers.IO) {
            breakpoints.pause(BreakpointController.Kind.REQUEST, url, "*/held", "PUT /held HTTP/1.1\r\nHost: 127.0.0.1\r\nContent-Length: 2\r\n\r\nhi")
        }

        // Waits until the pause has been recorded, so the resend names a request that is actually
        // held.
        breakpoints.onControlEvent(ControlEvent.ResendRequest(heldId.await()))

        // The pair is rebuilt from the held raw HTTP, with its method, body and the origin's
        // answer.
        val pair = waitFor { kit.pairs.firstOrNull() }
        assertEquals("PUT", pair.method)
        assertEquals("hello /held", pair.responseBody)
        assertEquals("hi", pair.requestBody)
        // Resending does not release the held request: it is still pending.
        assertEquals(1, breakpoints.pendingCount())
        // Resolving with true as the third argument makes the paused call return with abort set.
        breakpoints.resolve(heldId.await(), null, true)
        assertTrue(pause.await().abort)
    }
}
