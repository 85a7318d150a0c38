package net.cybetec.devtools.busybro.vm

import net.cybetec.devtools.busybro.actions.ActionCard
import net.cybetec.devtools.busybro.actions.CardState
import net.cybetec.devtools.busybro.sessions.BusyBroSessionCache
import net.cybetec.devtools.busybro.sessions.LoadedThread

/**
 * Pure conversions between the [LoadedThread] / [BusyBroSessionCache.Snapshot]
 * shapes and the chat-screen UI state ([ChatReducer.State]).
 */
object SessionHydration {
  /**
   * Server-truth path: rebuild a [ChatReducer.State] from a [LoadedThread].
   * User + assistant turns become their text bubbles; each card is appended after
   * the turns via [ActionCard.fromPersisted].
   */
  fun fromLoadedThread(loaded: LoadedThread, ownDeviceUuid: String): ChatReducer.State {
    val out = ArrayList<ChatMessage>()
    // Ids restart at 1 on every hydration; the rebuilt state replaces any earlier message list.
    var id = 1L
    for (t in loaded.turns) {
      // Roles other than "user" and "assistant" are dropped and consume no id.
      when (t.role) {
        "user" ->
          out += ChatMessage(
            id = id++,
            role = ChatMessage.Role.USER,
            text = t.text,
            widgets = t.widgets.map { ChatMessage.WidgetRef(it.tool, it.argsRaw) },
            attachments = t.attachments.map { ChatMessage.AttachmentRef(it.id, it.kind) },
          )
        "assistant" ->
          out += ChatMessage(
            id = id++,
            role = ChatMessage.Role.ASSISTANT,
            text = t.text,
            widgets = t.widgets.map { ChatMessage.WidgetRef(it.tool, it.argsRaw) },
            attachments = t.attachments.map { ChatMessage.AttachmentRef(it.id, it.kind) },
          )
      }
    }
    // Cards have no position in the turn list; they are appended in one block.
    for (card in loaded.cards) {
      out += ChatMessage(id = id++, role = ChatMessage.Role.CARD, card = ActionCard.fromPersisted(card))
    }
    // nextId continues from the last id handed out, so new messages never collide with hydrated
    // ones. For example, 3 turns plus 2 cards get ids 1 to 5 and nextId becomes 6.
    return ChatReducer.State(messages = out, threadId = loaded.threadId, ownDeviceUuid = ownDeviceUuid, nextId = id)
  }

  /**
   * Cache path: rebuild a [ChatReducer.State] from the local snapshot. User and
   * assistant turns keep their text bubbles; cached cards are rebuilt as restored
   * [ActionCard]s.
   */
  fun fromSnapshot(
    snapshot: BusyBroSessionCache.Snapshot,
    threadId: String?,
    ownDeviceUuid: String,
  ): ChatReducer.State {
    val out = ArrayList<ChatMessage>()
    var id = 1L
    for (t in snapshot.turns) {
      // Unlike the server path, cached cards keep their place among the turns because they are
      // stored inline as "card" turns.
      when (t.role) {
        "user" ->
          out += ChatMessage(
            id = id++,
            role = ChatMessage.Role.USER,
            text = t.text,
            attachments = t.attachments.map { ChatMessage.AttachmentRef(it.id, it.kind) },
          )
        "assistant" -> {
          out +=
            ChatMessage(
              id = id++,
              role = ChatMessage.Role.ASSISTANT,
              text = t.text,
              attachments = t.attachments.map { ChatMessage.AttachmentRef(it.id, it.kind) },
            )
        }
        "card" -> {
          // A "card" turn without a card is skipped without consuming an id.
          val c = t.card ?: continue
          out +=
            ChatMessage(
              id = id++,
              role = ChatMessage.Role.CARD,
              card =
                ActionCard(
                  c.actionId,
                  c.tool,
                  c.kind,
                  CardState.fromWire(c.state),
                  true,
                  c.title,
                  c.details?.map { it.label to it.value },
                  c.destructive,
                  c.summary,
                  c.outcomeLine,
                  restored = true,
                ),
            )
        }
      }
    }
    // The state's threadId comes from the caller's threadId and may be null.
    return ChatReducer.State(messages = out, threadId = threadId, ownDeviceUuid = ownDeviceUuid, nextId = id)
  }

  /**
   * Write-back: project the reducer's transcript into the flat cached-turn list.
   * Only user turns, finished non-empty assistant turns and terminal cards are
   * cached; streaming bubbles, in-flight cards and errors are skipped.
   */
  fun toCachedTurns(state: ChatReducer.State): List<BusyBroSessionCache.CachedTurn> {
    val out = ArrayList<BusyBroSessionCache.CachedTurn>()
    for (m in state.messages) {
      when (m.role) {
        // Widgets are not written here, matching fromSnapshot, which restores none.
        ChatMessage.Role.USER ->
          out +=
            BusyBroSessionCache.CachedTurn(
              role = "user",
              text = m.text,
              attachments = m.attachments.map { BusyBroSessionCache.CachedAttachmentRef(it.id, it.kind) },
            )
        ChatMessage.Role.ASSISTANT -> {
          // Streaming or empty assistant bubbles are left out, so a write-back mid-stream never
          // stores partial text.
          if (!m.isStreaming && m.text.isNotEmpty()) {
            out += BusyBroSessionCache.CachedTurn(role = "assistant", text = m.text)
          }
        }
        ChatMessage.Role.CARD -> {
          val c = m.card ?: continue
          // Only terminal cards are cached, so in-flight cards are absent after a restore from the
          // snapshot.
          if (c.state.isTerminal) {
            out +=
              BusyBroSessionCache.CachedTurn(
                role = "card",
                card =
                  BusyBroSessionCache.CachedCard(
                    actionId = c.actionId,
                    tool = c.tool,
                    kind = c.kind,
                    state = c.state.wire,
                    title = c.title,
                    details = c.details?.map { (k, v) -> BusyBroSessionCache.CachedDetail(k, v) },
                    destructive = c.destructive,
                    summary = c.summary,
                    outcomeLine = c.outcomeLine,
                  ),
              )
          }
        }
        ChatMessage.Role.ERROR -> Unit // errors are not cached
      }
    }
    return out
  }
}
