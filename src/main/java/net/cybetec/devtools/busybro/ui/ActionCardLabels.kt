/*
 * Confirm and cancel label slots: RowScope composables rendering Text from a tOr key and an
 * English string.
 */
package net.cybetec.devtools.busybro.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import net.cybetec.devtools.i18n.tOr

object ActionCardLabels {
    /**
     * A var, so module code may reassign either slot.
     */
    internal var confirm: @Composable RowScope.() -> Unit = {
        Text(tOr("android.busybro.card.confirm", "Confirm"))
    }

    internal var cancel: @Composable RowScope.() -> Unit = {
        Text(tOr("android.busybro.card.cancel", "Cancel"))
    }
}
