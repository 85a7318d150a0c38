package net.cybetec.devtools.pairing.ring

import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json
import net.cybetec.devtools.data.Diag

/**
 * The dev-account session ring: a JSON index of userIds plus one slot per account,
 * all kept in a single injected [SessionRingBacking].
 *
 * ### Concurrency
 *
 * A single internal lock guards every multi-key mutation so the index + slot set
 * never tears.
 *
 * ### Cap: default 3, clamped to [1, 5]
 */
class SessionRingStore(
    private val backing: SessionRingBacking,
    cap: Int = DEFAULT_CAP,
) {

    /** The clamped LRU cap (default 3, min 1, max [HARD_MAX_CAP]). */
    val cap: Int = cap.coerceIn(1, HARD_MAX_CAP)

    data class Parking(
        val userId: String,
        val email: String?,
        val displayName: String?,
        val refreshToken: String,
    )

    /**
     * The lock is per instance; it does not serialize another store sharing the same backing.
     */
    private val lock = Any()

    // ── Reads ────────────────────────────────────────────────────────────────

    fun slots(): List<SessionRingSlot> = synchronized(lock) { unsafeSlots() }

    fun slot(userId: String): SessionRingSlot? = synchronized(lock) { unsafeReadSlot(userId) }

    val activeUserId: String?
        get() = synchronized(lock) {
            backing.readData(KEY_ACTIVE)
        }

    /** Capacity pre-check: [userId] is already in the ring, or the ring is below the cap. */
    fun canAppend(userId: String): Boolean = synchronized(lock) {
        val idx = unsafeIndex()
        // An id already present does not grow the ring, so it passes even at the cap.
        idx.contains(userId) || idx.size < cap
    }

    /**
     * Newest usable parked account excluding [excludingUserId]; ties on `addedAt`
     * go to the later ring position.
     */
    fun nextSwitchCandidate(excludingUserId: String): SessionRingSlot? =
        slots()
            .filter { it.userId != excludingUserId && it.refreshToken != null && !it.needsReauth }
            .withIndex()
            .maxWithOrNull(compareBy({ it.value.addedAt }, { it.index }))
            ?.value

    // ── Mutations ────────────────────────────────────────────────────────────

    /**
     * Makes [userId] the active account (sign-in).
     *
     * The PREVIOUS active user's refresh token is parked here BEFORE the new
     * account becomes active — otherwise the previous account's only refresh token
     * is lost and that account is stranded. Parking is skipped when it names the
     * incoming user. `parking == null` means there was no prior active session.
     * When the ring exceeds the cap, the oldest slots other than [userId] are evicted.
     */
    fun installActive(
        userId: String,
        email: String?,
        displayName: String?,
        parking: Parking?,
    ) {
        synchronized(lock) {
            val idx = unsafeIndex().toMutableList()

            if (parking != null) {
                // Parking the incoming user would be overwritten below, where its token is set to
                // null.
                if (parking.userId != userId) {
                    val existing = unsafeReadSlot(parking.userId)
                    val prev = existing ?: SessionRingSlot(parking.userId)
                    unsafeWriteSlot(
                        prev.copy(
                            email = parking.email ?: existing?.email,
                            displayName = parking.displayName ?: existing?.displayName,
                            refreshToken = parking.refreshToken,
                            needsReauth = false,
                        ),
                    )
                    // Appended before userId, so a newly parked account ranks older than the
                    // incoming one for eviction.
                    if (!idx.contains(parking.userId)) idx.add(parking.userId)
                }
            }

            val current = unsafeReadSlot(userId)
            unsafeWriteSlot(
                (current ?: SessionRingSlot(userId)).copy(
                    email = email ?: current?.email,
                    displayName = displayName ?: current?.displayName,
                    refreshToken = null,
                    needsReauth = false,
                ),
            )
            if (!idx.contains(userId)) idx.add(userId)

            while (idx.size > cap) {
                // Index order is first-added order, and ids already present keep their position.
                // The incoming userId is never evicted, so with cap 3 and index [a, b, c],
                // installing d evicts a. The break only triggers if userId is all that remains.
                val evict = idx.firstOrNull { it != userId } ?: break
                Diag.w("ring: cap $cap exceeded — evicting oldest slot ${evict.take(8)}…")
                backing.delete(slotKey(evict))
                idx.remove(evict)
            }

            unsafeWriteIndex(idx)
            // Written last, after eviction, so the active marker never names an evicted slot.
            backing.writeData(userId, KEY_ACTIVE)
        }
    }

    /** Flags the slot as needing re-auth and drops its refresh token. */
    fun markNeedsReauth(userId: String) {
        synchronized(lock) {
            unsafeReadSlot(userId)?.let { unsafeWriteSlot(it.copy(refreshToken = null, needsReauth = true)) }
        }
    }

    /** Updates a slot's email (kept when [email] is null) and display name. */
    fun updateSlotMetadata(userId: String, email: String?, displayName: String?) {
        synchronized(lock) {
            unsafeReadSlot(userId)?.let {
                unsafeWriteSlot(
                    it.copy(email = email ?: it.email, displayName = displayName),
                )
            }
        }
    }

    /** Removes one slot. Clears the active marker if it pointed at this slot. */
    fun removeSlot(userId: String) {
        synchronized(lock) {
            backing.delete(slotKey(userId))
            val idx = unsafeIndex().toMutableList()
            idx.remove(userId)
            unsafeWriteIndex(idx)
            // Cleared only when it names this user, so another active account stays active.
            if (backing.readData(KEY_ACTIVE) == userId) backing.delete(KEY_ACTIVE)
        }
    }

    /** Close-out marks the active slot as logged out without caching an idle refresh token. */
    fun noteActiveSessionInvalidated() {
        synchronized(lock) {
            // With no active account this does nothing.
            val activeUserId = backing.readData(KEY_ACTIVE) ?: return
            unsafeReadSlot(activeUserId)?.let { unsafeWriteSlot(it.copy(refreshToken = null, needsReauth = true)) }
            backing.delete(KEY_ACTIVE)
        }
    }

    /** Whole-ring wipe. */
    fun removeAll() {
        synchronized(lock) {
            // Slots are found through the index, so they are deleted before the index itself.
            for (id in unsafeIndex()) backing.delete(slotKey(id))
            backing.delete(KEY_INDEX)
            backing.delete(KEY_ACTIVE)
        }
    }

    // ── Unsafe accessors (caller MUST hold [lock]) ───────────────────────────

    private fun unsafeIndex(): List<String> {
        val raw = backing.readData(KEY_INDEX) ?: return emptyList()
        // A missing or undecodable index reads as empty; the next index write then replaces it.
        return runCatching { json.decodeFromString(ListSerializer(String.serializer()), raw) }
            .getOrNull() ?: emptyList()
    }

    private fun unsafeWriteIndex(ids: List<String>) {
        backing.writeData(json.encodeToString(ListSerializer(String.serializer()), ids), KEY_INDEX)
    }

    private fun unsafeReadSlot(userId: String): SessionRingSlot? {
        val raw = backing.readData(slotKey(userId)) ?: return null
        // An undecodable slot reads as null, so slots() drops it.
        return runCatching { json.decodeFromString(SessionRingSlot.serializer(), raw) }.getOrNull()
    }

    private fun unsafeWriteSlot(slot: SessionRingSlot) {
        backing.writeData(json.encodeToString(SessionRingSlot.serializer(), slot), slotKey(slot.userId))
    }

    private fun unsafeSlots(): List<SessionRingSlot> =
        unsafeIndex().mapNotNull { unsafeReadSlot(it) }

    companion object {
        /** LRU cap default. */
        const val DEFAULT_CAP = 3

        /** Hard ceiling for the cap. */
        const val HARD_MAX_CAP = 5

        /** JSON index of userIds (a Backing data key). */
        private const val KEY_INDEX = "index"

        /** The active userId (plain data key). */
        private const val KEY_ACTIVE = "activeUserId"

        /**
         * The prefix keeps slot keys apart from KEY_INDEX and KEY_ACTIVE; for example, userId
         * "index" maps to "session.index".
         */
        private fun slotKey(userId: String): String = "session." + userId

        private val json = Json {
            encodeDefaults = true
            // Extra fields in stored JSON are ignored, and null fields are omitted on write.
            ignoreUnknownKeys = true
            explicitNulls = false
        }
    }
}
