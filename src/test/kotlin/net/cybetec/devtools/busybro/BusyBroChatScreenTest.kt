/*
 * Compose UI tests of BusyBroChatScreen over a real BusyBroViewModel signed in through
 * BusyBroHarness. Some steps tap the screen and others drive the view model directly with the
 * harness's ask and await, which keep idling the main looper until a state predicate holds.
 * waitForText uses the same harness loop and timeout to poll the semantics tree for text.
 */
package net.cybetec.devtools.busybro

import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsNotDisplayed
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeDown
import net.cybetec.devtools.busybro.BusyBroHarness.ask
import net.cybetec.devtools.busybro.BusyBroHarness.await
import net.cybetec.devtools.busybro.BusyBroHarness.waitFor
import net.cybetec.devtools.busybro.vm.BusyBroViewModel
import net.cybetec.devtools.busybro.vm.ChatMessage.Role
import net.cybetec.devtools.ui.ScreenRule
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class BusyBroChatScreenTest {
    @get:Rule val rule = ScreenRule()

    /**
     * Builds the view model first and only then sets content, returning the view model so tests
     * can check state next to the UI.
     */
    private fun screen(): BusyBroViewModel =
        BusyBroHarness.viewModel(BusyBroHarness.signIn()).also { vm -> rule.setContent { BusyBroChatScreen(vm) } }

    private fun waitForText(text: String) =
        waitFor({ text }) { rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

    /**
     * A turn is settled once streaming has stopped and the last message is no longer the user's
     * own, so an error ends the wait as well as an answer.
     */
    private fun BusyBroViewModel.idleAnswer() =
        await("answer") { s -> !s.isStreaming && s.messages.lastOrNull()?.role != Role.USER }

    /**
     * Tapping Options sends nothing, the suggestion chip sends its question, and "■" replaces "↑"
     * while an answer streams.
     */
    @Test fun chipsComposerSendAndStop() {
        val vm = screen()
        rule.onNodeWithText("Options").performClick()
        assertTrue(vm.state.value.messages.isEmpty())
        rule.onNodeWithText("What can BusyBro do for me?").performClick()
        waitForText("You asked: ")
        vm.idleAnswer()
        rule.onNode(hasSetTextAction()).performTextInput("show my devices")
        // Frames advance by hand so the stream can't run to its end before the stop tap.
        rule.mainClock.autoAdvance = false
        rule.onNodeWithText("↑").performClick()
        rule.mainClock.advanceTimeByFrame()
        rule.onNodeWithText("■").performClick()
        rule.mainClock.autoAdvance = true
        rule.onNodeWithText("↑").assertExists()
        // After the stop tap the send button is back and the view model no longer streams.
        assertEquals(false, vm.state.value.isStreaming)
    }

    @Test fun scrollingUpWhileAnAnswerStreamsStopsFollowing() {
        // A transcript taller than the screen, first composed while nothing streams.
        val vm = BusyBroHarness.viewModel(BusyBroHarness.signIn())
        repeat(4) { vm.ask("show my devices and traffic $it") }
        rule.setContent { BusyBroChatScreen(vm) }
        // The answer echoes the question, so a 90-word draft gives an answer long enough to still
        // be streaming when the swipe lands.
        vm.setDraft("last " + List(90) { "word$it" }.joinToString(" "))
        vm.send()
        // Waits for the first delta so the swipe happens mid-stream.
        vm.await("first delta") { s -> s.messages.last().text.isNotEmpty() }
        rule.onNode(hasScrollAction()).performTouchInput { swipeDown() }
        vm.idleAnswer()
        rule.waitForIdle()
        // The new answer's text stays off screen, which shows the list did not scroll back down
        // after the user moved up.
        rule.onNodeWithText("Earlier you asked: \"show my devices and traffic 3", substring = true).assertIsNotDisplayed()
    }

    /**
     * "please fail" always ends in an error, so after Retry there is still one user bubble with
     * that text and Retry is offered again.
     */
    @Test fun retryResendsTheFailedTurnOnce() {
        val vm = screen()
        vm.ask("please fail")
        rule.onNodeWithText("Retry").performClick()
        vm.idleAnswer()
        rule.onAllNodesWithText("please fail").assertCountEquals(1)
        rule.onNodeWithText("Retry").assertExists()
    }

    @Test fun sessionSheetOpensAndDeletesThreads() {
        val vm = screen()
        vm.ask("sheet thread one")
        vm.startNewChat()
        vm.ask("sheet thread two")
        rule.onNodeWithText("Chats").performClick()
        // The sheet lists the first thread only after the session list has loaded.
        waitForText("sheet thread one")
        rule.onNodeWithText("sheet thread one").performClick()
        vm.await("opened") { s -> s.messages.firstOrNull()?.text == "sheet thread one" }
        rule.onNodeWithText("Chats").performClick()
        val before = vm.state.value.sessions.size
        rule.onAllNodesWithText("Delete")[0].performClick()
        // Deleting the first listed row must lower the session count by exactly one.
        vm.await("deleted") { s -> s.sessions.size == before - 1 }
    }

    @Test fun actionCardConfirmAndCancel() {
        val vm = screen()
        vm.ask("turn the vpn on")
        rule.onNodeWithText("Confirm").performClick()
        waitForText("Turned the VPN on.")
        vm.ask("turn the vpn off")
        rule.onNodeWithText("Cancel").performClick()
        waitForText("Okay, I left that alone.")
    }

    @Test fun attachmentChipShowsAndRemoves() {
        val vm = screen()
        // Forty bytes labelled image/png are enough for the chip to show; "✕" then removes it from
        // both the screen and the tray.
        vm.attachBytes(ByteArray(40) { 1 }, "image/png", "shot.png")
        waitForText("shot.png")
        rule.onNodeWithText("✕").performClick()
        rule.onNodeWithText("shot.png").assertDoesNotExist()
        assertTrue(vm.state.value.tray.items.isEmpty())
    }
}
