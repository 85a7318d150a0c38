/*
 * Renders one transcript entry as a ChatTurnView, passing retry, confirm and reject callbacks as
 * direct view model method references.
 */
package net.cybetec.devtools.busybro

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import net.cybetec.devtools.busybro.chrome.ChatChrome
import net.cybetec.devtools.busybro.ui.ChatTurnView
import net.cybetec.devtools.busybro.vm.BusyBroViewModel
import net.cybetec.devtools.busybro.vm.ChatMessage

@Composable
internal fun LazyItemScope.TranscriptItem(
    item: ChatMessage,
    index: Int,
    chrome: ChatChrome,
    messages: List<ChatMessage>,
    isStreaming: Boolean,
    viewModel: BusyBroViewModel,
) {
    // Retry shows only for an error message at the list's last index while nothing is streaming;
    // an error at index 3 of four messages qualifies, one at index 2 does not.
    ChatTurnView(
        message = item,
        chrome = chrome,
        canRetry =
                !isStreaming && index == messages.lastIndex && item.role == ChatMessage.Role.ERROR,
        onRetry = viewModel::retryLast,
        onConfirmAction = viewModel::confirmAction,
        onRejectAction = viewModel::rejectAction,
    )
}
