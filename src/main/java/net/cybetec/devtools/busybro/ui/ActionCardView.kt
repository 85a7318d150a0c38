/*
 * Draws one transcript action card as a tinted surface and holds no state of its own. The heading
 * falls back from title to summary to tool name, and detail rows follow it. The last row depends
 * on the card's state: PENDING offers Confirm and Cancel, which call the given callbacks, APPLYING
 * shows a spinner, and every other state shows an outcome line. The caller changes the card, and
 * the card then recomposes.
 */
package net.cybetec.devtools.busybro.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import net.cybetec.devtools.busybro.actions.ActionCard
import net.cybetec.devtools.busybro.actions.CardState
import net.cybetec.devtools.i18n.tOr

/**
 * A proposed device action: title, summary and detail rows; Confirm/Cancel while pending, a
 * spinner while applying, and the outcome line once decided.
 */
@Composable
fun ActionCardView(card: ActionCard, onConfirm: () -> Unit, onReject: () -> Unit) {
    Surface(
        shape = RoundedCornerShape(BusyBroTheme.bubbleRadius),
        color = MaterialTheme.colorScheme.secondary.copy(alpha = BusyBroTheme.CHIP_WASH_ALPHA),
        modifier = Modifier.fillMaxWidth(),
    ) {
        Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            // For example, a card with no title but a summary shows the summary here.
            Text(
                card.title ?: card.summary ?: card.tool,
                style = MaterialTheme.typography.titleSmall,
                fontWeight = FontWeight.SemiBold,
            )
            // The summary gets its own line only when a title took the heading. Without a title,
            // the summary is already the heading and is not repeated.
            if (card.title != null && card.summary != null) {
                Text(card.summary, style = MaterialTheme.typography.bodyMedium)
            }
            // details is null for a card without rows, and each pair prints as "label: value".
            card.details?.forEach { (label, value) ->
                Text("$label: $value", style = MaterialTheme.typography.labelMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
            when (card.state) {
                CardState.PENDING -> Row(horizontalArrangement = Arrangement.spacedBy(BusyBroTheme.spacingSm)) {
                    Button(
                        onClick = onConfirm,
                        colors = if (card.destructive) {
                            ButtonDefaults.buttonColors(containerColor = MaterialTheme.colorScheme.error)
                        } else ButtonDefaults.buttonColors(),
                        content = ActionCardLabels.confirm,
                    )
                    OutlinedButton(onClick = onReject, content = ActionCardLabels.cancel)
                }
                // No buttons are shown while applying, so this card cannot send a second decision.
                CardState.APPLYING -> Row(verticalAlignment = Alignment.CenterVertically) {
                    CircularProgressIndicator(Modifier.padding(end = 8.dp).size(14.dp), strokeWidth = 2.dp)
                    Text(tOr("android.busybro.card.applying", "Applying…"), style = MaterialTheme.typography.labelMedium)
                }
                else -> Text(
                    card.outcomeLine ?: when (card.state) {
                        // The server's outcome line wins. Without one, the text follows the state,
                        // and APPLIED or any other state reads as done.
                        CardState.REJECTED -> tOr("android.busybro.card.rejected", "Cancelled.")
                        CardState.FAILED -> tOr("android.busybro.card.failed", "That didn't work.")
                        else -> tOr("android.busybro.card.applied", "Done.")
                    },
                    style = MaterialTheme.typography.labelMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }
    }
}
