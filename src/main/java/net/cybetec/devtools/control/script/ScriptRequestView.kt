/*
 * Carries a request's method, URL, host, path and headers, with no body.
 */
package net.cybetec.devtools.control.script

data class ScriptRequestView(
    val method: String,
    val url: String,
    val host: String,
    val path: String,
    val headers: Map<String, String>,
)
