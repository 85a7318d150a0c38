/*
 * Builds a cURL command from a Request: -X only for non-GET methods, then the URL, each header as
 * -H, and the text body as --data-raw, or a placeholder when only a base64 body exists. Parts are
 * joined with backslash-newline continuations.
 */
package net.cybetec.devtools.ui.traffic.format

import net.cybetec.devtools.ui.traffic.model.Request

/** Reconstructs a cURL command line that would replay this request. */
object CurlFormatter {
    fun toCurl(request: Request): String {
        val parts = mutableListOf<String>()
        parts.add("curl")
        if (!request.method.equals("GET", ignoreCase = true)) {
            parts.add("-X ${request.method.uppercase()}")
        }
        parts.add("'${shellQuote(request.url)}'")
        request.requestHeaders.forEach { (k, v) ->
            parts.add("-H '${shellQuote("$k: $v")}'")
        }
        val body = request.requestBody
        if (!body.isNullOrEmpty()) {
            parts.add("--data-raw '${shellQuote(body)}'")
        } else if (!request.requestBodyBase64.isNullOrBlank()) {
            parts.add("--data-binary @request.bin # base64 body omitted")
        }
        return parts.joinToString(separator = " \\\n  ")
    }

    /**
     * Each ' becomes '\'' (close the quote, an escaped quote, reopen), so the value stays valid
     * inside the surrounding single quotes.
     */
    private fun shellQuote(value: String): String = value.replace("'", "'\\''")
}
