package net.cybetec.devtools.busybro

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import net.cybetec.devtools.busybro.chrome.ChatChrome
import net.cybetec.devtools.busybro.ui.ChatTurnView
import net.cybetec.devtools.busybro.vm.BusyBroViewModel
import net.cybetec.devtools.busybro.vm.ChatMessage

@Composable
private fun LazyItemScope.TranscriptItemContent(
    item: ChatMessage,
    index: Int,
    chrome: ChatChrome,
    messages: List<ChatMessage>,
    isStreaming: Boolean,
    viewModel: BusyBroViewModel,
) {
    ChatTurnView(
        turn = item,
        chrome = chrome,
        showRetry =
                !isStreaming && index == messages.lastIndex && item.role == ChatMessage.Role.ERROR,
        onRetry = viewModel::retryLast,
        onApproveProposedAction = viewModel::confirmAction,
        onDiscardProposedAction = viewModel::rejectAction,
    )
}
