/*
 * Serializable pairing request whose snake_case property names become the serialized keys
 * unchanged, with setup nested inside.
 */
package net.cybetec.devtools.pairing

import kotlinx.serialization.Serializable

@Serializable
data class PairRequestBody(
    val device_uuid: String,
    val name: String,
    val model: String,
    val os: String,
    val os_version: String,
    val setup: PairSetup,
)
