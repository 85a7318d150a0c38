/*
 * Adds two top bar buttons to a row: "New" starts a fresh chat through the view model, while
 * "Chats" only sets a flag.
 */
package net.cybetec.devtools.busybro

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import net.cybetec.devtools.busybro.vm.BusyBroViewModel

@Composable
private fun RowScope.TopBarActions(
    viewModel: BusyBroViewModel,
    showSessions: MutableState<Boolean>,
) {
    TextButton(onClick = { viewModel.startNewChat() }) { Text("New") }
    // Only sets the caller-owned flag to true; nothing here resets it to false.
    TextButton(onClick = { showSessions.value = true }) { Text("Chats") }
}
