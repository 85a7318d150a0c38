/*
 * Serializable rule action whose resolved getters replace each absent optional field with a fixed
 * default.
 */
package net.cybetec.devtools.core.settings

import kotlinx.serialization.Serializable

@Serializable
data class BlockRuleAction(
    val type: String,
    val status: Int? = null,
    val body: String? = null,
    val contentType: String? = null,
    val headers: Map<String, String>? = null,
    val code: String? = null,
) {
    /**
     * The same status field serves both block and mock rules; only the fallback differs, so a null
     * status reads as 403 here but 200 through resolvedMockStatus.
     */
    val resolvedStatus: Int get() = status ?: DEFAULT_BLOCK_STATUS
    val resolvedMockStatus: Int get() = status ?: DEFAULT_MOCK_STATUS
    val resolvedContentType: String get() = contentType ?: DEFAULT_CONTENT_TYPE
    val resolvedBody: String get() = body ?: ""
    val resolvedHeaders: Map<String, String> get() = headers ?: emptyMap()
    val resolvedCode: String get() = code ?: ""

    companion object {
        /**
         * The type field is a plain string, and nothing in this class checks it against these
         * constants.
         */
        const val TYPE_DROP = "drop"
        const val TYPE_BLOCK = "block"
        const val TYPE_MOCK = "mock"
        const val TYPE_SCRIPT = "script"

        const val DEFAULT_BLOCK_STATUS = 403
        const val DEFAULT_MOCK_STATUS = 200
        const val DEFAULT_CONTENT_TYPE = "text/plain"
    }
}
