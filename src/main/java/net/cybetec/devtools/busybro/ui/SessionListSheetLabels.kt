/*
 * New-chat and delete label slots for the session list sheet, each a RowScope composable rendering
 * Text via tOr.
 */
package net.cybetec.devtools.busybro.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import net.cybetec.devtools.i18n.tOr

object SessionListSheetLabels {
    internal var newChat: @Composable RowScope.() -> Unit = {
        Text(tOr("android.busybro.newChat", "New chat"))
    }

    /**
     * Unlike newChat, delete takes the error colour and labelMedium style from the MaterialTheme
     * in scope.
     */
    internal var delete: @Composable RowScope.() -> Unit = {
        Text(
            text = tOr("android.busybro.delete", "Delete"),
            color = MaterialTheme.colorScheme.error,
            style = MaterialTheme.typography.labelMedium,
        )
    }
}
