/*
 * Collects lazy list layout ticks and updates three shared states: whether the transcript follows
 * new content, whether the jump button shows, and the previous distance from the bottom. Each emit
 * compares the new distance with the stored one, feeds the result to ChatScrollDecision, then
 * saves the distance for the next tick.
 */
package net.cybetec.devtools.busybro

import androidx.compose.foundation.lazy.LazyListLayoutInfo
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState

import kotlinx.coroutines.flow.FlowCollector

import net.cybetec.devtools.busybro.ui.ChatScrollDecision
import net.cybetec.devtools.busybro.vm.ChatMessage

private class TranscriptScrollTracker(
    private val isStreaming: Boolean,
    private val listState: LazyListState,
    private val messages: List<ChatMessage>,
    private val lastBottomDistance: MutableState<Float>,
    private val following: MutableState<Boolean>,
    private val showFab: MutableState<Boolean>,
) : FlowCollector<LazyListLayoutInfo> {
    override suspend fun emit(layoutInfo: LazyListLayoutInfo) {
        val distance = distanceFromBottom(layoutInfo)
        // A larger distance than on the last tick counts as moving away, e.g. 120 after 40.
        val scrolledAway = distance > lastBottomDistance.value
        // Pause auto-follow the moment the user scrolls up while a
        // response is streaming.
        val userScrolledDuringStreaming = scrolledAway && isStreaming
        // contentGrew is false only when the user moved away during streaming.
        following.value = ChatScrollDecision.nextFollowing(
            current = following.value,
            distanceFromBottom = distance,
            contentGrew = !userScrolledDuringStreaming,
        )
        // Measure the transcript viewport from the layout tick.
        val viewportHeight = (layoutInfo.viewportEndOffset - layoutInfo.viewportStartOffset).toFloat()
        // A scrollable list gets a threshold just past the viewport height.
        val jumpThreshold =
            if (listState.canScrollForward || listState.canScrollBackward) ChatScrollDecision.SCROLLABLE_EPSILON + viewportHeight + 1 else viewportHeight
        // In the scrollable case, the value passed as contentHeight exceeds the viewport by
        // SCROLLABLE_EPSILON plus one.
        showFab.value = ChatScrollDecision.derive(
            distanceFromBottom = distance,
            contentHeight = jumpThreshold,
            viewportHeight = viewportHeight,
            hasMessages = messages.isNotEmpty(),
        ).showFab
        // Saved last so the next emit compares against this tick.
        lastBottomDistance.value = distance
    }
}
