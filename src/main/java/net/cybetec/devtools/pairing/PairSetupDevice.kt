/*
 * Bundles four device description strings into one kotlinx-serializable data class.
 */
package net.cybetec.devtools.pairing

import kotlinx.serialization.Serializable

@Serializable
data class PairSetupDevice(val model: String, val localizedModel: String, val systemName: String, val systemVersion: String)
