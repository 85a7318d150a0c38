/*
 * Shows a modal bottom sheet that lists chat sessions and turns taps into caller callbacks. The
 * caller supplies the sessions and the active thread id, and the sheet itself holds no state.
 * Selecting a session or starting a new chat calls the caller's callback and then onDismiss.
 * Delete only reports the thread id. Each row's title and muted subtitle come from its
 * SessionSummary, with the subtitle built by SessionSubtitle from the time and badge helpers in
 * SessionTimeAgo.
 */
package net.cybetec.devtools.busybro.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import net.cybetec.devtools.busybro.sessions.SessionSummary
import net.cybetec.devtools.i18n.tOr

/**
 * Bottom sheet listing chat sessions. Tapping a row selects that session and dismisses the
 * sheet; each row also offers a delete action. The active session is shown in semi-bold with
 * a check mark. Emits the selected threadId / requests delete.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SessionListSheet(
    sessions: List<SessionSummary>,
    activeThreadId: String?,
    onSelect: (threadId: String) -> Unit,
    onNewChat: () -> Unit,
    onDelete: (threadId: String) -> Unit,
    onDismiss: () -> Unit,
) {
    // Swiping the sheet away or tapping outside it calls only onDismiss, so no session change is
    // emitted.
    ModalBottomSheet(onDismissRequest = onDismiss) {
        Column(Modifier.padding(bottom = BusyBroTheme.spacingXl)) {
            Row(
                Modifier.fillMaxWidth().padding(horizontal = BusyBroTheme.spacingLg),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    tOr("android.busybro.chats", "Chats"),
                    modifier = Modifier.weight(1f),
                    style = MaterialTheme.typography.titleMedium,
                )
                // onNewChat runs before onDismiss, so the caller starts the new chat before it
                // learns that the sheet is closing.
                TextButton(onClick = { onNewChat(); onDismiss() }) {
                    Text(tOr("android.busybro.new_session", "New session"))
                }
            }
            LazyColumn {
                // Keying by threadId keeps each row tied to its session when the list changes, and
                // these keys must be unique within the list.
                items(sessions, key = { it.threadId }) { summary ->
                    val isActive = summary.threadId == activeThreadId
                    // clickable comes before padding, so the padded area of the row also responds
                    // to taps.
                    Row(
                        Modifier
                            .fillMaxWidth()
                            .clickable { onSelect(summary.threadId); onDismiss() }
                            .padding(horizontal = BusyBroTheme.spacingLg, vertical = BusyBroTheme.spacingMd),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Column(Modifier.weight(1f)) {
                            // A null, empty or whitespace-only title, such as "  ", shows the
                            // untitled fallback text.
                            Text(
                                summary.title?.takeIf { it.isNotBlank() }
                                    ?: tOr("android.busybro.untitled", "New chat"),
                                style = MaterialTheme.typography.bodyLarge,
                                fontWeight = if (isActive) FontWeight.SemiBold else FontWeight.Normal,
                                maxLines = 1,
                            )
                            SessionSubtitle(summary)
                        }
                        if (isActive) Text("✓", modifier = Modifier.padding(start = 8.dp))
                        // Unlike selecting, delete leaves the sheet open. The row disappears only
                        // once the caller passes an updated sessions list.
                        TextButton(onClick = { onDelete(summary.threadId) }) { Text("Delete") }
                    }
                }
            }
        }
    }
}

/**
 * Second line of a session row: relative time plus a source badge, muted so it sits under the
 * title without competing. Omitted when the resulting text is empty.
 */
@Composable
private fun SessionSubtitle(summary: SessionSummary) {
    // Either part may be null. listOfNotNull drops the nulls, so the " · " separator appears only
    // when both parts are present.
    val parts = listOfNotNull(
        summary.lastActiveAt?.let { SessionTimeAgo.format(it) },
        SessionTimeAgo.sourceBadge(summary.clientSurface, summary.surface),
    )
    val subtitle = parts.joinToString(" · ")
    // Returning early emits no Text, so a row without time or badge takes up no extra line.
    if (subtitle.isEmpty()) return
    Text(
        subtitle,
        style = MaterialTheme.typography.labelSmall,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
    )
}
