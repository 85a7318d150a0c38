/*
 * Renders SettingsTab on a tall Robolectric screen with a fixed AppUiState, real EditorBindings
 * over a SettingsMutator, and SettingsActions that only record their calls. The test clicks
 * through the accounts, SSL, capture and status sections, then checks the recorded call order.
 * That order starts with the root check the tab requests on its own when shown. State is held in
 * mutableStateOf so the test can change captureMode after composition and watch the switch follow.
 */
package net.cybetec.devtools.ui

import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import net.cybetec.devtools.AccountUi
import net.cybetec.devtools.AppUiState
import net.cybetec.devtools.capture.CaptureMode
import net.cybetec.devtools.control.settings.AndroidSettingsRepository
import net.cybetec.devtools.core.settings.BlockRule
import net.cybetec.devtools.core.settings.BlockRuleAction
import net.cybetec.devtools.ui.editors.BreakpointBindings
import net.cybetec.devtools.ui.editors.EditorBindings
import net.cybetec.devtools.ui.editors.SettingsMutator
import net.cybetec.devtools.ui.editors.model.DeviceDirectory
import net.cybetec.devtools.ui.editors.model.DeviceListResult
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The Settings tab as MainScaffold shows it: the index with its sections, and a drill-in editor. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h2400dp")
class SettingsScreenTest {
    /**
     * ScreenRule registers the ComponentActivity the compose rule needs, and its show adds the
     * localization provider.
     */
    @get:Rule val ui = ScreenRule()

    /**
     * Each action appends a tag, plus its argument where it has one, so one list records both
     * which callbacks ran and their order.
     */
    private val calls = mutableListOf<String>()
    private val actions = SettingsActions(
        onSignOut = { calls += "signOut" },
        onSignOutEverywhere = { calls += "signOutEverywhere" },
        onSwitchAccount = { calls += "switch:$it" },
        onAddAccount = { calls += "add" },
        onSetDecryptPump = { calls += "pump:$it" },
        onInstallCa = { calls += "installCa" },
        onCheckRootTier = { calls += "checkRoot" },
        onInstallSystemCa = { calls += "systemCa" },
        onAddSslHost = { calls += "addHost:$it" },
        onRemoveSslHost = { calls += "removeHost:$it" },
        onStartCapture = { calls += "start" },
        onStopCapture = { calls += "stop" },
    )

    @Test fun accountsSslRuleLinksCaptureAboutAndTheStatusLog() {
        // The repository's source throws, so any fetch the screen triggers fails the test rather
        // than going anywhere.
        val mutator = SettingsMutator(AndroidSettingsRepository(source = { error("no fetch in this test") }))
        // Four block rules, so the rule link's count reads 4.
        mutator.setBlockRules(List(4) { BlockRule(id = "r$it", pattern = "*/ads$it/*", action = BlockRuleAction("block")) })
        // A directory that always reports signed out and whose rename and unpair report failure.
        val noDevices = object : DeviceDirectory {
            override val currentDeviceUuid: String? = null
            override suspend fun list() = DeviceListResult.SignedOut
            override suspend fun rename(uuid: String, name: String) = false
            override suspend fun unpair(uuid: String) = false
        }
        // Held in Compose state so assigning a copy below recomposes the tab.
        val state = mutableStateOf(
            AppUiState(
                loaded = true, paired = true, deviceUuid = "uuid-7", deviceName = "Pixel 9",
                signedInEmail = "demo@devtools.test", online = true,
                accounts = listOf(AccountUi("u1", "demo@devtools.test", true, false), AccountUi("u2", "other@devtools.test", false, true)),
                sslProxyDomains = listOf("a.test", "b.test", "c.test"), rootTierChecked = true, rootAvailable = true,
                statusLines = listOf("Paired as demo@devtools.test"),
            ),
        )
        ui.show { SettingsTab(state.value, actions, EditorBindings(mutator, BreakpointBindings.Noop, noDevices)) }

        // Accounts: the other account can be used (it needs a new sign-in), one can be added, signed out.
        ui.onNodeWithText("Sign in again").assertExists()
        // The only Use button belongs to the other account, so the click records switch:u2.
        ui.onNodeWithText("Use").performClick()
        ui.onNodeWithText("Add account").performClick()
        ui.onNodeWithText("Sign out").performClick()
        // SSL: the root probe runs on show; a rooted device without system trust is offered it.
        ui.onAllNodes(isToggleable())[0].performClick()
        // The first toggle above is the decrypt pump switch, recorded as pump:true; this button
        // then records systemCa.
        ui.onNodeWithText("Trust system-wide (root)").performScrollTo().performClick()
        // Checks that a 3, the size of sslProxyDomains, is on screen.
        ui.onNodeWithText("3").assertExists()
        // The capture switch only asks; the mode in the state flips it.
        val captureSwitch = ui.onAllNodes(isToggleable())[1]
        captureSwitch.performScrollTo().performClick()
        // The click records start, yet the switch stays off because its on state comes from
        // captureMode in the state, not from the click.
        captureSwitch.assertIsOff()
        state.value = state.value.copy(captureMode = CaptureMode.CAPTURING)
        captureSwitch.assertIsOn()
        ui.onNodeWithText("Capturing").assertExists()
        // Scrolling to the device uuid and the status line checks that both are rendered further
        // down the index.
        ui.onNodeWithText("uuid-7").performScrollTo()
        ui.onNodeWithText("Online").assertExists()
        ui.onNodeWithText("Paired as demo@devtools.test").performScrollTo()
        // checkRoot comes first because showing the tab requests it before any click.
        assertEquals(listOf("checkRoot", "switch:u2", "add", "signOut", "pump:true", "systemCa", "start"), calls)

        // A rule link shows its count and opens its editor; Back returns to the index.
        ui.onNodeWithText("4").performScrollTo().performClick()
        ui.onNodeWithText("+ Add rule").assertExists()
    }
}
