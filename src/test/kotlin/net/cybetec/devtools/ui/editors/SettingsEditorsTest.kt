package net.cybetec.devtools.ui.editors

import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.onLast
import androidx.compose.runtime.mutableStateOf
import net.cybetec.devtools.pairing.GoTrueClient
import net.cybetec.devtools.stubs.backend.StandInBackend
import java.util.UUID
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import net.cybetec.devtools.control.breakpoint.BreakpointController
import net.cybetec.devtools.control.breakpoint.BreakpointEventsWriter
import net.cybetec.devtools.control.breakpoint.BreakpointResolution
import net.cybetec.devtools.control.settings.AndroidSettingsRepository
import net.cybetec.devtools.editors.DeviceDirectoryImpl
import net.cybetec.devtools.ui.ScreenRule
import net.cybetec.devtools.ui.editors.model.DeviceDirectory
import net.cybetec.devtools.ui.editors.model.DeviceListResult
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Each editor as SettingsTab shows it, writing through SettingsMutator into the settings repository. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h1600dp")
class SettingsEditorsTest {
    @get:Rule val ui = ScreenRule()

    private val repo = AndroidSettingsRepository(source = { error("no fetch in these tests") })
    private val paused = CompletableDeferred<String>()
    private val controller = BreakpointController(object : BreakpointEventsWriter {
        override fun insertPaused(requestId: String, kind: String, rawHttpInitial: String) { paused.complete(requestId) }
        override fun markResumed(requestId: String, resolution: BreakpointResolution) {}
    })
    private val noDevices = object : DeviceDirectory {
        override val currentDeviceUuid: String? = null
        override suspend fun list() = DeviceListResult.SignedOut
        override suspend fun rename(uuid: String, name: String) = false
        override suspend fun unpair(uuid: String) = false
    }

    private val route = mutableStateOf(EditorRoute.BLOCK_RULES)

    private fun open(start: EditorRoute, devices: DeviceDirectory = noDevices) {
        route.value = start
        val bindings = EditorBindings(
            SettingsMutator(repo),
            BreakpointBindings({ controller.pendingCount() }, { id, body -> controller.resolve(id, body, false) },
                { controller.resolve(it, null, true) }, {}),
            devices,
        )
        ui.show { SettingsEditorHost(route.value, bindings, onBack = {}) }
    }

    private fun field(label: String) = ui.onNode(hasText(label) and hasSetTextAction())

    @Test fun blockRulesAddTestToggleAndDelete() {
        open(EditorRoute.BLOCK_RULES)
        ui.onNodeWithText("No block rules yet.").assertExists()
        ui.onNodeWithText("+ Add rule").performClick()
        ui.onNodeWithText("Pattern is required").assertExists()
        field("Pattern").performTextInput("*/ads/*")
        field("Method").performTextInput("post")
        ui.onNodeWithText("Mock").performClick()
        field("Status").performTextInput("204")
        ui.onNodeWithText("Save").performClick()
        val rule = repo.current().blockRules.single()
        assertEquals(listOf("*/ads/*", "POST", "mock", "204"), listOf(rule.pattern, rule.method, rule.action.type, "${rule.action.status}"))
        ui.onNodeWithText("MOCK · POST").assertExists()
        field("URL").performTextInput("https://x.test/ads/1")
        ui.onNodeWithText("No rule matches").assertExists() // the tester's method is GET
        field("Method").performTextReplacement("POST")
        ui.onNodeWithText("Matches: */ads/* (mock)").assertExists()
        ui.onNode(isToggleable()).performClick()
        assertFalse(repo.current().blockRules.single().enabled)
        ui.onNodeWithContentDescription("Delete").performClick()
        ui.onNodeWithText("Delete").performClick()
        assertTrue(repo.current().blockRules.isEmpty())
        ui.onNodeWithText("No block rules yet.").assertExists()
    }

    @Test fun scriptsEngineSwitchAddToggleAndDelete() {
        open(EditorRoute.SCRIPTS)
        ui.onNode(hasText("Script engine") and isToggleable()).performClick()
        assertTrue(repo.current().scriptEngineEnabled)
        ui.onNodeWithText("+ Add").performClick()
        field("Name (optional)").performTextInput("stamp")
        field("Code").performTextInput("response.headers['x'] = '1'")
        ui.onNodeWithText("Response").performClick()
        ui.onNodeWithText("Save").performClick()
        val script = repo.current().scripts.single()
        assertEquals(listOf("stamp", "response", "1"), listOf(script.name, script.phase, script.version))
        ui.onNodeWithText("response · ANY · v1").assertExists()
        ui.onAllNodes(isToggleable())[1].performClick()
        assertFalse(repo.current().scripts.single().enabled)
        ui.onNodeWithContentDescription("Delete").performClick()
        ui.onNodeWithText("Delete").performClick()
        assertTrue(repo.current().scripts.isEmpty())
    }

    @Test fun breakpointPatternsAndHeldRequestPanel() {
        open(EditorRoute.BREAKPOINTS)
        ui.onAllNodesWithText("example.com/path")[0].performTextInput("HTTPS://Api.Test/v1")
        ui.onAllNodesWithText("Add")[0].performClick()
        ui.onAllNodesWithText("example.com/path")[1].performTextInput("*.cdn.test")
        ui.onAllNodesWithText("Add")[1].performClick()
        assertEquals(listOf("api.test"), repo.current().breakpointRequestPatterns)
        assertEquals(listOf("*.cdn.test"), repo.current().breakpointResponsePatterns)
        ui.onNodeWithContentDescription("Remove api.test").performClick()
        assertTrue(repo.current().breakpointRequestPatterns.isEmpty())

        val held = GlobalScope.async { controller.pause(BreakpointController.Kind.REQUEST, "https://a.test/", "a.test", "GET / HTTP/1.1") }
        val id = runBlocking { paused.await() }
        field("Held request id").performTextInput(" $id ")
        ui.onNodeWithText("Held pauses: 1").assertExists() // read again as the panel recomposes
        field("Edited step sequence (optional, for Continue)").performTextInput("GET /edited HTTP/1.1")
        ui.onNodeWithText("Continue").performClick()
        assertEquals(BreakpointResolution("GET /edited HTTP/1.1", abort = false), runBlocking { held.await() })
    }

    @Test fun decryptScopeAndPausedDomainsSwitchesAndHosts() {
        open(EditorRoute.DECRYPT_SCOPE)
        ui.onNode(hasText("Decrypt all hosts") and isToggleable()).performClick()
        field("example.com or *.example.com").performTextInput("https://Shop.Test/cart")
        ui.onNodeWithText("Add").performClick()
        field("example.com or *.example.com").performTextInput("*.api.test")
        ui.onNodeWithText("Add").performClick()
        ui.onNodeWithContentDescription("Remove shop.test").performClick()
        assertTrue(repo.current().mitmAllHosts)
        assertEquals(listOf("*.api.test"), repo.current().sslProxyDomains)

        route.value = EditorRoute.PAUSED_DOMAINS
        ui.onNode(hasText("Pause all capture") and isToggleable()).assertIsOff().performClick().assertIsOn()
        field("example.com or *.example.com").performTextInput("ads.test")
        ui.onNodeWithText("Add").performClick()
        assertTrue(repo.current().paused)
        assertEquals(listOf("ads.test"), repo.current().pausedDomains)
        assertEquals(listOf("*.api.test"), repo.current().sslProxyDomains)
    }

    @Test fun devicesListUnpairAndRenameThroughTheBackend() {
        StandInBackend.ensureStarted()
        val me = UUID.randomUUID().toString()
        val other = UUID.randomUUID().toString()
        StandInBackend.pairDevice(me, "Phone")
        StandInBackend.pairDevice(other, "Aaa tablet")
        val token = GoTrueClient().signInWithPassword(StandInBackend.DEMO_EMAIL, StandInBackend.DEMO_PASSWORD).access_token
        var unpairedHere = false
        val directory = DeviceDirectoryImpl(me, { token }, { unpairedHere = true; true })
        open(EditorRoute.DEVICES, directory)
        ui.waitUntil(10_000) { ui.onAllNodesWithText("Aaa tablet").fetchSemanticsNodes().isNotEmpty() }
        ui.onNodeWithText("This device").assertExists()
        ui.onAllNodesWithText("Unpair")[1].performClick()
        ui.onAllNodesWithText("Unpair").onLast().performClick()
        ui.waitUntil(10_000) { ui.onAllNodesWithText("Aaa tablet").fetchSemanticsNodes().isEmpty() }
        assertTrue(StandInBackend.rows("devices").none { it["uuid"].toString().contains(other) })
        ui.onAllNodesWithText("Unpair")[0].performClick()
        ui.onAllNodesWithText("Unpair").onLast().performClick()
        ui.waitUntil(10_000) { unpairedHere }
        // The rename dialog's text field never lets a Robolectric dialog window idle, so the rename
        // goes through the same directory and the screen's Refresh shows it.
        assertTrue(runBlocking { directory.rename(me, "Phone 2") })
        ui.onNodeWithText("Refresh").performClick()
        ui.waitUntil(10_000) { ui.onAllNodesWithText("Phone 2").fetchSemanticsNodes().isNotEmpty() }
        assertEquals("\"Phone 2\"", StandInBackend.rows("devices").single { it["uuid"].toString().contains(me) }["name"].toString())
    }
}
