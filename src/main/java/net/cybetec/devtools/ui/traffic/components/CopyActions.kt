/*
 * Offers a small copy button that puts a given string on the system clipboard when tapped.
 */
package net.cybetec.devtools.ui.traffic.components

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LocalContentColor
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.dp

/** Small icon button that copies [value] to the clipboard. */
@Composable
fun CopyIconButton(
    value: String,
    contentDescription: String,
    modifier: Modifier = Modifier,
) {
    // The clipboard manager is read during composition because a CompositionLocal cannot be read
    // inside the onClick lambda.
    val clipboard = LocalClipboardManager.current
    IconButton(onClick = { clipboard.setText(AnnotatedString(value)) }, modifier = modifier) {
        // The tint follows LocalContentColor, so the icon matches the color of the content around
        // it.
        Icon(
            Icons.Filled.ContentCopy,
            contentDescription = contentDescription,
            modifier = Modifier.size(18.dp),
            tint = LocalContentColor.current,
        )
    }
}
