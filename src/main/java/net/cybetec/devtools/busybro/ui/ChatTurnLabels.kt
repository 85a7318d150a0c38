/*
 * One RowScope label slot: a try-again Text built from a tOr key and an English string.
 */
package net.cybetec.devtools.busybro.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import net.cybetec.devtools.i18n.tOr

object ChatTurnLabels {
    internal var tryAgain: @Composable RowScope.() -> Unit = {
        Text(tOr("android.busybro.tryAgain", "Try again"))
    }
}
