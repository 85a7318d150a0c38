/*
 * Unit tests of the BusyBro rules that run without Android: ChatReducer folding SSE events into
 * chat state, BusyBroSseParser framing, the cache and load hydration in SessionHydration, and
 * AttachmentPolicy.preflight. fold starts from a state whose own device is "DEV-1", and action
 * builds a vpn_on_device frame for a given device.
 */
package net.cybetec.devtools.busybro

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import net.cybetec.devtools.busybro.actions.CardState
import net.cybetec.devtools.busybro.attachments.AttachmentPolicy
import net.cybetec.devtools.busybro.attachments.AttachmentPolicy.Preflight
import net.cybetec.devtools.busybro.sessions.BusyBroSessionCache
import net.cybetec.devtools.busybro.sse.BusyBroSseEvent
import net.cybetec.devtools.busybro.sse.BusyBroSseParser
import net.cybetec.devtools.busybro.sse.ClientActionFrame
import net.cybetec.devtools.busybro.vm.ChatMessage.Role
import net.cybetec.devtools.busybro.vm.ChatReducer
import net.cybetec.devtools.busybro.vm.SessionHydration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class BusyBroRulesTest {
    /**
     * Applies the events left to right through ChatReducer.apply, so each test reads like the
     * stream the server sent.
     */
    private fun fold(vararg events: BusyBroSseEvent, start: ChatReducer.State = ChatReducer.State(ownDeviceUuid = "DEV-1")) =
        events.fold(start, ChatReducer::apply)

    private fun action(id: String, device: String) =
        BusyBroSseEvent.ClientAction(ClientActionFrame(actionId = id, tool = "vpn_on_device", deviceUuid = device))

    /**
     * The repeated "Looking" tool is traced once, the Activity label is trimmed to "Search", and
     * text deltas join into "Hello". Done with empty text keeps that text, ends streaming and
     * adopts "t1" as the thread.
     */
    @Test fun deltasBuildOneAnswerAndDoneClosesItWithTheThread() {
        val s = fold(BusyBroSseEvent.Tool("Looking"), BusyBroSseEvent.Tool("Looking"), BusyBroSseEvent.Text("Hel"),
            BusyBroSseEvent.Activity(null, " Search ", null), BusyBroSseEvent.Text("lo"), BusyBroSseEvent.Done("", "t1"))
        val m = s.messages.single()
        assertEquals("Hello" to listOf("Looking", "Search"), m.text to m.trace)
        assertEquals(false, m.isStreaming)
        assertEquals("t1" to true, s.threadId to s.sawDone)
        assertEquals(listOf("assistant" to "Hello"), ChatReducer.historyTurns(s))
    }

    /**
     * An error after only a tool event replaces the empty turn; after partial text it keeps the
     * text, stops it streaming and adds the error after it.
     */
    @Test fun errorReplacesAnEmptyTurnButKeepsAPartialAnswer() {
        val empty = fold(BusyBroSseEvent.Tool("t"), BusyBroSseEvent.Error("boom"))
        assertEquals(listOf(Role.ERROR to "boom"), empty.messages.map { it.role to it.text })
        val partial = fold(BusyBroSseEvent.Text("half"), BusyBroSseEvent.Error("boom"))
        assertEquals(listOf(Role.ASSISTANT to "half", Role.ERROR to "boom"), partial.messages.map { it.role to it.text })
        assertEquals(false, partial.messages.first().isStreaming)
    }

    @Test fun clientActionBecomesACardOnlyForThisDeviceAndOnce() {
        // "other" is ignored, " dev-1 " matches despite spaces and case, and the repeated id a1
        // adds no second card.
        val s = fold(action("a1", "other"), action("a1", " dev-1 "), action("a1", "DEV-1"))
        val card = s.messages.single().card!!
        assertEquals("a1" to CardState.PENDING, card.actionId to card.state)
    }

    @Test fun clientActionFrameParsesFromTheStream() {
        val p = BusyBroSseParser()
        // Lines are fed one by one and a frame is only emitted on the blank line. args stays as
        // raw JSON, only detail entries with both label and value survive, and the string "true"
        // counts as destructive.
        listOf("event: client_action",
            "data: {\"action_id\":\"a\",\"tool\":\"open_sheet_device\",\"device_uuid\":\"d\",\"args\":{\"sheet\":\"pac\"}," +
                "\"details\":[{\"label\":\"L\",\"value\":\"V\"},{\"label\":\"x\"},3],\"destructive\":\"true\"}").forEach { p.consume(it) }
        val f = (p.consume("") as BusyBroSseEvent.ClientAction).action
        assertEquals("{\"sheet\":\"pac\"}", f.argsRaw)
        assertEquals(listOf(ClientActionFrame.Detail("L", "V")), f.details)
        assertEquals(true to true, f.requiresConfirm to f.destructive)
        // The spine needs a device: without one the frame is dropped.
        listOf("event: client_action", "data: {\"action_id\":\"a\",\"tool\":\"t\"}").forEach { p.consume(it) }
        assertNull(p.consume(""))
    }

    /**
     * Caching keeps the finished answer and the decided card a1, and drops the pending card a2 and
     * the still-streaming text.
     */
    @Test fun cacheRoundTripKeepsTerminalCardsInPlaceAndDropsLiveRows() {
        val live = fold(BusyBroSseEvent.Text("hi"), BusyBroSseEvent.Done("hi", "t1"), action("a1", "DEV-1"),
            action("a2", "DEV-1"), BusyBroSseEvent.Text("stream"))
        val decided = ChatReducer.updateCard(live, "a1") { it.copy(state = CardState.APPLIED, outcomeLine = "Done it") }
        val turns = SessionHydration.toCachedTurns(decided)
        assertEquals(listOf("assistant", "card"), turns.map { it.role })
        val back = SessionHydration.fromSnapshot(BusyBroSessionCache.Snapshot("t1", turns), "t1", "DEV-1")
        assertEquals(CardState.APPLIED to "Done it", back.messages[1].card!!.let { it.state to it.outcomeLine })
        // nextId is one past the number of restored rows here (two rows, 3), as in the next test
        // (three rows, 4).
        assertEquals("t1" to 3L, back.threadId to back.nextId)
    }

    /**
     * The tool turn is dropped, a pdf attachment becomes kind "file", and cards come after the
     * turns with "rejected" read as REJECTED and outcome_note as outcomeLine.
     */
    @Test fun loadedThreadHydratesTurnsThenCards() {
        val json = """{"thread_id":"t9","turns":[{"role":"user","text":"q","attachments":[{"id":"f1","kind":"pdf"}]},
            {"role":"tool","text":"x"},{"role":"assistant","text":"a"}],"cards":[{"action_id":"c","state":"rejected","outcome_note":"no"}]}"""
        val loaded = net.cybetec.devtools.busybro.sessions.LoadedThread.fromJson(Json.parseToJsonElement(json).jsonObject)!!
        val s = SessionHydration.fromLoadedThread(loaded, "DEV-1")
        assertEquals(listOf(Role.USER, Role.ASSISTANT, Role.CARD), s.messages.map { it.role })
        assertEquals("file", s.messages[0].attachments.single().kind)
        assertEquals(CardState.REJECTED to "no", s.messages[2].card!!.let { it.state to it.outcomeLine })
        assertEquals("t9" to 4L, s.threadId to s.nextId)
    }

    /**
     * Checks run in a fixed order: 8 attachments already held gives TooMany(8) even for an empty
     * text file, and an unsupported type wins over emptiness. Type matching ignores case, an image
     * of exactly 5 MiB with 7 held passes, one byte more is TooLarge, and a 20 MiB PDF passes.
     */
    @Test fun preflightChecksCountThenTypeThenEmptinessThenSize() {
        assertEquals(Preflight.TooMany(8), AttachmentPolicy.preflight("text/plain", 0, 8))
        assertEquals(Preflight.UnsupportedType, AttachmentPolicy.preflight("video/mp4", 10, 0))
        assertEquals(Preflight.EmptyFile, AttachmentPolicy.preflight("IMAGE/PNG", 0, 0))
        assertEquals(Preflight.Ok(AttachmentPolicy.Kind.IMAGE), AttachmentPolicy.preflight("image/png", 5L * 1024 * 1024, 7))
        assertEquals(Preflight.TooLarge(5L * 1024 * 1024), AttachmentPolicy.preflight("image/png", 5L * 1024 * 1024 + 1, 0))
        assertEquals(Preflight.Ok(AttachmentPolicy.Kind.DOCUMENT), AttachmentPolicy.preflight("application/pdf", 20L * 1024 * 1024, 0))
    }
}
