package net.cybetec.devtools

import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import net.cybetec.devtools.capture.tun.CaptureServiceLocator
import net.cybetec.devtools.di.AppGraph
import net.cybetec.devtools.notify.PushServices
import net.cybetec.devtools.stubs.backend.StandInBackend
import org.junit.Assert.assertNotNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The program as it starts: Application → AppGraph → MainActivity → pair screen or the tabs. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class AppShellTest {
    init { StandInBackend.ensureStarted() }

    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    private fun waitForText(text: String) =
        rule.waitUntil(30_000) { rule.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty() }

    private fun signIn(email: String, password: String) {
        waitForText("Sign in and pair")
        rule.onNode(hasText("E-mail")).performTextInput(email)
        rule.onNode(hasText("Password")).performTextInput(password)
        rule.onNodeWithText("Sign in and pair").performClick()
    }

    @Test fun coldStartBuildsTheGraphAndAFailedSignInShowsItsReason() {
        assertNotNull(PushServices.registrar)
        assertNotNull(CaptureServiceLocator.dependencies)
        signIn(StandInBackend.DEMO_EMAIL, "wrong password")
        waitForText("FAILED: Invalid login credentials")
        rule.onNodeWithText("Continue with Google").performClick()
        waitForText("Google sign-in not configured")
    }

    @Test fun signInPairsThenTheTabsTheUpdateBannerAndDeepLinksShow() {
        StandInBackend.upsert("app_builds", buildJsonObject { put("platform", "android"); put("build", 7); put("version", "1.1.0") })
        try {
            signIn(StandInBackend.DEMO_EMAIL, StandInBackend.DEMO_PASSWORD)
            waitForText("BusyBro")
            val graph = AppGraph.get(rule.activity.application)
            rule.activity.runOnUiThread { graph.buildUpdateChecker.refresh() }
            waitForText("Update available: build 7")
            rule.onNodeWithText("Later").performClick()
            rule.waitUntil(10_000) { rule.onAllNodes(hasText("Update available", substring = true)).fetchSemanticsNodes().isEmpty() }
            graph.deepLinkRouter.handle("cybetec-devtools://settings")
            waitForText("Device UUID")
        } finally {
            StandInBackend.upsert("app_builds", buildJsonObject { put("platform", "android"); put("build", 1); put("version", "1.0.0") })
        }
    }
}
