/*
 * Draws the chat input area as stateless Compose UI. The draft text, the streaming flag, send
 * eligibility and the attachment tray all come in as parameters, and every user action goes out
 * through a callback, so the caller owns all updates and must recompose with new values.
 * ComposerBar stacks an optional row of attachment chips over a card that holds the attach button,
 * the text field and one action button. ComposerActionButton switches that button between send and
 * stop by isStreaming. AttachmentTrayRow draws one chip per tray item, showing its upload state
 * and a remove control keyed by the item's local id.
 */
package net.cybetec.devtools.busybro.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AttachFile
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import net.cybetec.devtools.busybro.vm.AttachmentTray
import net.cybetec.devtools.i18n.tOr

/**
 * Bottom composer: attachment chip tray above a rounded text-field card, with an attach
 * button and a round accent send/stop button. The field is a borderless multi-line
 * BasicTextField (up to five lines) inside a subtle rounded-corner surface card; the 34dp button shows an
 * arrow, or a stop square while streaming, and is aligned to the bottom of the field.
 */
@Composable
fun ComposerBar(
    draft: String,
    placeholder: String,
    isStreaming: Boolean,
    canSend: Boolean,
    tray: AttachmentTray,
    onDraftChange: (String) -> Unit,
    onSend: () -> Unit,
    onStop: () -> Unit,
    onRemoveAttachment: (Long) -> Unit,
    onAttach: () -> Unit,
) {
    Column(Modifier.fillMaxWidth()) {
        // The chip row is only composed when the tray has items, so an empty tray adds no height
        // above the card.
        if (tray.items.isNotEmpty()) {
            AttachmentTrayRow(tray, onRemove = onRemoveAttachment)
        }
        // Padding applied before the shape sits outside the card, so the card is inset from the
        // screen edges. Its horizontal spacingMd matches the tray row's padding, which keeps the
        // chips lined up with the card's edge.
        Surface(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = BusyBroTheme.spacingMd, vertical = BusyBroTheme.spacingSm),
            shape = RoundedCornerShape(BusyBroTheme.composerRadius),
            color = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.6f),
            border = BorderStroke(0.75.dp, MaterialTheme.colorScheme.onSurface.copy(alpha = BusyBroTheme.HAIRLINE_ALPHA)),
        ) {
            Row(
                modifier = Modifier.padding(
                    start = BusyBroTheme.spacingLg,
                    top = BusyBroTheme.spacingSm,
                    end = BusyBroTheme.spacingSm,
                    bottom = BusyBroTheme.spacingSm,
                ),
                verticalAlignment = Alignment.Bottom,
            ) {
                // Opens the file picker; like the field, it is disabled while streaming.
                IconButton(onClick = onAttach, enabled = !isStreaming, modifier = Modifier.size(34.dp)) {
                    Icon(Icons.Filled.AttachFile, contentDescription = tOr("android.busybro.attach", "Attach file"))
                }
                // The weight gives the field whatever width the fixed 34dp buttons and their
                // padding leave.
                Box(Modifier.weight(1f)) {
                    // BasicTextField has no built-in placeholder, so the hint is drawn underneath
                    // it in the same Box. It disappears as soon as draft has any character,
                    // including a space or newline.
                    if (draft.isEmpty()) {
                        Text(
                            text = placeholder,
                            style = MaterialTheme.typography.bodyLarge,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                    }
                    // The field is controlled: it shows only draft and reports edits through
                    // onDraftChange. If the caller does not store the new string back into draft,
                    // typing has no visible effect. The field is also disabled during streaming,
                    // so the draft cannot change while a reply is arriving.
                    BasicTextField(
                        value = draft,
                        onValueChange = onDraftChange,
                        modifier = Modifier.fillMaxWidth(),
                        enabled = !isStreaming,
                        textStyle = TextStyle(
                            color = MaterialTheme.colorScheme.onSurface,
                            fontSize = MaterialTheme.typography.bodyLarge.fontSize,
                        ),
                        maxLines = 5,
                        cursorBrush = SolidColor(BusyBroTheme.accent),
                    )
                }
                ComposerActionButton(isStreaming, canSend, onSend, onStop)
            }
        }
    }
}

@Composable
private fun ComposerActionButton(
    isStreaming: Boolean,
    canSend: Boolean,
    onSend: () -> Unit,
    onStop: () -> Unit,
) {
    // While streaming, the button is enabled whatever canSend is, and a tap calls onStop.
    // Otherwise it is enabled only when canSend is true, and a tap calls onSend. For example,
    // isStreaming false and canSend false gives a disabled disc in 20% onSurface.
    Surface(
        onClick = { if (isStreaming) onStop() else onSend() },
        enabled = isStreaming || canSend,
        shape = CircleShape,
        color = when {
            // isStreaming is tested first, so the stop colour wins even when canSend is also true.
            isStreaming -> MaterialTheme.colorScheme.onSurface
            canSend -> BusyBroTheme.accent
            else -> MaterialTheme.colorScheme.onSurface.copy(alpha = 0.2f)
        },
        modifier = Modifier
            .padding(start = BusyBroTheme.spacingSm)
            .size(34.dp),
    ) {
        Box(contentAlignment = Alignment.Center) {
            // The glyph uses surface on the onSurface disc while streaming, for inverted contrast,
            // and white otherwise, on both the accent disc and the dimmed disc.
            Text(
                text = if (isStreaming) "■" else "↑",   // ■ on stop, ↑ arrow on send
                style = MaterialTheme.typography.titleMedium,
                color = if (isStreaming) MaterialTheme.colorScheme.surface else Color.White,
            )
        }
    }
}

/**
 * Lays out one chip per tray item in tray order. Status picks the background (an error wash for
 * ERROR) and whether a spinner shows.
 */
@Composable
private fun AttachmentTrayRow(tray: AttachmentTray, onRemove: (Long) -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = BusyBroTheme.spacingMd),
        horizontalArrangement = Arrangement.spacedBy(BusyBroTheme.spacingSm),
        verticalAlignment = Alignment.Top,
    ) {
        tray.items.forEach { item ->
            Surface(
                shape = RoundedCornerShape(BusyBroTheme.chipRadius),
                color = if (item.status == AttachmentTray.Status.ERROR)
                    BusyBroTheme.errorTint.copy(alpha = BusyBroTheme.ERROR_WASH_ALPHA)
                else MaterialTheme.colorScheme.surfaceVariant,
            ) {
                Row(
                    Modifier.padding(horizontal = 10.dp, vertical = 6.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The spinner appears only for UPLOADING, and other statuses show just the
                    // label. Because the spinner has no progress value, it spins indefinitely.
                    if (item.status == AttachmentTray.Status.UPLOADING) {
                        CircularProgressIndicator(
                            modifier = Modifier.size(12.dp),
                            strokeWidth = 1.5.dp,
                        )
                    }
                    // The label takes errorMessage first, then filename, then the localized
                    // fallback. For example, an item with filename "a.pdf" and errorMessage "Too
                    // large" shows "Too large". maxLines 1 keeps every chip one line tall.
                    Text(
                        text = item.errorMessage ?: item.filename
                            ?: tOr("android.busybro.attach.file", "Attachment"),
                        modifier = Modifier.padding(horizontal = 6.dp),
                        maxLines = 1,
                        style = MaterialTheme.typography.labelSmall,
                    )
                    // Tapping the cross only passes item.localId to onRemove; the tray is not
                    // changed here, so the chip goes away only when the caller supplies an updated
                    // tray. The control stays clickable in every status, including while
                    // uploading.
                    Text(
                        text = "✕",   // ✕ multiplication X
                        modifier = Modifier
                            .padding(start = 2.dp)
                            .clickable { onRemove(item.localId) },
                        style = MaterialTheme.typography.labelSmall,
                    )
                }
            }
        }
    }
}
