package net.cybetec.devtools.busybro.attachments

/**
 * Pure, deterministic attachment policy — no Android types, no I/O, so it's unit-testable
 * off-device. This layer only keeps the UX fast and filters obviously-wrong picks before the
 * upload; the server may still reject a file (see [humanMessage]).
 *
 * The upload allow-list is [Caps.acceptedMimes]; a MIME must both map to a [Kind] and be in that
 * list to pass [preflight].
 */
object AttachmentPolicy {

    /** Coarse file kind the drawer/chips render (drives the icon; avoids App-layer MIME parsing). */
    enum class Kind(val wire: String) {
        IMAGE("image"), DOCUMENT("document"), VIDEO("video"), FILE("file");
        companion object {
            /**
             * Unknown wire strings fall back to FILE instead of throwing.
             */
            fun fromWire(raw: String): Kind = entries.firstOrNull { it.wire == raw } ?: FILE
        }
    }

    /** Limits: accepted upload MIME types, per-kind size caps and the per-message attachment count. */
    data class Caps(
        val acceptedMimes: List<String> = listOf("image/png", "image/jpeg", "image/webp", "image/gif", "application/pdf"),
        val maxImageBytes: Long = 5L * 1024 * 1024,
        val maxPdfBytes: Long = 20L * 1024 * 1024,
        val maxCount: Int = 8,
    ) {
        /** Size cap for a given kind. */
        fun capBytes(kind: Kind): Long = when (kind) {
            // FILE shares the 5 MiB image cap, and VIDEO shares the 20 MiB PDF cap.
            Kind.IMAGE, Kind.FILE -> maxImageBytes
            Kind.DOCUMENT, Kind.VIDEO -> maxPdfBytes
        }
        companion object { val DEFAULT = Caps() }
    }

    /** Why a preflight was rejected (or that it wasn't). */
    sealed interface Preflight {
        data class Ok(val kind: Kind) : Preflight
        data object UnsupportedType : Preflight
        data class TooLarge(val capBytes: Long) : Preflight
        data object EmptyFile : Preflight
        data class TooMany(val maxCount: Int) : Preflight
    }

    /** The question substituted when a turn is attachment-only (no user text). */
    const val ATTACHMENT_ONLY_QUESTION = "What's in this? Anything I should act on?"

    /** MIME → coarse [Kind], or null when unsupported. */
    fun kindForMime(mime: String): Kind? = when (mime.trim().lowercase()) {
        "image/png", "image/jpeg", "image/webp", "image/gif" -> Kind.IMAGE
        "application/pdf" -> Kind.DOCUMENT
        "video/mp4", "video/quicktime", "video/webm" -> Kind.VIDEO
        else -> null
    }

    /**
     * Client-side preflight for one prospective attachment. This only filters obviously-wrong
     * picks. Pure → unit-testable off-device.
     */
    fun preflight(mime: String, sizeBytes: Long, currentCount: Int, caps: Caps = Caps.DEFAULT): Preflight {
        // The count is checked first, so a full message reports TooMany even for a bad type or
        // empty file. With maxCount 8, the pick made when currentCount is 8 is refused.
        if (currentCount >= caps.maxCount) return Preflight.TooMany(caps.maxCount)
        val m = mime.trim().lowercase()
        val kind = kindForMime(m)
        // Both checks must pass. A MIME that kindForMime maps, such as video/mp4, is still
        // rejected when it is missing from acceptedMimes, and the default list has no video types.
        // Entries are lowercased so mixed-case caps still match.
        if (kind == null || m !in caps.acceptedMimes.map { it.lowercase() }) return Preflight.UnsupportedType
        // This runs after the type check, so an empty file of an unsupported type reports
        // UnsupportedType. Zero and negative sizes count as empty.
        if (sizeBytes <= 0L) return Preflight.EmptyFile
        val cap = caps.capBytes(kind)
        // The cap is inclusive, so an image of exactly 5 MiB (5,242,880 bytes) passes.
        if (sizeBytes > cap) return Preflight.TooLarge(cap)
        return Preflight.Ok(kind)
    }

    /** Human message for a preflight-rejected verdict; null for [Preflight.Ok]. */
    fun message(verdict: Preflight): String? = when (verdict) {
        is Preflight.Ok -> null
        Preflight.UnsupportedType -> "That file type isn't supported (images or PDF)."
        is Preflight.TooLarge -> "That file is too large (over ${(verdict.capBytes / (1024 * 1024)).coerceAtLeast(1)} MB)."
        Preflight.EmptyFile -> "That file looks empty."
        is Preflight.TooMany -> "You can attach up to ${verdict.maxCount} files per message."
    }

    /** Friendly message for a server rejection code. */
    fun humanMessage(serverCode: String): String = when (serverCode) {
        "mime_not_allowed" -> "That file type isn't supported (images or PDF)."
        "too_large" -> "That file is too large."
        "empty_file" -> "That file looks empty."
        "daily_quota_reached" -> "You've hit today's attachment limit — try again later."
        "quarantined" -> "That file didn't pass a safety check."
        "attachments_disabled" -> "Attachments are turned off right now."
        else -> "Couldn't upload that file."
    }
}
