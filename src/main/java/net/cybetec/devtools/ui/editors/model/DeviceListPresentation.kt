package net.cybetec.devtools.ui.editors.model

/**
 * Pure ordering of the device list: this device first, then the rest
 * by `lastSeenAtIso` descending, then by name (case-insensitive).
 */
object DeviceListPresentation {
    /**
     * The UUID match ignores case. Timestamps are compared as strings, so a missing lastSeenAtIso
     * sorts after every present one.
     */
    fun arrange(
        devices: List<EditorDevice>,
        currentUuid: String?,
    ): List<EditorDevice> =
        devices
            .map { it.copy(isCurrent = it.uuid.equals(currentUuid, true)) }
            .sortedWith(
                compareByDescending<EditorDevice> { it.isCurrent }
                    .thenByDescending { it.lastSeenAtIso.orEmpty() }
                    .thenBy { it.name.lowercase() },
            )
}
