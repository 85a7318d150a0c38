/*
 * Animates a lazy list to the item at the last chat message's index.
 */
package net.cybetec.devtools.busybro

import androidx.compose.foundation.lazy.LazyListState

import net.cybetec.devtools.busybro.vm.ChatMessage

private suspend fun scrollToLastMessage(messages: List<ChatMessage>, listState: LazyListState) {
    // Skips empty transcripts, whose lastIndex would be -1.
    if (messages.isNotEmpty()) {
        listState.animateScrollToItem(index = messages.lastIndex)
    }
}
