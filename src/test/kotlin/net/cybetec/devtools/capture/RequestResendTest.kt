package net.cybetec.devtools.capture

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import java.time.Instant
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
        val graph = AppGraph.get(ApplicationProvider.getApplicationContext<Application>())
        val origin = Origin()
        val url = "http://127.0.0.1:${origin.port}/orders?id=3"
        graph.capturePipeline.enqueue(
            CapturedPair(
                method = "POST", url = url, host = "127.0.0.1", path = "/orders?id=3", statusCode = 500,
                responseSize = 0, bytesSent = 5, durationSeconds = 0.1, timestamp = Instant.now(), isSecure = false,
                requestHeaders = mapOf("Host" to "127.0.0.1", "X-Trace" to "t1", "Content-Length" to "5"),
                requestBody = "order", requestId = "captured-1",
            ),
        )

        graph.breakpointController.onControlEvent(ControlEvent.ResendRequest("captured-1"))

        val again = waitFor { graph.captureSession.entries.value.firstOrNull { it.id != "captured-1" } }
        assertEquals(url, again.url)
        assertEquals(200, again.status)
        assertEquals("hello /orders?id=3", again.responseBody)
        val head = origin.requests.single()
        assertTrue(head.startsWith("POST /orders?id=3 HTTP/1.1") && head.contains("X-Trace: t1"))
    }
}
