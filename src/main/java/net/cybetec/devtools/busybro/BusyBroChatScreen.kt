/*
 * Builds the assistant chat screen: a scaffold with a sessions button and a new-chat button on
 * top, a composer bar at the bottom and a body chosen by the view model's load state. Data flows
 * one way: the view model's state is collected into Compose state, and every user action calls a
 * view-model method reference. The transcript adds auto-follow: one effect watches the list layout
 * to decide whether the user is still following the bottom, and another scrolls to the last
 * message on each change while following. Attachments come from the system picker and are read
 * fully into memory before being handed to the view model.
 */
package net.cybetec.devtools.busybro

import android.provider.OpenableColumns
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListLayoutInfo
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.List
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.launch
import net.cybetec.devtools.busybro.attachments.AttachmentPolicy
import net.cybetec.devtools.busybro.chrome.ChatChrome
import net.cybetec.devtools.busybro.ui.BusyBroTheme
import net.cybetec.devtools.busybro.ui.ComposerBar
import net.cybetec.devtools.busybro.ui.SessionListSheet
import net.cybetec.devtools.busybro.vm.BusyBroViewModel
import net.cybetec.devtools.busybro.vm.ChatLoadState
import net.cybetec.devtools.busybro.vm.ChatMessage
import net.cybetec.devtools.i18n.tOr

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun BusyBroChatScreen(
    viewModel: BusyBroViewModel,
    modifier: Modifier = Modifier,
) {
    // Each new value emitted by the view model's state flow recomposes the whole screen, so every
    // child below reads one consistent snapshot.
    val state by viewModel.state.collectAsState()
    // This flag is purely local UI state: the sessions button sets it and the sheet's dismiss
    // callback clears it, and the view model never sees it.
    var showSessions by remember { mutableStateOf(false) }
    // The list state is held at screen level, not inside Transcript, so the scroll position
    // survives the body switching to the spinner and back.
    val listState = rememberLazyListState()
    // The system's file picker, offering the types AttachmentPolicy accepts; the picked file is
    // read whole (bytes, MIME type, display name) and handed to the attach pipeline.
    val resolver = LocalContext.current.contentResolver
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        val bytes = uri?.let { resolver.openInputStream(it)?.use { s -> s.readBytes() } } ?: return@rememberLauncherForActivityResult
        // The display name stays null when the query returns no cursor or an empty one, and it is
        // passed on as null.
        val name = resolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
            ?.use { c -> if (c.moveToFirst()) c.getString(0) else null }
        // When the resolver reports no MIME type, the generic binary type is sent instead, so
        // attachBytes never receives a null type.
        viewModel.attachBytes(bytes, resolver.getType(uri) ?: "application/octet-stream", name)
    }

    Scaffold(
        modifier = modifier.fillMaxSize(),
        topBar = {
            TopAppBar(
                title = { Text(text = BusyBroCopy.title, style = MaterialTheme.typography.titleMedium) },
                actions = {
                    TextButton(onClick = { showSessions = true }) {
                        // The label text sits beside the icon, so the icon carries no description
                        // of its own.
                        Icon(Icons.AutoMirrored.Filled.List, contentDescription = null)
                        Text(BusyBroCopy.sessions)
                    }
                    IconButton(onClick = viewModel::startNewChat) {
                        // This button shows only an icon, so its description is the only text
                        // accessibility services get.
                        Icon(Icons.Default.Add, contentDescription = BusyBroCopy.newChat)
                    }
                },
            )
        },
        bottomBar = {
            Box(modifier = Modifier.navigationBarsPadding().imePadding()) {
                // The wrapping box's insets padding keeps the composer above the navigation bar
                // and the on-screen keyboard; the attach action launches the picker with the
                // default caps' accepted MIME list.
                ComposerBar(
                    draft = state.draft,
                    placeholder = state.chrome.composerPlaceholder,
                    isStreaming = state.isStreaming,
                    canSend = state.canSend,
                    tray = state.tray,
                    onDraftChange = viewModel::setDraft,
                    onSend = viewModel::send,
                    onStop = viewModel::stop,
                    onRemoveAttachment = viewModel::removeAttachment,
                    onAttach = { picker.launch(AttachmentPolicy.Caps.DEFAULT.acceptedMimes.toTypedArray()) },
                )
            }
        },
    ) { paddingValues ->
        Box(
            modifier = Modifier
                .fillMaxSize()
                .padding(paddingValues),
        ) {
            // Only two load states get a dedicated view; every other value, present or future,
            // shows the transcript.
            when (state.loadState) {
                ChatLoadState.LOADING_THREAD -> Box(
                    modifier = Modifier.fillMaxSize(),
                    contentAlignment = Alignment.Center,
                ) {
                    CircularProgressIndicator()
                }
                // In the empty state the suggested prompts go to sendSuggested rather than through
                // the draft.
                ChatLoadState.EMPTY -> EmptyState(
                    prompts = state.suggestedPrompts,
                    hasSession = state.hasSession,
                    onPrompt = viewModel::sendSuggested,
                )
                else -> {
                    Transcript(
                        state = listState,
                        messages = state.messages,
                        isStreaming = state.isStreaming,
                        chrome = state.chrome,
                        viewModel = viewModel,
                    )
                }
            }
        }
    }

    // The sheet exists only while the flag is set; selecting a session here does not clear the
    // flag, and only onDismiss does.
    if (showSessions) {
        SessionListSheet(
            sessions = state.sessions,
            activeThreadId = state.activeThreadId,
            onSelect = viewModel::selectSession,
            onNewChat = viewModel::startNewChat,
            onDelete = viewModel::deleteSession,
            onDismiss = { showSessions = false },
        )
    }
}

/**
 * Shows a title, a subtitle that depends on whether a session exists, and the suggested prompts as
 * tappable chips.
 */
@Composable
private fun EmptyState(
    prompts: List<String>,
    hasSession: Boolean,
    onPrompt: (String) -> Unit,
) {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(BusyBroTheme.spacingXl),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(
            text = tOr("android.busybro.emptyTitle", "Ask BusyBro"),
            style = MaterialTheme.typography.titleLarge,
        )
        Text(
            text = if (!hasSession) {
                tOr("android.busybro.signInFirst", "Sign in to chat with BusyBro.")
            } else {
                tOr("android.busybro.emptySubtitle", "Your Examplenet assistant — traffic, devices, setup.")
            },
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            modifier = Modifier.padding(top = BusyBroTheme.spacingSm, bottom = BusyBroTheme.spacingLg),
        )
        // Without a session no chip is drawn, even when the prompt list is not empty.
        if (hasSession) {
            // Each tap passes the chip's exact prompt string to onPrompt.
            prompts.forEach { prompt ->
                Surface(
                    onClick = { onPrompt(prompt) },
                    shape = RoundedCornerShape(BusyBroTheme.suggestionRadius),
                    color = MaterialTheme.colorScheme.secondary.copy(alpha = BusyBroTheme.CHIP_WASH_ALPHA),
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(vertical = BusyBroTheme.spacingXs),
                ) {
                    Text(
                        text = prompt,
                        style = MaterialTheme.typography.bodyMedium,
                        modifier = Modifier.padding(
                            horizontal = BusyBroTheme.spacingMd,
                            vertical = BusyBroTheme.spacingSm + 2.dp,
                        ),
                    )
                }
            }
        }
    }
}

@Composable
private fun Transcript(
    state: LazyListState,
    messages: List<ChatMessage>,
    isStreaming: Boolean,
    chrome: ChatChrome,
    viewModel: BusyBroViewModel,
) {
    val scope = rememberCoroutineScope()
    // These two holders are read only inside effects and the click handler, so writing to them
    // never triggers a recomposition; following starts as true, so the first messages scroll into
    // view.
    val isFollowingRef = remember { mutableStateOf(true) }
    // This holds the distance seen at the previous layout emission, which the rising check
    // compares against.
    val lastDistRef = remember { mutableStateOf(0f) }
    // This value, unlike the two holders above, is read during composition and shows or hides the
    // jump button.
    var jumpVisible by remember { mutableStateOf(false) }
    // The layout collector below outlives recompositions; it reads the current streaming flag.
    val streamingNow by rememberUpdatedState(isStreaming)
    // The last message's text changes with every streamed chunk, which makes it one of the keys
    // that retriggers the follow scroll.
    val lastMessage = messages.lastOrNull()
    val lastText = lastMessage?.text
    val messageCount = messages.size

    // Keyed on the list state, this collector starts once when the transcript enters composition
    // and keeps running across recompositions.
    LaunchedEffect(state) {
        snapshotFlow { state.layoutInfo }
            .distinctUntilChanged { a, b ->
                a.visibleItemsInfo.lastOrNull()?.index == b.visibleItemsInfo.lastOrNull()?.index &&
                    a.visibleItemsInfo.lastOrNull()?.offset == b.visibleItemsInfo.lastOrNull()?.offset
            }
            .collect { layoutInfo ->
                val dist = distanceFromBottom(layoutInfo)
                // For example, with the previous distance at 0 and a new distance of 40 during a
                // stream, rising is true and following stops. When nothing is streaming, a scroll
                // away from the bottom only shows the button and leaves the following flag as it
                // was.
                val rising = streamingNow && dist > lastDistRef.value
                if (dist == 0f) {
                    isFollowingRef.value = true
                    jumpVisible = false
                } else if (rising) {
                    isFollowingRef.value = false
                    jumpVisible = true
                } else {
                    jumpVisible = true
                }
                // The distance is stored after every branch, so the next emission is always
                // compared with this one.
                lastDistRef.value = dist
            }
    }

    // A change in any key restarts this effect, which cancels an animation still running from the
    // previous run.
    LaunchedEffect(lastText, messageCount, isStreaming) {
        if (isFollowingRef.value && messages.isNotEmpty()) {
            // The scroll runs only while following is on and at least one message exists.
            state.animateScrollToItem(messages.lastIndex)
        }
    }

    Box(modifier = Modifier.fillMaxSize()) {
        LazyColumn(
            state = state,
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(
                horizontal = BusyBroTheme.spacingLg,
                vertical = BusyBroTheme.spacingLg,
            ),
            verticalArrangement = Arrangement.spacedBy(BusyBroTheme.spacingTurn),
        ) {
            // Messages are keyed by id, so ids must be unique within the list; the item also
            // receives its index and the full list.
            itemsIndexed(messages, key = { _, message -> message.id }) { index, item ->
                TranscriptItem(
                    index = index,
                    item = item,
                    messages = messages,
                    chrome = chrome,
                    isStreaming = isStreaming,
                    viewModel = viewModel,
                )
            }
        }
        // Tapping the button turns following back on before it scrolls, so the follow effect keeps
        // later messages in view. Once the list reaches the bottom, the collector sees a distance
        // of 0 and hides the button.
        if (jumpVisible) {
            Surface(
                onClick = {
                    isFollowingRef.value = true
                    scope.launch { state.animateScrollToItem(messages.lastIndex) }
                },
                shape = CircleShape,
                color = MaterialTheme.colorScheme.surfaceVariant,
                shadowElevation = 3.dp,
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .padding(bottom = BusyBroTheme.spacingLg)
                    .size(36.dp),
            ) {
                Icon(
                    imageVector = Icons.Default.KeyboardArrowDown,
                    contentDescription = null,
                    tint = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }
    }
}

// A fixed distance stands in when the last item is not visible at all.
internal fun distanceFromBottom(layoutInfo: LazyListLayoutInfo): Float {
    // An empty viewport counts as being at the bottom.
    val last = layoutInfo.visibleItemsInfo.lastOrNull() ?: return 0f
    // For example, with 50 items and item 40 as the last one visible, the result is 320, which
    // counts as away from the bottom.
    if (last.index < layoutInfo.totalItemsCount - 1) return 320f
    // This is the number of pixels of the last item hidden below the viewport end. For example,
    // offset 900 plus size 300 against a viewport end of 1100 gives 100. An item that ends above
    // the viewport end would give a negative value, which is clamped to 0.
    return (last.offset + last.size - layoutInfo.viewportEndOffset).coerceAtLeast(0).toFloat()
}
