package net.cybetec.devtools.ui

import android.content.ClipboardManager
import android.content.ComponentName
import androidx.activity.ComponentActivity
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.test.junit4.ComposeContentTestRule
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.test.core.app.ApplicationProvider
import net.cybetec.devtools.i18n.LocalLocalizer
import net.cybetec.devtools.i18n.LocalizationCatalog
import net.cybetec.devtools.i18n.LocalizationState
import org.junit.rules.RuleChain
import org.junit.rules.TestRule
import org.junit.runner.Description
import org.junit.runners.model.Statement
import org.robolectric.Shadows.shadowOf

/**
 * createComposeRule() hosts the content in a ComponentActivity, which the app manifest does not
 * declare: this registers it with Robolectric's package manager before the activity starts.
 */
class ScreenRule(private val rule: ComposeContentTestRule = createComposeRule()) : TestRule, ComposeContentTestRule by rule {
    override fun apply(base: Statement, description: Description): Statement =
        RuleChain.outerRule { inner, _ ->
            object : Statement() {
                override fun evaluate() {
                    val app = ApplicationProvider.getApplicationContext<android.app.Application>()
                    shadowOf(app.packageManager).addActivityIfNotPresent(ComponentName(app, ComponentActivity::class.java))
                    inner.evaluate()
                }
            }
        }.around(rule).apply(base, description)

    /** Shows [content] under a loaded (empty-catalog) localization, as MainActivity's provider does. */
    fun show(content: @Composable () -> Unit) = setContent {
        CompositionLocalProvider(LocalLocalizer provides LocalizationState(LocalizationCatalog(), "en", false, emptyMap(), "en", 1), content = content)
    }

    /** The text the app last put on the clipboard. */
    fun clipboardText(): String? = ApplicationProvider.getApplicationContext<android.app.Application>()
        .getSystemService(ClipboardManager::class.java)!!.primaryClip?.getItemAt(0)?.text?.toString()
}
