/*
 * Holds name, version and build strings as one kotlinx-serializable immutable value.
 */
package net.cybetec.devtools.pairing

import kotlinx.serialization.Serializable

@Serializable
data class PairSetupApp(val name: String, val version: String, val build: String)
