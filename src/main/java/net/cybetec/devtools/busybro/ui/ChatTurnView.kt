/*
 * Turns one ChatMessage into Compose UI by branching on its role: user text goes into a
 * right-aligned accent bubble, assistant text renders through MarkdownView, errors get a tinted
 * panel with an optional retry, and cards hand off to ActionCardView. The assistant path moves
 * through three states based on isStreaming and whether any text has arrived. While streaming, the
 * tool trace shows only its newest step; once finished, it becomes a collapsible pill.
 * TypingIndicator and StreamingCaret are standalone infinite animations used by that path. The
 * only local state is remembered per composable: the pill's expansion and the copied flag.
 */
package net.cybetec.devtools.busybro.ui

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.dp

import net.cybetec.devtools.busybro.chrome.ChatChrome
import net.cybetec.devtools.busybro.markdown.MarkdownView
import net.cybetec.devtools.busybro.vm.ChatMessage
import net.cybetec.devtools.i18n.tOr

/** Renders one chat turn: user bubble, streaming assistant with tool trace, error + retry, or action card. */
@Composable
fun ChatTurnView(
    message: ChatMessage,
    chrome: ChatChrome,
    canRetry: Boolean,
    onRetry: () -> Unit,
    onConfirmAction: (String) -> Unit,
    onRejectAction: (String) -> Unit,
) {
    // A CARD message whose card is null renders nothing; otherwise the confirm and reject lambdas
    // pass the card's actionId so the caller knows which action was answered.
    when (message.role) {
        ChatMessage.Role.USER -> UserTurn(message)
        ChatMessage.Role.ASSISTANT -> AssistantTurn(message, chrome)
        ChatMessage.Role.ERROR -> ErrorTurn(message, canRetry, onRetry)
        ChatMessage.Role.CARD -> message.card?.let { card ->
            ActionCardView(card,
                { onConfirmAction(card.actionId) }, { onRejectAction(card.actionId) })
        }
    }
}

/**
 * Right-aligns an optional attachment count above the user's text bubble, whose width cap is
 * computed from the current screen width in LocalConfiguration.
 */
@Composable
private fun UserTurn(message: ChatMessage) {
    // User bubbles take at most 80% of the screen width.
    val maxBubbleWidth = (LocalConfiguration.current.screenWidthDp * BusyBroTheme.USER_BUBBLE_MAX_WIDTH_FRACTION).dp
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.End,
    ) {
        // The label appears only when attachments exist, with the attachment count passed as the n
        // parameter of the "{n} attachment(s)" text.
        if (message.attachments.isNotEmpty()) {
            Text(
                tOr(
                    "android.busybro.attachments.sent",
                    "{n} attachment(s)",
                    "n" to message.attachments.size,
                ),
                modifier = Modifier.padding(bottom = 4.dp),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.labelSmall,
            )
        }
        // widthIn caps the width without forcing it, so short messages keep a narrow bubble while
        // long ones wrap at the cap.
        Surface(
            shape = RoundedCornerShape(BusyBroTheme.bubbleRadius),
            color = BusyBroTheme.accent,
            modifier = Modifier.widthIn(max = maxBubbleWidth),
        ) {
            Text(
                message.text,
                modifier = Modifier.padding(horizontal = 14.dp, vertical = 10.dp),
                color = BusyBroTheme.onAccent,
                style = MaterialTheme.typography.bodyLarge,
            )
        }
    }
}

/**
 * Chooses one of three layouts: dots while waiting for the first text, markdown with a blinking
 * caret once text streams in, and the finished answer with tool summary and copy button.
 */
@Composable
private fun AssistantTurn(message: ChatMessage, chrome: ChatChrome) {
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
    ) {
        // Before any text arrives, the latest trace entry, if there is one, appears under the dots
        // to show which step is running.
        if (message.isStreaming && message.text.isEmpty()) {
            TypingIndicator()
            message.trace.lastOrNull()?.let {
                Text(
                    it,
                    style = MaterialTheme.typography.labelMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    modifier = Modifier.padding(top = 6.dp),
                )
            }
        } else {
            // A soft caret indicates the answer is still streaming.
            Row(verticalAlignment = Alignment.Bottom) {
                // weight(1f) gives the markdown the remaining row width, so the caret sits right
                // after it instead of being pushed out of the row.
                MarkdownView(message.text, message.isStreaming,
                    modifier = Modifier.weight(1f))
                if (message.isStreaming) StreamingCaret()
            }
            // The tool summary and copy action appear only after streaming ends, so the copied
            // text is the complete answer.
            if (!message.isStreaming) {
                if (message.trace.isNotEmpty()) {
                    ToolsUsedPill(message.trace, chrome)
                }
                AssistantActionRow(message.text)
            } else {
                // While text is streaming, only the newest trace step is shown, and it replaces
                // the previous one on each recomposition.
                message.trace.lastOrNull()?.let {
                    Text(
                        it,
                        style = MaterialTheme.typography.labelMedium,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        modifier = Modifier.padding(top = 4.dp),
                    )
                }
            }
        }
    }
}

/** Tools-used summary; tap to toggle the step list (starts expanded when the chrome layout is "inline"). */
@Composable
private fun ToolsUsedPill(trace: List<String>, chrome: ChatChrome) {
    // remember has no key, so the initial value is read from the chrome only once; a later change
    // to toolsUsedLayout does not reset a pill already on screen.
    var expanded by remember { mutableStateOf(chrome.toolsUsedLayout == "inline") }
    Column(modifier = Modifier.padding(top = 6.dp), verticalArrangement = Arrangement.Top) {
        Surface(
            shape = RoundedCornerShape(BusyBroTheme.chipRadius),
            color = MaterialTheme.colorScheme.secondary.copy(alpha = BusyBroTheme.CHIP_WASH_ALPHA),
            onClick = { expanded = !expanded },
        ) {
            // The count passed to formatToolsUsed is the number of trace entries, one per step in
            // the expanded list.
            Text(
                "🔧 " + chrome.formatToolsUsed(trace.size),
                modifier = Modifier.padding(horizontal = 10.dp, vertical = 4.dp),
                style = MaterialTheme.typography.labelMedium,
            )
        }
        if (expanded) {
            Column(
                modifier = Modifier.padding(start = 6.dp, top = 4.dp),
                verticalArrangement = Arrangement.Top,
            ) {
                trace.forEach { step ->
                    Text(
                        "↳ $step",
                        style = MaterialTheme.typography.labelMedium,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
            }
        }
    }
}

/** Assistant affordances for a finished answer: copy. */
@Composable
private fun AssistantActionRow(text: String) {
    val clipboard = LocalClipboardManager.current
    // The flag is never cleared, so after the first tap the label reads "Copied" for as long as
    // this row stays composed.
    var copied by remember { mutableStateOf(false) }
    Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
        // The whole answer is placed on the clipboard as an AnnotatedString built from the plain
        // text, without any span styles.
        TextButton(onClick = { clipboard.setText(AnnotatedString(text)); copied = true }) {
            Text(
                if (copied) tOr("android.busybro.copied", "Copied ✓")
                else tOr("android.busybro.copy", "Copy"),
                style = MaterialTheme.typography.labelMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    }
}

/**
 * A full-width error panel; the message text is prefixed with a warning sign.
 */
@Composable
private fun ErrorTurn(message: ChatMessage, canRetry: Boolean, onRetry: () -> Unit) {
    Surface(
        shape = RoundedCornerShape(BusyBroTheme.bubbleRadius),
        color = BusyBroTheme.errorTint.copy(alpha = BusyBroTheme.ERROR_WASH_ALPHA),
        modifier = Modifier.fillMaxWidth(),
    ) {
        Column(modifier = Modifier.padding(14.dp), verticalArrangement = Arrangement.Top) {
            Text("⚠️ ${message.text}", style = MaterialTheme.typography.bodyMedium)
            // When canRetry is false, the retry button is left out entirely rather than shown
            // disabled.
            if (canRetry) {
                TextButton(onClick = onRetry) { Text(tOr("android.busybro.retry", "Retry")) }
            }
        }
    }
}

/** A calm pulsing "bro is thinking" indicator: three dots, no spinner/shimmer. */
@Composable
fun TypingIndicator() {
    // One shared transition drives all three dot animations.
    val t = rememberInfiniteTransition(label = "typing")
    Row(
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Each dot fades from 0.25 to full alpha over 600 ms and then back; delays of 0, 150 and
        // 300 ms offset the dots so the pulse moves from left to right.
        repeat(3) { i ->
            val a by t.animateFloat(
                initialValue = 0.25f,
                targetValue = 1f,
                animationSpec = infiniteRepeatable(
                    animation = tween(durationMillis = 600, delayMillis = i * 150, easing = LinearEasing),
                    repeatMode = RepeatMode.Reverse,
                ),
                label = "dot$i",
            )
            // alpha comes before background in the chain, so the filled circle itself fades.
            Box(
                modifier = Modifier
                    .size(7.dp)
                    .alpha(a)
                    .background(MaterialTheme.colorScheme.onSurfaceVariant, CircleShape),
            )
        }
    }
}

/** A soft vertical caret shown while a response is still streaming. */
@Composable
fun StreamingCaret() {
    // Alpha runs from 1 to 0 in 500 ms and reverses straight back, giving one full blink every
    // 1000 ms.
    val a by rememberInfiniteTransition(label = "caret").animateFloat(
        initialValue = 1f,
        targetValue = 0f,
        animationSpec = infiniteRepeatable(
            animation = tween(durationMillis = 500, easing = LinearEasing),
            repeatMode = RepeatMode.Reverse,
        ),
        label = "caretAlpha",
    )
    // A 2 by 16 dp bar; the bottom padding lifts it 4 dp above the bottom edge of the
    // bottom-aligned row.
    Box(
        modifier = Modifier
            .padding(start = 2.dp, bottom = 4.dp)
            .size(width = 2.dp, height = 16.dp)
            .alpha(a)
            .background(MaterialTheme.colorScheme.onSurface),
    )
}
