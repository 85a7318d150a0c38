/*
 * Keeps the attachment tray as an immutable item list whose add, update, remove and clear
 * operations each return a new copy, so callers must keep the latest instance. Items are matched
 * by a local id from a shared counter. readyRefs turns ready items that have a server id into id
 * and wire-kind pairs, falling back to "file" when the policy gives no kind for the mime.
 */
package net.cybetec.devtools.busybro.vm

import java.util.concurrent.atomic.AtomicLong
import net.cybetec.devtools.busybro.attachments.AttachmentPolicy

/**
 * The attachment tray's state.
 *
 * Immutable: every change returns a new copy.
 */
data class AttachmentTray(
    val items: List<Item> = emptyList(),
) {
    enum class Status { UPLOADING, READY, ERROR }

    data class Item(
        val localId: Long,
        val filename: String?,
        val mime: String,
        val status: Status,
        val attachmentId: String? = null,
        val errorMessage: String? = null,
    )

    val hasReady: Boolean get() = items.any { it.status == Status.READY }
    val isUploading: Boolean get() = items.any { it.status == Status.UPLOADING }

    /** Pairs of (attachment id, wire kind) for every ready item that has a server id. */
    fun readyRefs(): List<Pair<String, String>> = items.mapNotNull { item ->
        item.attachmentId?.takeIf { item.status == Status.READY }
            ?.let { id -> id to (AttachmentPolicy.kindForMime(item.mime)?.wire ?: "file") }
    }

    fun add(item: Item): AttachmentTray = copy(items = items + item)
    /**
     * Every item with that localId is transformed. If none match, an equal list comes back.
     */
    fun update(localId: Long, transform: (Item) -> Item): AttachmentTray =
        copy(items = items.map { if (it.localId == localId) transform(it) else it })
    fun remove(localId: Long): AttachmentTray = copy(items = items.filter { it.localId != localId })
    fun clear(): AttachmentTray = copy(items = emptyList())

    companion object {
        // The counter starts at 1 and is shared by all trays. getAndIncrement hands concurrent
        // callers distinct ids.
        private val ids = AtomicLong(1)
        fun nextLocalId(): Long = ids.getAndIncrement()
    }
}
