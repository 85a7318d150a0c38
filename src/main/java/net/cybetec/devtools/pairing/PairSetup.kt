package net.cybetec.devtools.pairing

import kotlinx.serialization.Serializable

/**
 * Pairing setup made of the app, device and streaming sections, all required.
 */
@Serializable
data class PairSetup(
    val app: PairSetupApp,
    val device: PairSetupDevice,
    val streaming: PairSetupStreaming,
)
