/*
 * Holds request data for scripts; body fields and deviceId default to null, and bodyTooLarge
 * defaults to false.
 */
package net.cybetec.devtools.control.script

data class ScriptRequestInput(
    val method: String,
    val url: String,
    val host: String,
    val path: String,
    val headers: Map<String, String>,
    val bodyText: String? = null,
    val bodyBase64: String? = null,
    val bodyTooLarge: Boolean = false,
    val deviceId: String? = null,
)
