package net.cybetec.devtools.busybro.sessions

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/**
 * Per-CybeTec-user BusyBro session snapshot, kept in a pluggable [Storage].
 *
 *  - Every entry is stored under a key partitioned by the CybeTec `userId`, so
 *    one user never reads another user's transcript or session. An empty
 *    `userId` resolves to no key: nothing is written and nothing is loaded.
 *  - Only the session id plus the rendered timeline (the [CachedTurn]
 *    transcript) are persisted, capped to the most recent [MAX_TURNS] turns.
 *  - The persisted shapes carry display fields only; unknown keys in a stored
 *    payload are ignored on decode.
 *
 * Two independently keyed entries live in the same [Storage]:
 *  - **(a) active session id** — `cybetec.busybro.activeSession.<userId>`, a
 *    pointer to the session to resume;
 *  - **(b) rendered timeline** — the [Snapshot] under
 *    `cybetec.busybro.sessionCache.<userId>`.
 */
class BusyBroSessionCache(
    private val storage: Storage,
) {

    /** Attachment reference of a persisted turn; `kind` defaults to `"file"`. */
    @Serializable
    data class CachedAttachmentRef(val id: String, val kind: String = "file")

    @Serializable
    data class CachedDetail(val label: String, val value: String)

    @Serializable
    data class CachedCard(
        val actionId: String,
        val tool: String = "",
        val kind: String = "",
        val state: String,
        val title: String? = null,
        val details: List<CachedDetail>? = null,
        val destructive: Boolean = false,
        val summary: String? = null,
        val outcomeLine: String? = null,
    )

    /**
     * Only `role` is required, so a stored turn holding just a role still decodes with empty text
     * and no attachments.
     */
    @Serializable
    data class CachedTurn(
        val role: String,
        val text: String = "",
        val card: CachedCard? = null,
        val attachments: List<CachedAttachmentRef> = emptyList(),
    )

    @Serializable
    data class Snapshot(val sessionId: String, val turns: List<CachedTurn>)

    /** Synchronous key-value persistence boundary. `set(key, null)` clears the key. */
    interface Storage {
        fun get(key: String): String?
        fun set(key: String, value: String?)
    }

    /** Read-side: load the persisted snapshot for a CybeTec user, or null.
     *  A missing or corrupt payload reads as "no cache". */
    fun load(userId: String): Snapshot? {
        val key = snapshotKey(userId) ?: return null
        val payload = storage.get(key) ?: return null
        return try {
            // A payload missing a required field (`sessionId`, a turn's `role`, a card's
            // `actionId` or `state`) fails here, and the whole snapshot reads as null.
            json.decodeFromString(Snapshot.serializer(), payload)
        } catch (_: Exception) {
            // Corrupt/incompatible cache — treat as no cache rather than resume a
            // mangled transcript.
            null
        }
    }

    /** Write-side: persist the user's transcript, clamped to the last
     *  [MAX_TURNS] turns. A null/empty sessionId writes nothing. If encoding
     *  fails the write is skipped. */
    fun save(userId: String, sessionId: String?, turns: List<CachedTurn>) {
        val key = snapshotKey(userId) ?: return
        // A null or empty session id never reaches storage, so an existing snapshot is not
        // overwritten by one without a session.
        if (sessionId.isNullOrEmpty()) return
        // Keeps only the newest turns, in order: 55 turns are stored as turns 16 through 55 (the
        // last 40), and the oldest 15 are dropped.
        val clamped = if (turns.size > MAX_TURNS) turns.takeLast(MAX_TURNS) else turns
        val payload = try {
            json.encodeToString(Snapshot.serializer(), Snapshot(sessionId, clamped))
        } catch (_: Exception) {
            // A failed encode returns before touching storage, so any previously saved snapshot
            // for this user stays as it was.
            return
        }
        storage.set(key, payload)
    }

    /** Drop the snapshot for [userId] only. Other users' caches are untouched. */
    fun clear(userId: String) {
        val key = snapshotKey(userId) ?: return
        storage.set(key, null)
    }

    /** Read-side: the active session pointer for a CybeTec user, or null. */
    fun activeSessionId(userId: String): String? {
        val key = activeKey(userId) ?: return null
        return storage.get(key)
    }

    /** Write-side: persist (or clear, on `null`) the active session pointer. */
    fun setActiveSessionId(userId: String, sessionId: String?) {
        val key = activeKey(userId) ?: return
        // Passing null clears the pointer, following the Storage contract; the snapshot entry is
        // left untouched.
        storage.set(key, sessionId)
    }

    /** Scoped purge: deletes both the rendered snapshot (b) and the active
     *  session pointer (a) for [userId] only. An empty `userId` has nothing
     *  stored, so nothing is purged. */
    fun purge(userId: String) {
        // For an empty `userId`, `keys` is empty and this loop does nothing.
        for (key in keys(userId)) storage.set(key, null)
    }

    companion object {
        /** Bounded turn-ring cap. */
        const val MAX_TURNS = 40

        /** Sentinel session id for a chat whose session was never minted. */
        const val UNMINTED_SESSION_ID = "local-unminted-session"

        private val json = Json {
            ignoreUnknownKeys = true
            // Defaults such as `kind = "file"` are written out explicitly. Unknown keys are
            // skipped on decode, so payloads with extra fields still load.
            encodeDefaults = true
        }

        // The snapshot key is partitioned by the CybeTec user. An empty userId
        // resolves to no key: nothing is written and nothing is ever loaded.
        internal fun snapshotKey(userId: String): String? {
            if (userId.isEmpty()) return null
            return "cybetec.busybro.sessionCache.$userId"
        }

        // The active pointer (a) shares the partition so each user's resumable
        // session is independent.
        internal fun activeKey(userId: String): String? {
            if (userId.isEmpty()) return null
            return "cybetec.busybro.activeSession.$userId"
        }

        /**
         * The set of storage keys a scoped purge must drop: the partitioned
         * rendered snapshot + the active-session pointer. Empty for an empty
         * uid (nothing stored).
         */
        fun keys(userId: String): List<String> =
            listOfNotNull(snapshotKey(userId), activeKey(userId))
    }
}
