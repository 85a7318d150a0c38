package net.cybetec.devtools.busybro.vm

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import net.cybetec.devtools.busybro.BusyBroClient
import net.cybetec.devtools.busybro.actions.ActionResultException
import net.cybetec.devtools.busybro.actions.AskActionResultClient
import net.cybetec.devtools.busybro.actions.CardState
import net.cybetec.devtools.busybro.actions.LocalActionDecision
import net.cybetec.devtools.busybro.attachments.AttachmentPolicy
import net.cybetec.devtools.busybro.attachments.BusyBroAttachmentClient
import net.cybetec.devtools.busybro.auth.BusyBroTokenProvider
import net.cybetec.devtools.busybro.chrome.ChatChrome
import net.cybetec.devtools.busybro.chrome.SuggestedPrompts
import net.cybetec.devtools.busybro.sessions.BusyBroSessionCache
import net.cybetec.devtools.busybro.sessions.SessionSummary
import net.cybetec.devtools.busybro.sse.AskHttpException
import net.cybetec.devtools.busybro.sse.AskRequest
import net.cybetec.devtools.busybro.sse.AskTransportException
import net.cybetec.devtools.busybro.sse.BusyBroSseEvent

/**
 * The chat state machine, MVI-shaped. Single [UiState] StateFlow; every
 * mutation is `_state.update { it.copy(...) }`; the pure [ChatReducer] does
 * the event→state fold.
 */
class BusyBroViewModel(
    private val client: BusyBroClient,
    private val tokens: BusyBroTokenProvider,
    private val cache: BusyBroSessionCache,
    /** Own device uuid — blank when unknown (then sent as null). */
    private val ownDeviceUuid: () -> String = { "" },
    /** Readiness for the suggested-prompt chips; defaults to an empty
     *  snapshot. */
    private val readiness: () -> SuggestedPrompts.Snapshot = { SuggestedPrompts.Snapshot() },
    private val surface: String = "android",
) : ViewModel() {

    data class UiState(
        val messages: List<ChatMessage> = emptyList(),
        val loadState: ChatLoadState = ChatLoadState.EMPTY,
        val chrome: ChatChrome = ChatChrome(),
        val suggestedPrompts: List<String> = emptyList(),
        val isStreaming: Boolean = false,
        val draft: String = "",
        val tray: AttachmentTray = AttachmentTray(),
        val sessions: List<SessionSummary> = emptyList(),
        /** Active/bound thread id — null for a fresh chat not yet saved. */
        val activeThreadId: String? = null,
        /** A signed-in user is known — false before sign-in (the VM just
         *  refuses to send). */
        val hasSession: Boolean = false,
    ) {
        /** Readiness to send: signed in, not mid-stream, not mid-upload,
         *  and text or at least one ready attachment. */
        val canSend: Boolean
            get() = !isStreaming && !tray.isUploading &&
                hasSession &&
                (draft.isNotBlank() || tray.hasReady)
    }

    private val _state = MutableStateFlow(UiState())
    val state: StateFlow<UiState> = _state.asStateFlow()

    /** Local mutable fold state; published into [UiState] via publish(). */
    private var reducerState = ChatReducer.State(ownDeviceUuid = ownDeviceUuid())

    /** The active send job; stop() cancels it. */
    private var streamJob: Job? = null

    /** The running thread load; a send, a new chat or another selection cancels it. */
    private var loadJob: Job? = null

    init {
        // Hydration runs first because refreshSuggestedPrompts() reads chrome.serverPrompts, which
        // publish() copies from the hydrated fold state.
        hydrateFromCache()
        refreshSuggestedPrompts()
        refreshSessions()
    }

    // -- composer ---------------------------------------------------------

    fun setDraft(text: String) {
        _state.update { it.copy(draft = text) }
    }

    /** Suggested-prompt chip tap → sends the prompt through the normal
     *  send path. */
    fun sendSuggested(prompt: String) {
        // Checked before overwriting the draft, so a chip tap mid-stream leaves the user's draft
        // alone.
        // The Options sentinel chip is not a question.
        if (_state.value.isStreaming || prompt == SuggestedPrompts.OPTIONS_PROMPT) return
        _state.update { it.copy(draft = prompt) }
        send()
    }

    /** Send: builds the history + attachment refs from the reducer state
     *  and runs the stream on a launched Job (testable, cancellable).
     *  Empty text with attachments sends a fallback prompt. */
    fun send() {
        val s = _state.value
        // canSend covers sign-in, streaming, uploads and empty input, so sendSuggested() and
        // retryLast() rely on it too.
        if (!s.canSend) return
        val refs = s.tray.readyRefs()
        // An attachment-only send (blank draft, ready tray) still sends a non-empty message.
        val text = s.draft.trim().ifEmpty { "What's in this? Anything I should act on?" }
        // History is taken before the user bubble is appended, so it holds only earlier turns. The
        // new text travels separately as message.
        val history = ChatReducer.historyTurns(reducerState)
            .map { (role, content) -> AskRequest.Turn(role, content) }
        // Append the user bubble locally.
        reducerState = reducerState.copy(
            messages = reducerState.messages + ChatMessage(
                id = reducerState.nextId,
                role = ChatMessage.Role.USER,
                text = text,
                attachments = refs.map { (id, kind) ->
                    ChatMessage.AttachmentRef(id, kind)
                },
            ),
            sawDone = false,
            nextId = reducerState.nextId + 1,
            ownDeviceUuid = ownDeviceUuid(),
        )
        // Refs were captured above, so clearing the tray here does not lose them from this
        // request. A thread load still out would replace the new turn, so it is cancelled.
        loadJob?.cancel()
        _state.update {
            it.copy(loadState = ChatLoadState.LIVE, draft = "", tray = it.tray.clear())
        }
        publish(streaming = true)

        val request = AskRequest(
            question = text,
            context = "",
            history = history,
            threadId = reducerState.threadId,
            surface = surface,
            deviceUuid = ownDeviceUuid().takeIf { it.isNotBlank() },
            attachments = refs.map { (id, kind) -> AskRequest.AttachmentRef(id, kind) },
        )
        streamJob = viewModelScope.launch { runTurn(request, allowRetry = true) }
    }

    /** Stop generating — cancels the collection and drops the incomplete
     *  assistant remnant. */
    fun stop() {
        streamJob?.cancel()
        streamJob = null
        // The cancelled turn may have left a partial assistant bubble; it is dropped here, and
        // streaming is cleared without waiting for the job to finish.
        reducerState = ChatReducer.dropStreamingRemnant(reducerState)
        publish(streaming = false)
    }

    /** Retry the last failed turn — removes the error line + a trailing
     *  incomplete assistant element, re-sends the preceding user text. */
    fun retryLast() {
        if (_state.value.isStreaming) return
        val domain = reducerState.messages
        // Retry applies only when the last element is an error line; any other tail is a no-op.
        if (domain.lastOrNull()?.role != ChatMessage.Role.ERROR) return
        val lastUser = domain.lastOrNull { it.role == ChatMessage.Role.USER } ?: return
        // Drop the last user turn and everything after it (a partial answer, the error line):
        // send() re-appends the user bubble once, and the partial answer never becomes history.
        val cleaned = domain.take(domain.indexOfLast { it.id == lastUser.id })
        reducerState = reducerState.copy(messages = cleaned)
        // Restore the user text as the draft; retry re-sends text only.
        _state.update { it.copy(draft = lastUser.text) }
        publish(streaming = false)
        send()
    }

    // -- stream core -------------------------------------------------------

    private suspend fun runTurn(request: AskRequest, allowRetry: Boolean) {
        // A null token ends the turn with the session-expired line and never calls the stream, so
        // streaming is cleared here rather than by the flow.
        val token = tokens.freshToken()
        if (token == null) {
            reducerState = ChatReducer.applyError(reducerState, SESSION_EXPIRED_COPY)
            publish(streaming = false)
            return
        }
        try {
            client.ask.stream(request, token).collect { event ->
                reducerState = ChatReducer.apply(reducerState, event)
                if (event is BusyBroSseEvent.Done) onDone()
                // Streaming stays on until a done frame arrives.
                publish(streaming = !reducerState.sawDone)
            }
            // Flow completed without done — drop the incomplete remnant
            // and de-latch.
            if (!reducerState.sawDone) {
                // Without a done frame, any half-built assistant bubble is removed so it is not
                // cached or sent as history.
                reducerState = ChatReducer.dropStreamingRemnant(reducerState)
            }
            publish(streaming = false)
        } catch (e: AskHttpException) {
            // A 401 gets exactly one retry. The nested call passes allowRetry = false and fetches
            // freshToken() again, so a second 401 falls through to the error line instead of
            // looping.
            if (e.isUnauthorized && allowRetry) {
                val fresh = tokens.forceRefresh()
                if (fresh != null) {
                    runTurn(request, allowRetry = false)
                    return
                }
            }
            reducerState = ChatReducer.applyError(reducerState, friendlyError(e))
            publish(streaming = false)
        } catch (e: CancellationException) {
            // Rethrow cancellation so the Job machinery observes the
            // cancel correctly.
            throw e
        } catch (e: Exception) {
            reducerState = ChatReducer.applyError(reducerState, friendlyError(e))
            publish(streaming = false)
        }
    }

    /** On terminal `done`: adopt the thread id, save the cache, and
     *  refresh the list when a fresh chat got its thread. */
    private fun onDone() {
        // Read before the update below. Afterwards activeThreadId already holds the new id, and a
        // freshly minted thread would never trigger the list refresh.
        val wasUnsaved = _state.value.activeThreadId == null
        _state.update { it.copy(activeThreadId = reducerState.threadId) }
        saveCacheSnapshot()
        if (wasUnsaved && reducerState.threadId != null) refreshSessions()
    }

    // -- session actions ---------------------------------------------------

    fun refreshSessions() {
        viewModelScope.launch {
            val token = tokens.freshToken() ?: return@launch
            runCatching { client.sessions.list(token) }
                .onSuccess { list -> _state.update { it.copy(sessions = list) } }
        }
    }

    fun startNewChat() {
        streamJob?.cancel()
        loadJob?.cancel()
        // A fresh fold state restarts message ids and drops the thread id, so the next send mints
        // a new thread.
        reducerState = ChatReducer.State(ownDeviceUuid = ownDeviceUuid())
        tokens.userId()?.let { uid ->
            cache.clear(uid)
            // Clear the active pointer too so the next refresh can't
            // resurrect the old thread.
            cache.setActiveSessionId(uid, null)
        }
        _state.update { it.copy(loadState = ChatLoadState.EMPTY, activeThreadId = null, draft = "") }
        publish(streaming = false)
        refreshSuggestedPrompts()
    }

    /** Tapping the CURRENT row is a no-op. */
    fun selectSession(threadId: String) {
        if (threadId == _state.value.activeThreadId) return
        streamJob?.cancel()
        // The running turn is cancelled before the fold state is replaced. Seeding threadId means
        // publish() reports the selected thread while it loads.
        reducerState = ChatReducer.State(threadId = threadId, ownDeviceUuid = ownDeviceUuid())
        tokens.userId()?.let { uid -> cache.setActiveSessionId(uid, threadId) }
        _state.update { it.copy(loadState = ChatLoadState.LOADING_THREAD, activeThreadId = threadId) }
        publish(streaming = false)
        loadJob?.cancel()
        loadJob = viewModelScope.launch { loadThread(threadId, allowRetry = true) }
    }

    fun renameSession(threadId: String, title: String) {
        viewModelScope.launch {
            val token = tokens.freshToken() ?: return@launch
            runCatching { client.sessions.rename(threadId, title, token) }
            refreshSessions()
        }
    }

    fun deleteSession(threadId: String) {
        viewModelScope.launch {
            val token = tokens.freshToken() ?: return@launch
            runCatching { client.sessions.delete(threadId, token) }
            // Deleting the open thread resets the screen even when the delete call failed, since
            // runCatching swallows the error.
            if (threadId == _state.value.activeThreadId) startNewChat()
            refreshSessions()
        }
    }

    private suspend fun loadThread(threadId: String, allowRetry: Boolean) {
        val token = tokens.freshToken() ?: return
        try {
            val loaded = client.sessions.load(threadId, token)
            reducerState = SessionHydration.fromLoadedThread(loaded, ownDeviceUuid())
            _state.update { it.copy(loadState = ChatLoadState.LIVE) }
            publish(streaming = false)
            saveCacheSnapshot()
        } catch (e: AskHttpException) {
            if (e.isUnauthorized && allowRetry) {
                val fresh = tokens.forceRefresh()
                if (fresh != null) {
                    loadThread(threadId, allowRetry = false)
                    return
                }
            }
            // Unavailable thread → fall back to EMPTY with suggested
            // prompts (only if we were actually loading this thread).
            if (_state.value.loadState == ChatLoadState.LOADING_THREAD) {
                _state.update { it.copy(loadState = ChatLoadState.EMPTY) }
                refreshSuggestedPrompts()
            }
        } catch (e: Exception) {
            if (e is CancellationException) throw e
            if (_state.value.loadState == ChatLoadState.LOADING_THREAD) {
                _state.update { it.copy(loadState = ChatLoadState.EMPTY) }
            }
        }
    }

    // -- action cards ------------------------------------------------------

    fun confirmAction(actionId: String) = resolveAction(actionId, AskActionResultClient.Decision.ACCEPT)
    fun rejectAction(actionId: String) = resolveAction(actionId, AskActionResultClient.Decision.REJECT)

    private fun resolveAction(actionId: String, decision: AskActionResultClient.Decision) {
        // Optimistic: the card shows APPLYING or REJECTED at once, before the server answers.
        reducerState = ChatReducer.updateCard(reducerState, actionId) { card ->
            card.copy(
                state = if (decision == AskActionResultClient.Decision.ACCEPT) {
                    CardState.APPLYING
                } else {
                    CardState.REJECTED
                },
            )
        }
        // Passes the current streaming flag through, so a card tap during a turn does not end the
        // streaming latch.
        publish(streaming = _state.value.isStreaming)
        viewModelScope.launch { submitAction(actionId, decision, allowRetry = true) }
    }

    private suspend fun submitAction(
        actionId: String,
        decision: AskActionResultClient.Decision,
        allowRetry: Boolean,
    ) {
        val token = tokens.freshToken() ?: return
        try {
            val result = client.actionResult.submit(actionId, decision, token)
            reducerState = ChatReducer.updateCard(reducerState, actionId) { card ->
                card.copy(
                    state = result.effectiveState,
                    outcomeLine = LocalActionDecision.outcomeLine(
                        result.action,
                        result.note,
                        result.connectionType,
                    ),
                )
            }
            publish(streaming = _state.value.isStreaming)
            saveCacheSnapshot()
        } catch (e: ActionResultException) {
            if (e.isUnauthorized && allowRetry) {
                val fresh = tokens.forceRefresh()
                if (fresh != null) {
                    submitAction(actionId, decision, allowRetry = false)
                    return
                }
            }
            // De-latch so the stuck spinner can't persist; REJECT failure
            // lands REJECTED (user intent reflected), ACCEPT lands FAILED
            // with the error message.
            reducerState = ChatReducer.updateCard(reducerState, actionId) { card ->
                if (decision == AskActionResultClient.Decision.REJECT) {
                    card.copy(state = CardState.REJECTED)
                } else {
                    card.copy(state = CardState.FAILED, outcomeLine = e.message)
                }
            }
            publish(streaming = _state.value.isStreaming)
            saveCacheSnapshot()
        }
    }

    // -- attachments ---------------------------------------------------------

    /** Attach pipeline: client preflight (policy) → upload → ready ref.
     *  Server refusal codes map to human copy via
     *  [AttachmentPolicy.humanMessage]. */
    fun attachBytes(bytes: ByteArray, mime: String, filename: String?) {
        // The count includes every tray item, errored ones too.
        val preflight = AttachmentPolicy.preflight(mime, bytes.size.toLong(), _state.value.tray.items.size)
        val refusal = AttachmentPolicy.message(preflight)
        // A local id is allocated even for a refusal, so the error chip can be removed through
        // removeAttachment().
        val localId = AttachmentTray.nextLocalId()
        if (refusal != null) {
            val errorItem = AttachmentTray.Item(
                localId = localId,
                filename = filename,
                mime = mime,
                status = AttachmentTray.Status.ERROR,
                errorMessage = refusal,
            )
            _state.update { it.copy(tray = it.tray.add(errorItem)) }
            return
        }
        _state.update {
            it.copy(
                tray = it.tray.add(
                    AttachmentTray.Item(
                        localId = localId,
                        filename = filename,
                        mime = mime,
                        status = AttachmentTray.Status.UPLOADING,
                    ),
                ),
            )
        }
        viewModelScope.launch {
            val token = tokens.freshToken()
            if (token == null) {
                updateTray(localId) { it.copy(status = AttachmentTray.Status.ERROR, errorMessage = SESSION_EXPIRED_COPY) }
                return@launch
            }
            try {
                // Uses the thread id current at upload time. It is null for a chat not yet saved.
                val ref = client.attachments.uploadAttachment(
                    bytes = bytes,
                    mimeType = mime,
                    filename = filename,
                    threadId = reducerState.threadId,
                    bearerToken = token,
                )
                updateTray(localId) { it.copy(status = AttachmentTray.Status.READY, attachmentId = ref) }
            } catch (e: BusyBroAttachmentClient.RefusedException) {
                updateTray(localId) {
                    it.copy(
                        status = AttachmentTray.Status.ERROR,
                        errorMessage = AttachmentPolicy.humanMessage(e.code),
                    )
                }
            } catch (e: Exception) {
                // Any other failure shows the generic upload_failed copy instead of the exception
                // text.
                updateTray(localId) {
                    it.copy(
                        status = AttachmentTray.Status.ERROR,
                        errorMessage = AttachmentPolicy.humanMessage("upload_failed"),
                    )
                }
            }
        }
    }

    fun removeAttachment(localId: Long) {
        _state.update { it.copy(tray = it.tray.remove(localId)) }
    }

    private fun updateTray(localId: Long, transform: (AttachmentTray.Item) -> AttachmentTray.Item) {
        _state.update { it.copy(tray = it.tray.update(localId, transform)) }
    }

    // -- cache + readiness ---------------------------------------------------

    private fun hydrateFromCache() {
        val uid = tokens.userId() ?: return
        // Set before the cache lookup, so a signed-in user with no cached chat can still send.
        _state.update { it.copy(hasSession = true) }
        val snapshot = cache.load(uid) ?: return
        // The reconcile gate: a cached turn foreign to the active session
        // id is never shown as current.
        val active = cache.activeSessionId(uid)
        // This sentinel must match the key saveCacheSnapshot() uses for a chat without a thread
        // id. An unsaved snapshot has no server copy, so it skips the active-pointer gate and the
        // reconcile load.
        val isUnsaved = snapshot.sessionId == "local-unminted-session"
        // A snapshot for a different thread than the active pointer is ignored. The chat then
        // starts EMPTY rather than showing another thread as current.
        if (!isUnsaved && active != null && active != snapshot.sessionId) return
        reducerState = SessionHydration.fromSnapshot(
            snapshot = snapshot,
            threadId = if (isUnsaved) null else snapshot.sessionId,
            ownDeviceUuid = ownDeviceUuid(),
        )
        _state.update {
            it.copy(
                loadState = ChatLoadState.HYDRATED_FROM_CACHE,
                activeThreadId = if (isUnsaved) null else snapshot.sessionId,
            )
        }
        publish(streaming = false)
        // Then reconcile against the server copy.
        reducerState.threadId?.let { threadId ->
            loadJob = viewModelScope.launch { loadThread(threadId, allowRetry = true) }
        }
    }

    private fun saveCacheSnapshot() {
        val uid = tokens.userId() ?: return
        // No thread id yet means the snapshot is stored under the unsaved sentinel. The active
        // pointer is set to null, so hydration will accept it.
        cache.save(
            uid,
            reducerState.threadId ?: "local-unminted-session",
            SessionHydration.toCachedTurns(reducerState),
        )
        // Keep the active pointer in step with the saved snapshot.
        cache.setActiveSessionId(uid, reducerState.threadId)
    }

    private fun refreshSuggestedPrompts() {
        val prompts = SuggestedPrompts.compose(readiness(), _state.value.chrome.serverPrompts)
        _state.update { it.copy(suggestedPrompts = prompts) }
    }

    /** One publish point: reducer state → UiState. */
    private fun publish(streaming: Boolean) {
        _state.update {
            it.copy(
                messages = reducerState.messages,
                chrome = reducerState.chrome,
                isStreaming = streaming,
                activeThreadId = reducerState.threadId ?: it.activeThreadId,
                loadState = when {
                    // The first message moves an EMPTY screen to LIVE. LOADING_THREAD and
                    // HYDRATED_FROM_CACHE are left for their own flows to change.
                    reducerState.messages.isNotEmpty() && it.loadState == ChatLoadState.EMPTY ->
                        ChatLoadState.LIVE
                    else -> it.loadState
                },
            )
        }
    }

    private fun friendlyError(e: Exception): String = when (e) {
        is AskHttpException -> "BusyBro couldn't answer (HTTP ${e.status}). Mind trying again?"
        is AskTransportException -> "Couldn't reach BusyBro — check your connection and try again."
        else -> "Something went wrong. Mind trying again?"
    }

    private companion object {
        const val SESSION_EXPIRED_COPY = "Your session expired — sign in again to continue."
    }
}
