/*
 * Conversation tests for BusyBroViewModel against StandInBackend: streaming with tool traces,
 * token refresh, error events and retry, transport failure, stop, session list and offline cache,
 * action cards and attachments. BusyBroHarness signs the demo user in, writes the session into a
 * UserSessionStore and builds the view model the way the app graph does. The view model's
 * coroutines resume on the main looper, so waitFor keeps idling that looper in 10 ms steps until a
 * predicate holds or 15 seconds pass. ask sets the draft, sends, and returns the first settled
 * state.
 */
package net.cybetec.devtools.busybro

import android.app.Application
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import java.net.ServerSocket
import java.time.Instant
import net.cybetec.devtools.busybro.BusyBroHarness.ask
import net.cybetec.devtools.busybro.BusyBroHarness.await
import net.cybetec.devtools.busybro.actions.CardState
import net.cybetec.devtools.busybro.auth.SessionTokenProvider
import net.cybetec.devtools.busybro.sessions.BusyBroSessionCache
import net.cybetec.devtools.busybro.sessions.PrefsSessionCacheStorage
import net.cybetec.devtools.busybro.vm.AttachmentTray
import net.cybetec.devtools.busybro.vm.BusyBroViewModel
import net.cybetec.devtools.busybro.vm.ChatLoadState
import net.cybetec.devtools.busybro.vm.ChatMessage.Role
import net.cybetec.devtools.pairing.GoTrueClient
import net.cybetec.devtools.pairing.UserSession
import net.cybetec.devtools.pairing.UserSessionStore
import net.cybetec.devtools.stubs.android.AndroidKeyStoreStandIn
import net.cybetec.devtools.stubs.backend.StandInBackend
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Signs the demo user in against the stand-in backend and builds the view model as AppGraph does. */
internal object BusyBroHarness {
    /**
     * This phone's device id, handed to the view model through a lambda.
     */
    const val DEVICE = "5a0c0de0-0000-4000-8000-00000000b0b0"
    val app: Application get() = ApplicationProvider.getApplicationContext()

    /**
     * accessOverride replaces only the access token and keeps the real refresh token, so a
     * rejected token can still be refreshed; expiry is now plus the returned expires_in seconds.
     */
    fun signIn(accessOverride: String? = null): UserSessionStore {
        StandInBackend.ensureStarted()
        AndroidKeyStoreStandIn.install()
        val r = GoTrueClient().signInWithPassword("demo@devtools.test", "devtools-demo")
        return UserSessionStore(app).also {
            it.write(UserSession(accessOverride ?: r.access_token, r.refresh_token, r.user!!.id, r.user!!.email,
                Instant.now().plusSeconds(r.expires_in)))
        }
    }

    /**
     * The session cache is stored in the application's preferences, so a second view model built
     * for the same app reads what the first one cached.
     */
    fun viewModel(store: UserSessionStore, client: BusyBroClient = BusyBroClient()) = BusyBroViewModel(
        client, SessionTokenProvider(store), BusyBroSessionCache(PrefsSessionCacheStorage(app)), { DEVICE }, surface = "android",
    )

    /** Runs the main looper (where the view model's coroutines resume) until [ok] holds. */
    fun waitFor(what: () -> String, ok: () -> Boolean) {
        val end = System.currentTimeMillis() + 15_000
        while (!ok()) {
            // Fails with the description built only at timeout, so await can include the full
            // current state in the message.
            check(System.currentTimeMillis() < end) { "timed out waiting for ${what()}" }
            // idle runs every queued main-looper task, and the short sleep lets background network
            // work move on between passes.
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    /**
     * Returns the state read just after the predicate held, so callers can assert on it directly.
     */
    fun BusyBroViewModel.await(what: String, ok: (BusyBroViewModel.UiState) -> Boolean): BusyBroViewModel.UiState {
        waitFor({ "$what: ${state.value}" }) { ok(state.value) }
        return state.value
    }

    fun BusyBroViewModel.ask(question: String): BusyBroViewModel.UiState {
        setDraft(question)
        send()
        return await("answer to $question") { s -> !s.isStreaming && s.messages.lastOrNull()?.role != Role.USER }
    }
}

@RunWith(RobolectricTestRunner::class)
class BusyBroViewModelTest {
    private lateinit var store: UserSessionStore

    /**
     * Each test starts with a fresh sign-in, and tests may replace store with one of their own.
     */
    @Before fun signIn() { store = BusyBroHarness.signIn() }

    private fun vm(client: BusyBroClient = BusyBroClient()) = BusyBroHarness.viewModel(store, client)

    /**
     * The backend echoes the question and reports how many earlier turns it got, so the first
     * answer says "first turn" and the follow-up reports two, the user and assistant turns of the
     * first exchange.
     */
    @Test fun sendStreamsTheAnswerWithToolsAndAdoptsTheThread() {
        val vm = vm()
        val s = vm.ask("show my devices")
        val (user, answer) = s.messages
        assertEquals(Role.USER to "show my devices", user.role to user.text)
        assertTrue(answer.text, answer.text.startsWith("You asked: *show my devices* (first turn"))
        assertTrue("Looking at your devices" in answer.trace)
        // After the first turn the composer's placeholder switches to the follow-up prompt.
        assertEquals("Ask a follow-up", s.chrome.composerPlaceholder)
        val thread = s.activeThreadId!!
        vm.await("session list") { st -> st.sessions.any { it.threadId == thread } }
        // The follow-up carries the first turn as history and stays in the thread.
        val next = vm.ask("and again")
        assertTrue(next.messages.last().text.contains("(2 earlier turn(s)"))
        assertEquals(thread, next.activeThreadId)
    }

    /**
     * "not-a-jwt" is refused, the view model refreshes once with the refresh token and retries,
     * and the store ends up holding the new token.
     */
    @Test fun unauthorizedRefreshesTheTokenOnceAndRetries() {
        store = BusyBroHarness.signIn(accessOverride = "not-a-jwt")
        val s = vm().ask("hello")
        assertEquals(Role.ASSISTANT, s.messages.last().role)
        assertNotEquals("not-a-jwt", store.read()!!.accessToken)
    }

    /**
     * The failed turn leaves a partial assistant answer before the error; retry replaces that turn
     * rather than adding a second user bubble.
     */
    @Test fun errorEventEndsTheTurnAndRetryResendsWithoutThePartialAnswer() {
        val vm = vm()
        val failed = vm.ask("please fail")
        assertEquals(listOf(Role.USER, Role.ASSISTANT, Role.ERROR), failed.messages.map { it.role })
        vm.retryLast()
        val again = vm.await("retried") { s -> !s.isStreaming && s.messages.last().role == Role.ERROR }
        // One user bubble, and the partial answer was not sent as history ("first turn").
        assertEquals(listOf(Role.USER, Role.ASSISTANT, Role.ERROR), again.messages.map { it.role })
        assertTrue(again.messages[1].text.contains("(first"))
    }

    @Test fun transportErrorEndsTheTurnReadably() {
        // Binds a free port and closes it at once, so nothing is listening there and the request
        // fails to connect.
        val port = ServerSocket(0).use { it.localPort }
        val s = vm(BusyBroClient(baseUrl = "http://127.0.0.1:$port")).ask("hello")
        assertEquals(Role.ERROR, s.messages.last().role)
        assertTrue(s.messages.last().text.startsWith("Couldn't reach BusyBro"))
    }

    /**
     * Stopping right after send leaves only the user message, since the empty answer row is
     * removed.
     */
    @Test fun stopEndsStreamingAndDropsTheEmptyAnswer() {
        val vm = vm()
        vm.setDraft("show my devices")
        vm.send()
        vm.stop()
        // The wait and the looper pass let the cancelled stream settle before state is checked.
        Thread.sleep(300)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(false, vm.state.value.isStreaming)
        assertEquals(listOf(Role.USER), vm.state.value.messages.map { it.role })
    }

    /**
     * Starting a new chat resets loadState to EMPTY; opening the first thread loads its two
     * messages and marks it LIVE.
     */
    @Test fun sessionsListOpenRenameDeleteAndTheCacheRestoresTheLastOne() {
        val vm = vm()
        val first = vm.ask("first chat question").activeThreadId!!
        vm.startNewChat()
        assertEquals(ChatLoadState.EMPTY, vm.state.value.loadState)
        val second = vm.ask("second chat question").activeThreadId!!
        assertNotEquals(first, second)
        vm.renameSession(first, "Renamed chat")
        vm.await("rename") { s -> s.sessions.any { it.threadId == first && it.title == "Renamed chat" } }
        vm.selectSession(first)
        val opened = vm.await("open") { s -> s.loadState == ChatLoadState.LIVE && s.messages.size == 2 }
        assertEquals("first chat question", opened.messages.first().text)
        // A new view model for the same user restores the open thread from the offline cache.
        val restoredVm = vm()
        val restored = restoredVm.state.value
        assertEquals(first to "first chat question", restored.activeThreadId to restored.messages.first().text)
        // A question sent while the restored thread's reconcile load is still out keeps its turn.
        assertEquals("follow-up question", restoredVm.ask("follow-up question").messages[2].text)
        vm.deleteSession(first)
        // Deleting the open thread also clears the active thread and returns loadState to EMPTY.
        val gone = vm.await("delete") { s -> s.sessions.none { it.threadId == first } && s.activeThreadId == null }
        assertEquals(ChatLoadState.EMPTY, gone.loadState)
    }

    /**
     * Confirm and reject each post the decision, and the card's outcome line comes back from the
     * backend.
     */
    @Test fun actionCardsConfirmAndRejectPostTheDecision() {
        val vm = vm()
        val on = vm.ask("turn the vpn on").messages.last().card!!
        assertEquals(CardState.PENDING, on.state)
        vm.confirmAction(on.actionId)
        vm.await("applied") { s -> s.messages.any { it.card?.state == CardState.APPLIED } }
            .messages.first { it.card?.actionId == on.actionId }.card!!.let { assertEquals("Turned the VPN on.", it.outcomeLine) }
        val off = vm.ask("turn the vpn off").messages.last().card!!
        vm.rejectAction(off.actionId)
        val rejected = vm.await("rejected") { s -> s.messages.any { it.card?.outcomeLine == "Okay, I left that alone." } }
        assertEquals(CardState.REJECTED, rejected.messages.last().card!!.state)
    }

    @Test fun attachmentsPreflightUploadAndShowRefusals() {
        val vm = vm()
        // Sixty-four bytes that start with the PNG signature, labelled image/png.
        val png = byteArrayOf(0x89.toByte(), 'P'.code.toByte(), 'N'.code.toByte(), 'G'.code.toByte()) + ByteArray(60)
        vm.attachBytes(png, "image/png", "shot.png")
        vm.attachBytes("hello".toByteArray(), "text/plain", "a.txt")
        vm.attachBytes("X5O!P%@AP EICAR-STANDARD-ANTIVIRUS-TEST-FILE!".toByteArray(), "image/png", "bad.png")
        // Waits for all three uploads: the image is ready, the text file fails the type check and
        // the third fails the safety check.
        val tray = vm.await("uploads") { s -> !s.tray.isUploading }.tray.items
        assertEquals(listOf(AttachmentTray.Status.READY, AttachmentTray.Status.ERROR, AttachmentTray.Status.ERROR), tray.map { it.status })
        assertEquals("That file type isn't supported (images or PDF).", tray[1].errorMessage)
        assertEquals("That file didn't pass a safety check.", tray[2].errorMessage)
        // An empty question still sends the ready attachment, and only that one is counted on the
        // user's message.
        val s = vm.ask("")
        assertEquals(1, s.messages.first().attachments.size)
        assertTrue(s.messages.last().text.contains("1 attachment(s): image"))
    }
}
