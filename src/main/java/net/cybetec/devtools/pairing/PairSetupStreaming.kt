/*
 * Wraps a single uuid string so kotlinx serialization can encode it.
 */
package net.cybetec.devtools.pairing

import kotlinx.serialization.Serializable

@Serializable
data class PairSetupStreaming(val uuid: String)
