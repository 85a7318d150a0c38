// Stand-in for the phone that runs the app: starts the stand-in backend, runs the real MainActivity under Robolectric, prints the texts on screen and writes target/launch/screen.png.
package net.cybetec.devtools.stubs.launcher

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import java.io.File
import net.cybetec.devtools.MainActivity
import net.cybetec.devtools.stubs.backend.StandInBackend
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * `mvn -B -q test -Dtest=Launcher` starts the program; with `-Dlaunch.email=… -Dlaunch.password=…`
 * it also signs in and pairs through the pair screen, as a person would.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class Launcher {
    init { StandInBackend.ensureStarted() }

    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Test fun launch() {
        settle()
        val email = System.getProperty("launch.email")
        if (!email.isNullOrEmpty()) {
            rule.onNode(hasText("E-mail")).performTextInput(email)
            rule.onNode(hasText("Password")).performTextInput(System.getProperty("launch.password").orEmpty())
            rule.onNode(hasText("Sign in and pair")).performClick()
            runCatching { rule.waitUntil(20_000) { rule.onAllNodes(hasText("BusyBro")).fetchSemanticsNodes().isNotEmpty() } }
            settle()
        }
        println("== screen texts")
        printTexts(rule.onRoot(useUnmergedTree = true).fetchSemanticsNode())
        val view = rule.activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        val out = File("target/launch/screen.png").apply { parentFile!!.mkdirs() }
        out.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("== window ${bitmap.width}x${bitmap.height} -> ${out.absolutePath}")
    }

    /** Lets the app's background work (stores, network) land, then recomposes. */
    private fun settle() {
        repeat(10) { Thread.sleep(300); rule.waitForIdle() }
    }

    private fun printTexts(node: SemanticsNode) {
        node.config.getOrNull(SemanticsProperties.Text)?.forEach { println(it.text) }
        node.config.getOrNull(SemanticsProperties.EditableText)?.let { if (it.isNotEmpty()) println("[$it]") }
        node.children.forEach(::printTexts)
    }
}
