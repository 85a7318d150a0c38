/*
 * Drives the whole app under Robolectric, from MainActivity launch through pairing, capture, deep
 * links, notifications, the assistant, file attachments and sign-out, against StandInBackend. The
 * private helpers script what a user and the system would do in order: signIn types credentials,
 * pair waits for the tabs, startCapture taps the button, answers the VPN consent activity with OK
 * and runs the service the app then started, and fetchThroughTunnel sends an HTTP request from the
 * phone end of the tunnel. Tests read app state through the AppGraph of the running Application,
 * and backend tables through StandInBackend.rows and upsert. Rows written with upsert persist in
 * the shared backend, so a test that changes one puts it back in a finally block.
 */
package net.cybetec.devtools

import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.MatrixCursor
import android.net.Uri
import android.provider.OpenableColumns
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.platform.app.InstrumentationRegistry
import java.awt.image.BufferedImage
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import javax.imageio.ImageIO
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import net.cybetec.devtools.busybro.vm.AttachmentTray
import net.cybetec.devtools.capture.CaptureMode
import net.cybetec.devtools.capture.Origin
import net.cybetec.devtools.capture.PhoneTcp
import net.cybetec.devtools.capture.httpGet
import net.cybetec.devtools.capture.tun.CaptureServiceLocator
import net.cybetec.devtools.capture.tun.CybetecVpnService
import net.cybetec.devtools.di.AppGraph
import net.cybetec.devtools.notify.CaptureNotifications
import net.cybetec.devtools.notify.PushServices
import net.cybetec.devtools.pairing.GoTrueClient
import net.cybetec.devtools.pairing.GoTrueException
import net.cybetec.devtools.pairing.signout.SignOutScope
import net.cybetec.devtools.stubs.android.ShadowCaptureVpnService
import net.cybetec.devtools.stubs.android.ShadowVpnServiceBuilder
import net.cybetec.devtools.stubs.android.StandInVpn
import net.cybetec.devtools.stubs.backend.StandInBackend
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config

/** The program as it starts: Application → AppGraph → MainActivity → pair screen or the tabs. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp", shadows = [ShadowVpnServiceBuilder::class, ShadowCaptureVpnService::class])
class AppShellTest {
    /**
     * Runs as each test instance is built, which is before the rule launches MainActivity, so the
     * app's first backend calls find StandInBackend already started.
     */
    init { StandInBackend.ensureStarted() }

    /**
     * Launches MainActivity for each test and gives both Compose semantics queries and the live
     * activity through rule.activity.
     */
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    /**
     * A getter rather than a stored value, so each use looks the graph up from the current
     * activity's Application; it only works once the rule has launched the activity.
     */
    private val graph get() = AppGraph.get(rule.activity.application)

    /**
     * Runs after every test, whether it passed or failed, so the StandInVpn state that
     * fetchThroughTunnel waits on does not carry into the next test.
     */
    @After fun tearDown() = StandInVpn.reset()

    /**
     * Matches by substring, so "Update available: build 7" also satisfies a wait for "Update
     * available"; waitUntil throws if nothing matches within 30 seconds.
     */
    private fun waitForText(text: String) =
        rule.waitUntil(30_000) { rule.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty() }

    /**
     * Waits for the pair screen's button, types into the fields found by their "E-mail" and
     * "Password" text, then submits.
     */
    private fun signIn(email: String, password: String) {
        waitForText("Sign in and pair")
        rule.onNode(hasText("E-mail")).performTextInput(email)
        rule.onNode(hasText("Password")).performTextInput(password)
        rule.onNodeWithText("Sign in and pair").performClick()
    }

    /**
     * The tabs are up once the "BusyBro" label appears; later steps click that same label to
     * switch tabs.
     */
    private fun pair() {
        signIn(StandInBackend.DEMO_EMAIL, StandInBackend.DEMO_PASSWORD)
        waitForText("BusyBro")
    }

    /** The system's part of a capture start: the VPN service the app asked for runs. */
    private fun runStartedService(): ServiceController<CybetecVpnService> {
        // peek leaves the start request queued; the next line takes it off the queue, so a later
        // peek in the same test only sees newer starts.
        rule.waitUntil(10_000) { shadowOf(rule.activity.application).peekNextStartedService() != null }
        val started = shadowOf(rule.activity.application).nextStartedService
        // Builds the real service with the intent the app passed, then calls onCreate and
        // onStartCommand with flags 0 and start id 1; the stop path later uses start id 2.
        return Robolectric.buildService(CybetecVpnService::class.java, started).create().startCommand(0, 1)
    }

    /** Start capture tapped on the Traffic tab, the system's VPN consent answered OK, and the service run. */
    private fun startCapture(): ServiceController<CybetecVpnService> {
        rule.onNodeWithContentDescription("Start capture").performClick()
        // The consent screen arrives as an activity started for a result; waiting for it means the
        // tap has reached the app.
        rule.waitUntil(10_000) { shadowOf(rule.activity).peekNextStartedActivityForResult() != null }
        val consent = shadowOf(rule.activity).nextStartedActivityForResult
        // Hands RESULT_OK back to the activity on the UI thread, as if the user accepted the
        // system's VPN dialog.
        rule.runOnUiThread { shadowOf(rule.activity).receiveResult(consent.intent, Activity.RESULT_OK, null) }
        return runStartedService()
    }

    /** An app on the phone fetches [path] through the tunnel from its own origin. */
    private fun fetchThroughTunnel(path: String) {
        // The phone end of the tunnel exists only once the started service has brought the tunnel
        // up.
        rule.waitUntil(10_000) { StandInVpn.phone != null }
        // Reads until the connection closes, so the whole request and response have passed through
        // the capture before the helper returns.
        PhoneTcp(StandInVpn.phone!!, Origin().port).run { connect(); send(httpGet(path, "example.test")); readToEnd() }
    }

    /**
     * A link for the running singleTop activity, handed to its onNewIntent as the system does; the
     * launch intent is put back after, since the test's ActivityScenario finds its activity by it.
     */
    private fun deliver(link: String) = rule.runOnUiThread {
        val launch = rule.activity.intent
        // Calls onNewIntent directly on the running instance with a VIEW intent for the link, as a
        // singleTop relaunch would.
        InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(rule.activity, Intent(Intent.ACTION_VIEW, Uri.parse(link)))
        rule.activity.intent = launch
    }

    private fun ask(question: String) {
        // The composer takes text once the chat has loaded and nothing streams.
        rule.waitUntil(15_000) { rule.onAllNodes(hasSetTextAction()).fetchSemanticsNodes().isNotEmpty() }
        // onNode needs exactly one match, so this expects the composer to be the only editable
        // field on screen; "↑" below is the send button's label.
        rule.onNode(hasSetTextAction()).performTextInput(question)
        rule.onNodeWithText("↑").performClick()
    }

    /**
     * Non-null registrar and capture dependencies show that Application startup wired the graph
     * before any screen was used; the wrong password surfaces the backend's reason after a
     * "FAILED: " prefix.
     */
    @Test fun coldStartBuildsTheGraphAndAFailedSignInShowsItsReason() {
        assertNotNull(PushServices.registrar)
        assertNotNull(CaptureServiceLocator.dependencies)
        signIn(StandInBackend.DEMO_EMAIL, "wrong password")
        waitForText("FAILED: Invalid login credentials")
        rule.onNodeWithText("Continue with Google").performClick()
        waitForText("Google sign-in not configured")
    }

    /**
     * A build-7 android row makes the update checker see a newer build; the finally block restores
     * build 1 so other tests sharing the backend get no banner.
     */
    @Test fun signInPairsThenTheTabsTheUpdateBannerAndDeepLinksShow() {
        StandInBackend.upsert("app_builds", buildJsonObject { put("platform", "android"); put("build", 7); put("version", "1.1.0") })
        try {
            pair()
            // refresh is called on the UI thread; the banner then appears without any user action.
            rule.activity.runOnUiThread { graph.buildUpdateChecker.refresh() }
            waitForText("Update available: build 7")
            rule.onNodeWithText("Later").performClick()
            rule.waitUntil(10_000) { rule.onAllNodes(hasText("Update available", substring = true)).fetchSemanticsNodes().isEmpty() }
            // The router is called directly rather than through an intent, so this checks routing
            // alone.
            graph.deepLinkRouter.handle("cybetec-devtools://settings")
            waitForText("Device UUID")
        } finally {
            StandInBackend.upsert("app_builds", buildJsonObject { put("platform", "android"); put("build", 1); put("version", "1.0.0") })
        }
    }

    /**
     * Two requests are captured and the backend row for "/second" is picked by device and a
     * substring of the row's JSON; its request_id then forms the link, delivered while another tab
     * is showing.
     */
    @Test fun aRequestLinkFromAnotherTabOpensTheCapturedRequestByItsBackendId() {
        pair()
        startCapture()
        fetchThroughTunnel("/first")
        fetchThroughTunnel("/second")
        val uuid = graph.jwtStore.deviceUuid
        val row = rule.run {
            // Uploads are asynchronous, so the row is polled for before it is read.
            waitUntil(15_000) { StandInBackend.rows("traffic_log_entries").any { it["device_uuid"]?.jsonPrimitive?.content == uuid && "/second" in it.toString() } }
            StandInBackend.rows("traffic_log_entries").first { it["device_uuid"]?.jsonPrimitive?.content == uuid && "/second" in it.toString() }
        }
        rule.onNodeWithText("BusyBro").performClick()
        val link = "cybetec-devtools://request/${row["request_id"]!!.jsonPrimitive.content}"
        deliver(link)
        waitForText("Request headers")
        rule.onNodeWithText("/second", substring = true).assertExists()
        // The detail view shows only the linked request, so the other captured path must be
        // absent.
        rule.onNodeWithText("/first", substring = true).assertDoesNotExist()

        // An unknown id falls back to the capture list, where both captured paths show again.
        deliver("cybetec-devtools://request/no-such-id")
        rule.waitUntil(10_000) { rule.onAllNodes(hasText("Capture")).fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText("/first", substring = true).assertExists()
    }

    /**
     * The foreground notification's text carries the live request count and its sub-text carries
     * the device name; after stop it is cancelled.
     */
    @Test fun theCaptureNotificationFollowsTheCaptureStateUntilStop() {
        pair()
        val service = startCapture()
        fetchThroughTunnel("/counted")
        val notifications = shadowOf(rule.activity.getSystemService(NotificationManager::class.java))
        rule.waitUntil(10_000) {
            // Waits for the text with exactly one counted request, e.g. "Capturing — 1 requests"
            // after the single fetch above.
            notifications.getNotification(CaptureNotifications.FOREGROUND_NOTIFICATION_ID)?.extras
                ?.getCharSequence(Notification.EXTRA_TEXT)?.toString() == "Capturing — 1 requests"
        }
        val posted = notifications.getNotification(CaptureNotifications.FOREGROUND_NOTIFICATION_ID)!!
        assertEquals(graph.jwtStore.deviceName, posted.extras.getCharSequence(Notification.EXTRA_SUB_TEXT).toString())

        rule.onNodeWithContentDescription("Stop capture").performClick()
        // The stop tap makes the app start the service again; that intent goes to the same service
        // instance as start id 2, which is when the service handles stop.
        service.withIntent(shadowOf(rule.activity.application).nextStartedService).startCommand(0, 2)
        rule.waitForIdle()
        assertNull(notifications.getNotification(CaptureNotifications.FOREGROUND_NOTIFICATION_ID))
    }

    /**
     * A rename written straight into the backend's devices table reaches the app through its
     * realtime channel.
     */
    @Test fun aDeviceRenamedOnTheDashboardShowsItsNewNameInSettings() {
        pair()
        val uuid = graph.jwtStore.deviceUuid
        // Joined to its realtime topic once presence has reported the device online.
        rule.waitUntil(15_000) {
            StandInBackend.rows("device_status").any { it["device_uuid"]?.jsonPrimitive?.content == uuid && it["online"]?.jsonPrimitive?.content == "true" }
        }
        // Only the name is upserted for this device's uuid.
        StandInBackend.upsert("devices", buildJsonObject { put("uuid", uuid); put("name", "Lab phone") })
        // Switches to the tab labelled 设置, where the device name is shown.
        rule.onNodeWithText("设置").performClick()
        waitForText("Lab phone")
        // The rename also reaches the stored device name, not just the screen.
        assertEquals("Lab phone", graph.jwtStore.deviceName)
    }

    /**
     * Confirming the assistant's VPN card starts the service with no consent step handled here;
     * cancelling the second card leaves the mode as it was and starts nothing.
     */
    @Test fun theAssistantsVpnActionStartsCaptureOnConfirmAndRejectChangesNothing() {
        pair()
        rule.onNodeWithText("BusyBro").performClick()
        ask("turn the vpn on")
        waitForText("Confirm")
        rule.onNodeWithText("Confirm").performClick()
        runStartedService()
        assertEquals(CaptureMode.CONNECTING, graph.captureController.mode.value)
        ask("turn the vpn off")
        waitForText("Cancel")
        rule.onNodeWithText("Cancel").performClick()
        waitForText("Okay, I left that alone.")
        assertEquals(CaptureMode.CONNECTING, graph.captureController.mode.value)
        // The earlier start was taken off the queue by runStartedService, so any queued start here
        // could only have come from the cancelled card.
        assertNull(shadowOf(rule.activity.application).peekNextStartedService())
    }

    /**
     * PickedFiles answers type and name queries, while the bytes come from streams registered on
     * the resolver. The PNG is a real 2×3 image encoded with ImageIO, so it can be decoded as an
     * image.
     */
    @Test fun aFilePickedForTheAssistantIsUploadedAndNamedInTheAnswer() {
        Robolectric.setupContentProvider(PickedFiles::class.java, PickedFiles.AUTHORITY)
        val png = ByteArrayOutputStream().also { ImageIO.write(BufferedImage(2, 3, BufferedImage.TYPE_INT_RGB), "png", it) }.toByteArray()
        val files = mapOf("shot.png" to png, "notes.txt" to "plain notes".toByteArray())
        pair()
        rule.onNodeWithText("BusyBro").performClick()
        // Each pick taps attach, checks that an open-document request was made, and answers it
        // with the file's content URI.
        fun pick(name: String) {
            // The file name is the URI path, which PickedFiles uses for both the type and the
            // display name.
            val uri = Uri.parse("content://${PickedFiles.AUTHORITY}/$name")
            shadowOf(rule.activity.contentResolver).registerInputStream(uri, ByteArrayInputStream(files.getValue(name)))
            rule.onNodeWithContentDescription("Attach file").performClick()
            val request = shadowOf(rule.activity).nextStartedActivityForResult
            assertEquals(Intent.ACTION_OPEN_DOCUMENT, request.intent.action)
            rule.runOnUiThread {
                shadowOf(rule.activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(uri))
            }
        }
        pick("shot.png")
        // Waits until the single tray item has uploaded, so the question goes out with it
        // attached.
        rule.waitUntil(15_000) { graph.busyBroViewModel.state.value.tray.items.singleOrNull()?.status == AttachmentTray.Status.READY }
        ask("what is in this file")
        // The answer names the attachment's type, which came from PickedFiles.getType.
        waitForText("image/png")
        // The attach button is enabled again once the answer has streamed in whole.
        rule.waitUntil(15_000) { !graph.busyBroViewModel.state.value.isStreaming }
        pick("notes.txt")
        // notes.txt is typed text/plain, which the assistant refuses with this message.
        waitForText("That file type isn't supported (images or PDF).")
    }

    /**
     * A second session for the same account stands in for another phone; global sign-out sends the
     * app back to the pair screen and makes the backend refuse the other session's token with 401.
     */
    @Test fun signOutOfAllDevicesEndsTheAccountsOtherSessions() {
        pair()
        val otherPhone = GoTrueClient().signInWithPassword(StandInBackend.DEMO_EMAIL, StandInBackend.DEMO_PASSWORD).access_token
        rule.onNodeWithText("设置").performClick()
        // The button sits below the fold, so it is scrolled into view before the click.
        rule.onNodeWithText("Sign out of all devices").performScrollTo().performClick()
        waitForText("Sign in and pair")
        val refused = runCatching { GoTrueClient().logout(otherPhone, SignOutScope.LOCAL) }.exceptionOrNull()
        assertTrue(refused is GoTrueException && refused.statusCode == 401)
    }
}

/** The phone's document provider behind the picker: the picked file's type and display name (its bytes are registered with the resolver). */
class PickedFiles : ContentProvider() {
    /**
     * Must match both the authority registered in the test and the host of the picked URIs.
     */
    companion object { const val AUTHORITY = "net.cybetec.devtools.test.picked" }
    override fun onCreate() = true
    /**
     * Chooses the type by suffix: ".png" gives image/png and any other name gives text/plain; a
     * URI without a path throws.
     */
    override fun getType(uri: Uri) = if (uri.path!!.endsWith(".png")) "image/png" else "text/plain"
    /**
     * Returns one row with one column, the last path segment as the display name, whatever
     * projection or selection is passed.
     */
    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, order: String?) =
        MatrixCursor(arrayOf(OpenableColumns.DISPLAY_NAME)).apply { addRow(arrayOf(uri.lastPathSegment)) }
    /**
     * Writes are not supported: insert returns null and update and delete report zero rows.
     */
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
    override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
}
