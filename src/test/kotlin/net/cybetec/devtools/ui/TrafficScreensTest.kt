/*
 * Exercises the traffic feature through TrafficFeature on a Robolectric compose screen, and its
 * pure rules in TrafficRulesTest, using three fixed requests. These are a secure JSON GET answered
 * 200, an insecure binary POST answered 404, and a secure CONNECT tunnel with no status or content
 * type. UI tests click through the feed, filters, inspector tabs and overflow menu. They check
 * both what is on screen and the ordered list of callback names the feature invoked. The rule
 * tests call TrafficFilter and TrafficStats directly on the same fixtures.
 */
package net.cybetec.devtools.ui

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.hasSetTextAction
import java.time.Instant
import net.cybetec.devtools.ui.traffic.TrafficFeature
import net.cybetec.devtools.ui.traffic.components.CaptureIndicator
import net.cybetec.devtools.ui.traffic.model.ContentCategory
import net.cybetec.devtools.ui.traffic.model.Request
import net.cybetec.devtools.ui.traffic.model.SecureFilter
import net.cybetec.devtools.ui.traffic.model.TrafficFilter
import net.cybetec.devtools.ui.traffic.model.TrafficFilterState
import net.cybetec.devtools.ui.traffic.model.TrafficStats
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * Builds a Request with fixed sizes and timestamp: host is the text between :// and the first
 * slash, and path is whatever follows the host, empty when the URL ends at the host. Request
 * headers are inserted b before A, so outputs show whether order is kept or sorted.
 */
private fun req(
    id: String, method: String, url: String, status: Int?, secure: Boolean, ct: String? = "application/json",
    body: String? = null, base64: String? = null, seconds: Double = 0.1,
): Request {
    val host = url.substringAfter("://").substringBefore('/')
    return Request(
        id = id, method = method, url = url, host = host, path = url.substringAfter(host, ""), status = status,
        responseSize = 120, bytesSent = 10, durationSeconds = seconds, timestamp = Instant.parse("2026-01-02T03:04:05Z"),
        isSecure = secure, contentType = ct, requestHeaders = mapOf("b" to "2", "A" to "1"),
        responseHeaders = mapOf("Content-Type" to (ct ?: "")), responseBody = body, responseBodyBase64 = base64,
    )
}

private val api = req("1", "GET", "https://api.example.com/v1/items", 200, true, body = """{"a":[1,2]}""")
private val page = req("2", "POST", "http://shop.test/cart", 404, false, ct = "application/octet-stream", base64 = "AAEC")
private val tunnel = req("3", "CONNECT", "https://secret.example.org", null, true, ct = null)
private val entries = listOf(api, page, tunnel)
/**
 * Counts and the byte total are passed in, with 360 later shown as 360 B, while per-host and
 * latency figures come from the entries list.
 */
private val stats = TrafficStats.derive(3, 1, 1, 360, mapOf("API" to 2, "Other" to 1), entries)

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h1400dp")
class TrafficScreensTest {
    @get:Rule val ui = ScreenRule()

    private val calls = mutableListOf<String>()

    // decryptsHost answers false for every host, so no entry is treated as decrypted; each
    // callback only records its name.
    private fun show(list: List<Request> = entries, indicator: CaptureIndicator = CaptureIndicator.CAPTURING) = ui.show {
        TrafficFeature(
            entries = list, stats = stats, indicator = indicator, decryptsHost = { false },
            onStartCapture = { calls += "start" }, onStopCapture = { calls += "stop" }, onClear = { calls += "clear" },
            onSendTestEntry = { calls += "test" }, onEnableSsl = { calls += "ssl:$it" },
        )
    }

    // With CAPTURING the header shows Capturing and a Stop capture action. The HTTP pill keeps
    // only insecure rows, so the 404 POST stays and the GET goes; search text that matches nothing
    // then shows the No matches state.
    @Test fun feedShowsStatusPillsAndFiltersWithEmptyStates() {
        show()
        ui.onNodeWithText("Capturing").assertIsDisplayed()
        ui.onNodeWithText("Total").assertIsDisplayed()
        ui.onNodeWithText("API 2").assertIsDisplayed()
        ui.onNodeWithText("/v1/items").assertIsDisplayed()
        ui.onNodeWithText("HTTP").performClick()
        ui.onNodeWithText("/cart").assertIsDisplayed()
        ui.onNodeWithText("/v1/items").assertDoesNotExist()
        ui.onNode(hasSetTextAction()).performTextInput("nothing-here")
        ui.onNodeWithText("No matches").assertIsDisplayed()
        ui.onNodeWithContentDescription("Stop capture").performClick()
        assertEquals(listOf("stop"), calls)
    }

    // With capture OFF and no entries the feed shows its empty state and offers Start capture.
    @Test fun emptyFeedAsksToStartCapture() {
        show(emptyList(), CaptureIndicator.OFF)
        ui.onNodeWithText("No traffic captured yet").assertIsDisplayed()
        ui.onNodeWithText("Start capture to see traffic here.").assertIsDisplayed()
        ui.onNodeWithContentDescription("Start capture").performClick()
        assertEquals(listOf("start"), calls)
    }

    // The cURL copy keeps request headers in insertion order (b, then A) while the Raw tab lists A
    // before b. The JSON body is pretty-printed with two-space indents, and the binary 404 body is
    // shown by size and a hex dump from offset 00000000.
    @Test fun rowOpensInspectorWithCopyHeadersAndBodies() {
        show()
        ui.onNodeWithText("/v1/items").performClick()
        ui.onNodeWithText("GET api.example.com").assertIsDisplayed()
        ui.onNodeWithText("HTTPS").assertIsDisplayed()
        // Index 0 because more than one node carries this description.
        ui.onAllNodesWithContentDescription("Copy URL")[0].performClick()
        assertEquals(api.url, ui.clipboardText())
        ui.onNodeWithContentDescription("Copy as cURL").performClick()
        assertEquals("curl \\\n  'https://api.example.com/v1/items' \\\n  -H 'b: 2' \\\n  -H 'A: 1'", ui.clipboardText())
        ui.onNodeWithText("Raw").performClick()
        ui.onNodeWithText("A: 1\nb: 2").assertExists()
        ui.onNodeWithText("Response").performClick()
        ui.onNodeWithText("Pretty").assertIsDisplayed()
        ui.onNodeWithText("{\n  \"a\": [\n    1,\n    2\n  ]\n}", substring = true).assertExists()
        ui.onNodeWithContentDescription("Back").performClick()
        ui.onNodeWithText("/cart").performClick()
        ui.onNodeWithText("Response").performClick()
        ui.onNodeWithText("3 bytes").assertExists()
        ui.onNodeWithText("00000000  00 01 02", substring = true).assertExists()
    }

    // The tunnel row, whose path shows as /, is secure and not decrypted, so its Response tab
    // offers Enable SSL for its host; the click records ssl: plus that host and shows the restart
    // hint. Statistics then shows 33 %, 360 B and an average of 100 ms, since every fixture lasts
    // 0.1 s.
    @Test fun encryptedRowOffersSslAndMenuOpensStatistics() {
        show()
        ui.onNodeWithText("/").performClick()
        ui.onNodeWithText("Response").performClick()
        ui.onNodeWithText("Enable SSL for secret.example.org").performClick()
        ui.onNodeWithText("SSL enabled for secret.example.org — restart capture to decrypt it.").assertIsDisplayed()
        ui.onNodeWithContentDescription("Back").performClick()
        ui.onNodeWithContentDescription("More").performClick()
        ui.onNodeWithText("Send test entry").performClick()
        ui.onNodeWithContentDescription("More").performClick()
        ui.onNodeWithText("Clear log").performClick()
        ui.onNodeWithContentDescription("More").performClick()
        ui.onNodeWithText("Statistics").performClick()
        ui.onNodeWithText("Total requests").assertIsDisplayed()
        ui.onNodeWithText("33%").assertIsDisplayed()
        ui.onNodeWithText("360 B").assertIsDisplayed()
        ui.onNodeWithText("100 ms").assertIsDisplayed()
        ui.onNodeWithText("api.example.com").assertIsDisplayed()
        ui.onNodeWithText("shop.test/cart").assertIsDisplayed()
        assertEquals(listOf("ssl:secret.example.org", "test", "clear"), calls)
    }
}

/** The filter and statistics rules the feed rests on. */
class TrafficRulesTest {
    /**
     * Filters combine with AND and keep input order: the default state returns entries as given,
     * and newestFirst = false reverses them. Search is trimmed and matches the 404 status. Method
     * compares ignoring case. Host matches ignoring case, but INSECURE still excludes the secure
     * entry, so nothing is left.
     */
    @Test fun filterCombinesEveryFieldAndKeepsOrder() {
        val all = TrafficFilterState()
        assertEquals(entries, TrafficFilter.apply(entries, all))
        assertEquals(entries.reversed(), TrafficFilter.apply(entries, all.copy(newestFirst = false)))
        assertEquals(listOf(page), TrafficFilter.apply(entries, all.copy(secure = SecureFilter.INSECURE)))
        assertEquals(listOf(page), TrafficFilter.apply(entries, all.copy(search = " 404 ")))
        assertEquals(listOf(api), TrafficFilter.apply(entries, all.copy(method = "get", category = ContentCategory.API)))
        assertEquals(emptyList<Request>(), TrafficFilter.apply(entries, all.copy(host = "API.EXAMPLE.COM", secure = SecureFilter.INSECURE)))
        // methods lists each method upper-cased, once, in first-seen order, so brew appears last
        // as BREW.
        assertEquals(listOf("GET", "POST", "CONNECT", "BREW"), TrafficFilter.methods(entries + req("4", "brew", "http://x/", 1, false)))
    }

    /**
     * A fourth request, a 500 GET of 0.3 s on the same host, is added. That host leads the top
     * domains with 2. Recent errors are the 404 and the 500 in list order, with the statusless
     * tunnel excluded. The average is (0.1 + 0.1 + 0.1 + 0.3) / 4 = 0.15 s = 150 ms. The 50 %
     * success rate follows the counts passed in, 2 of 4. An empty TrafficStats has no success rate
     * rather than 0.
     */
    @Test fun statsDeriveTopDomainsErrorsAndLatency() {
        val s = TrafficStats.derive(4, 2, 2, 0, emptyMap(), entries + req("5", "GET", "https://api.example.com/", 500, true, seconds = 0.3))
        assertEquals("api.example.com", s.topDomains.first().host)
        assertEquals(2, s.topDomains.first().count)
        assertEquals(listOf("2", "5"), s.recentErrors.map { it.id })
        assertEquals(150.0, s.averageMs, 1e-9)
        assertEquals(50.0, s.successRate!!, 1e-9)
        assertTrue(TrafficStats().successRate == null)
    }
}
