package net.cybetec.devtools.core.settings

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Remote-streaming configuration. Defaults express "disabled".
 */
@Serializable
data class StreamingConfig(
    val enabled: Boolean = false,
    @SerialName("serverURL") val proxyServerUrl: String = "",
    val deviceName: String = "",
    val deviceID: String = "",
    /** Allocated streaming port, or null when none is set. */
    val allocatedPort: Int? = null,
    /** A rename not yet applied, or null. */
    val pendingNameRename: String? = null,
    /** Optional batch limits for streamed entries; null when unset. */
    val entriesMaxBatchBytes: Int? = null,
    val entriesMaxBatchRows: Int? = null,
) {
    /**
     * Needs enabled plus a non-empty server URL and device name; deviceID and allocatedPort are
     * not checked, and a whitespace-only string still counts.
     */
    val isUsable: Boolean get() = enabled && proxyServerUrl.isNotEmpty() && deviceName.isNotEmpty()

    companion object {
        // All defaults, so isUsable is false.
        val disabled = StreamingConfig()
    }
}
